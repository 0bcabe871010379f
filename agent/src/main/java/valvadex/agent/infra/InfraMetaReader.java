/*
 * Polls a file named infra.meta in the configured directory and joins its key=value lines into one
 * space-separated blob published in ConfInfra.infra_blob. Each published change sets
 * AgentInfo.forceSend so the agent info is resent. load() is meant to be called repeatedly: static
 * state keeps the last accepted mtime, the last mtime that failed to parse and the last blob
 * published. That state lets an untouched or known-bad file be skipped without rereading. Deleting
 * the file clears the published blob once.
 */
package valvadex.agent.infra;

import java.io.File;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.lang.H1;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;

public class InfraMetaReader {

	/**
	 * Files over 32 KiB are rejected by length before any line is read.
	 */
	private static final long MAX_INFRA_META_BYTES = 32 * 1024;

	private static long lastMtime = -1L;
	private static long lastFailedMtime = -1L;
	private static String lastSentBlob = null;

	public static void load() {
		if (!ConfInfra.infra_meta_enabled)
			return;

		try {
			File dir = new File(ConfInfra.infra_meta_read_dir);
			final File f = new File(dir, "infra.meta");
			if (!f.exists() || !f.canRead()) {
				// A file that exists but cannot be read only logs, and the blob published earlier
				// stays in place.
				if (f.exists() && !f.canRead()) {
					Logger.println("InfraMeta", 3600000, "NoPerm: exists but unreadable: " + f.getAbsolutePath());
				} else if (lastSentBlob != null) {
					// 파일 사라짐: 직전에 보낸 infra 정보를 비우고 즉시 재전송.
					lastMtime = -1L;
					// lastMtime has just been reset, so a file that reappears with its old mtime
					// is still parsed.
					ConfInfra.infra_blob = "";
					ConfInfra.infra_snapshot_valid = false;
					lastSentBlob = null;
					AgentInfo.forceSend = true;
					Logger.println("InfraMeta", "Removed: " + f.getAbsolutePath());
				} else if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "load absent-still: " + f.getAbsolutePath());
				}
				return;
			}

			long mtime = f.lastModified();
			if (mtime == lastMtime) {
				if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "load unchanged: mtime=" + mtime);
				}
				return;
			}

			// 직전 사이클에 파싱 실패한 같은 mtime — 재파싱 시도하지 않고 즉시 skip.
			if (mtime == lastFailedMtime) {
				if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "load skip-prior-parse-fail: mtime=" + mtime);
				}
				return;
			}

			String blob = parseAndBuildBlob(f);
			if (blob == null) {
				// size-cap 초과 또는 oid 누락. mtime 메모하고 재파싱 skip.
				lastFailedMtime = mtime;
				Logger.println("InfraMeta", 3600000, "ParseFail: invalid content at " + f.getAbsolutePath());
				return;
			}
			// The mtime is recorded before the content comparison, so a file touched without
			// content change is not reparsed on later polls.
			lastMtime = mtime;

			if (blob.equals(lastSentBlob)) {
				if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "load mtime-only: mtime=" + mtime);
				}
				return;
			}

			ConfInfra.infra_blob = blob;
			ConfInfra.infra_snapshot_valid = true;
			lastSentBlob = blob;
			AgentInfo.forceSend = true;
			Logger.println("InfraMeta", "Changed: blob=" + blob);
		} catch (Throwable t) {
			Logger.println("InfraMeta", 3600000, "TickErr: load error: " + t);
		}
	}

	/**
	 * Keeps every non-comment key=value line in file order, including duplicate keys, trimmed and
	 * joined by spaces: "oid=42", "# x" and " zone = a " give "oid=42 zone=a". Returns null when
	 * the size cap is exceeded or no oid line has a value that CastUtil.clong turns into a nonzero
	 * number.
	 */
	private static String parseAndBuildBlob(File f) {
		long len = f.length();
		if (len > MAX_INFRA_META_BYTES) {
			Logger.println("InfraMeta", 3600000,
				"ParseFail: size-cap exceeded path=" + f.getAbsolutePath() + " size=" + len);
			return null;
		}

		final StringBuffer blob = new StringBuffer();
		// A one-element array lets the anonymous line handler set the flag.
		final boolean[] sawOid = { false };

		FileUtil.scanLines(f, new H1<String>() {
			public void process(String line) {
				if (line == null)
					return;
				String s = line.trim();
				if (s.length() == 0 || s.startsWith("#"))
					return;
				int eq = s.indexOf('=');
				// Skips lines with no '=' and lines whose key would be empty.
				if (eq <= 0)
					return;
				String k = s.substring(0, eq).trim();
				String v = s.substring(eq + 1).trim();
				if ("oid".equals(k) && CastUtil.clong(v) != 0) {
					sawOid[0] = true;
				}
				if (blob.length() > 0)
					blob.append(' ');
				blob.append(k).append('=').append(v);
			}
		});

		if (!sawOid[0])
			return null;

		return blob.toString();
	}

	/**
	 * Used by the writer's log line: newlines become '|' so a multi-line blob logs on one line.
	 */
	static String escape(String s) {
		if (s == null)
			return "";
		return s.replace('\n', '|');
	}
}

/*
 * Writes this agent's identity as newline-separated key=value text to a file named pcode_oid.meta
 * in the configured write directory. save() is meant to be called repeatedly. It skips when oid is
 * 0 or when blob, oid and pcode all match the last successful write. After three consecutive
 * failures it waits the configured retry interval between attempts. When pcode or oid changes, the
 * previous file is deleted after the new one is written, and an optional shutdown hook deletes the
 * last written file on exit.
 */
package valvadex.agent.infra;

import java.io.File;
import java.io.UnsupportedEncodingException;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.tools.KubeUtil;
import valvadex.util.FileUtil;
import valvadex.util.SysJMX;

public class InfraMetaWriter {

	/**
	 * Consecutive failures allowed before later attempts are spaced by the retry interval.
	 */
	private static final int BURST_RETRIES = 3;

	private static long lastWrittenPcode = 0L;
	/**
	 * Stays 0 until the first successful write; doSave and cleanupOnShutdown treat 0 as nothing
	 * written yet.
	 */
	private static int lastWrittenOid = 0;
	private static String lastWrittenBlob = null;
	private static int failCount = 0;
	private static long lastFailMillis = 0L;
	private static boolean throttled = false;

	/**
	 * Volatile so the unsynchronized early check in ensureShutdownHook sees a registration made by
	 * another thread.
	 */
	private static volatile boolean shutdownHookRegistered = false;

	public static void save() {
		if (!ConfInfra.infra_meta_enabled)
			return;

		// The hook is registered before the oid check, so it can exist before any write; cleanup
		// then does nothing while lastWrittenOid is 0.
		ensureShutdownHook();

		SecurityMaster sm = SecurityMaster.getInstance();
		int oid = sm.OID;
		long pcode = sm.PCODE;
		if (oid == 0) {
			if (ConfInfra.debug_infra_meta_enabled) {
				Logger.println("InfraMeta", "save skip-no-oid");
			}
			return;
		}

		String blob = buildBlob(sm);

		if (blob.equals(lastWrittenBlob) && oid == lastWrittenOid && pcode == lastWrittenPcode) {
			if (ConfInfra.debug_infra_meta_enabled) {
				Logger.println("InfraMeta", "save skip-unchanged: pcode=" + pcode + " oid=" + oid);
			}
			return;
		}

		long now = System.currentTimeMillis();
		int intervalSec = ConfInfra.infra_meta_write_retry_interval_sec;

		// With a 30 s interval and the third failure at 100000 ms, a call at 120000 skips with
		// 10000 ms left and a call at 130000 retries; an interval of 0 or less never delays.
		if (throttled && intervalSec > 0) {
			long intervalMs = (long) intervalSec * 1000L;
			if (now - lastFailMillis < intervalMs) {
				if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "save skip-throttled: next-attempt-in-ms=" + (intervalMs - (now - lastFailMillis)));
				}
				return;
			}
		}

		if (doSave(pcode, oid, blob, now)) {
			failCount = 0;
			throttled = false;
			lastWrittenPcode = pcode;
			lastWrittenOid = oid;
			lastWrittenBlob = blob;
		} else {
			failCount++;
			lastFailMillis = now;
			// failCount is not reset while throttled, so each failed throttled retry restarts the
			// wait from its own time.
			if (failCount >= BURST_RETRIES) {
				throttled = true;
			}
		}
	}

	private static boolean doSave(long pcode, int oid, String blob, long now) {
		File dir = new File(ConfInfra.infra_meta_write_dir);

		if (!dir.exists()) {
			File parent = dir.getParentFile();
			if (parent != null && parent.exists() && !parent.canWrite()) {
				logFail("parent unwritable: " + parent.getAbsolutePath());
				return false;
			}
			// mkdirs returns false when the directory appeared in the meantime, so existence is
			// checked again before treating it as a failure.
			if (!dir.mkdirs() && !dir.exists()) {
				logFail("mkdirs failed: " + dir.getAbsolutePath());
				return false;
			}
		}
		if (!dir.canWrite()) {
			logFail("dir unwritable: " + dir.getAbsolutePath());
			return false;
		}

		// For example, pcode 7 and oid 1234 give the file name 7_1234.meta.
		File target = new File(dir, pcode + "_" + oid + ".meta");
		if (target.exists() && !target.canWrite()) {
			logFail("target unwritable: " + target.getAbsolutePath());
			return false;
		}

		byte[] bytes;
		try {
			// The blob is encoded as UTF-8; the platform default charset is used only if that
			// encoding throws.
			bytes = blob.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			bytes = blob.getBytes();
		}

		int rc = FileUtil.save(target, bytes);
		if (rc != 0) {
			logFail("FileUtil.save rc=" + rc + " target=" + target.getAbsolutePath());
			return false;
		}

		// (pcode, oid) 둘 중 하나라도 전환되면 직전 파일 cleanup.
		if (lastWrittenOid != 0 && (lastWrittenOid != oid || lastWrittenPcode != pcode)) {
			new File(dir, lastWrittenPcode + "_" + lastWrittenOid + ".meta").delete();
		}

		Logger.println("InfraMeta", "WriteOk: " + target.getName()
			+ " blob=" + InfraMetaReader.escape(blob));
		return true;
	}

	/**
	 * Runs before failCount is incremented, so the first failure logs degraded-try-1.
	 */
	private static void logFail(String reason) {
		Logger.println("InfraMeta", 3600000,
			"WriteErr: state=" + (throttled ? "throttled" : ("degraded-try-" + (failCount + 1)))
			+ " " + reason);
	}

	private static void ensureShutdownHook() {
		if (shutdownHookRegistered)
			return;
		if (!ConfInfra.infra_meta_cleanup_shutdown_enabled)
			return;
		// The flag is checked again under the lock, so concurrent first calls register only one
		// hook.
		synchronized (InfraMetaWriter.class) {
			if (shutdownHookRegistered)
				return;
			try {
				// addShutdownHook throws IllegalStateException once the JVM is shutting down; the
				// flag then stays false, so a later call tries again.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						cleanupOnShutdown();
					}
				});
				shutdownHookRegistered = true;
				Logger.println("InfraMeta", "ShutdownHook: registered");
			} catch (IllegalStateException ise) {
			}
		}
	}

	/**
	 * The flag is checked again because configuration may have changed since the hook was
	 * registered.
	 */
	static void cleanupOnShutdown() {
		if (!ConfInfra.infra_meta_cleanup_shutdown_enabled)
			return;
		if (lastWrittenOid == 0)
			return;
		try {
			File f = new File(ConfInfra.infra_meta_write_dir,
				lastWrittenPcode + "_" + lastWrittenOid + ".meta");
			boolean deleted = f.delete();
			Logger.println("InfraMeta", "CleanupOnShutdown: deleted=" + deleted + " " + f.getAbsolutePath());
		} catch (Throwable t) {
		}
	}

	/**
	 * Builds one key=value per line, which is the format InfraMetaReader parses. The oname and
	 * container_id lines are left out when null, and the start time is scaled by 1,000,000 for
	 * start_time_unix_nano.
	 */
	private static String buildBlob(SecurityMaster sm) {
		Configure conf = Configure.getInstance();
		StringBuffer b = new StringBuffer();
		b.append("pcode=").append(sm.PCODE).append('\n');
		b.append("oid=").append(sm.OID).append('\n');
		if (sm.ONAME != null)
			b.append("oname=").append(sm.ONAME).append('\n');
		b.append("pid=").append(SysJMX.getProcessPID()).append('\n');
		b.append("okind=").append(conf.OKIND).append('\n');
		b.append("onode=").append(conf.ONODE).append('\n');
		b.append("type=java").append('\n');
		b.append("agent_version=").append(Version.getVersion()).append('\n');
		if (KubeUtil.container_id != null)
			b.append("container_id=").append(KubeUtil.container_id).append('\n');
		b.append("start_time_unix_nano=").append(SysJMX.getStartTime() * 1000000L).append('\n');
		return b.toString();
	}
}

package valvadex.agent.boot;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The port this process listens on, found from its own sockets in /proc: the lowest TCP port in
 * the listening state whose socket is one of this process's open files; 0 when none.
 */
public class ServicePortFinder {
	public static int search(int type) {
		try {
			Set<String> inodes = new HashSet<String>();
			File[] fds = new File("/proc/self/fd").listFiles();
			if (fds == null)
				return 0;
			for (File fd : fds) {
				String link = Files.readSymbolicLink(fd.toPath()).toString();
				if (link.startsWith("socket:["))
					inodes.add(link.substring(8, link.length() - 1));
			}
			int port = 0;
			for (String table : new String[] { "/proc/self/net/tcp", "/proc/self/net/tcp6" }) {
				File f = new File(table);
				if (!f.canRead())
					continue;
				List<String> lines = Files.readAllLines(f.toPath());
				for (String line : lines.subList(1, lines.size())) {
					// sl local_address rem_address st ... inode: st 0A is LISTEN.
					String[] c = line.trim().split("\\s+");
					if (c.length < 10 || !"0A".equals(c[3]) || !inodes.contains(c[9]))
						continue;
					int p = Integer.parseInt(c[1].substring(c[1].indexOf(':') + 1), 16);
					if (port == 0 || p < port)
						port = p;
				}
			}
			return port;
		} catch (Throwable t) {
			return 0;
		}
	}
}

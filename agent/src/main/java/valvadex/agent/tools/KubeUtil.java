package valvadex.agent.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.util.HashUtil;

/**
 * The id of the container this process runs in, read from its cgroup and mount files; none when
 * it does not run in a container.
 */
public class KubeUtil {
	public static String container_id;
	public static int container_key;

	private static final Pattern ID = Pattern.compile("(?:docker-|crio-|containerd-|/)([0-9a-f]{64})");

	public static void loadContainerId() {
		String[] files = { "/proc/self/cgroup", "/proc/self/mountinfo" };
		for (String name : files) {
			try {
				File f = new File(name);
				if (!f.canRead())
					continue;
				Matcher m = ID.matcher(new String(Files.readAllBytes(f.toPath())));
				if (m.find()) {
					container_id = m.group(1);
					container_key = HashUtil.hash(container_id);
					return;
				}
			} catch (Throwable t) {
			}
		}
	}
}

package valvadex.util;

import java.io.File;
import java.net.URI;

public class JarUtil {
	/**
	 * The absolute path of the folder that holds the jar or class folder the class was loaded
	 * from, or null if unknown.
	 */
	public static String getJarLocation(Class<?> c) {
		try {
			String name = "/" + c.getName().replace('.', '/') + ".class";
			String url = c.getResource(name).toString();
			url = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/")) : url.substring(0, url.length() - name.length());
			return new File(new URI(url)).getParentFile().getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}

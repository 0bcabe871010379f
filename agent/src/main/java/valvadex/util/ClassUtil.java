package valvadex.util;

import java.io.InputStream;

public class ClassUtil {
	/**
	 * The class file bytes, or null when not found. Class.getResourceAsStream asks the class's
	 * loader, or the boot loader for bootstrap classes.
	 */
	public static byte[] getByteCode(Class<?> c) {
		try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}
}

package valvadex.util;

public class SystemUtil {
	public static final String JAVA_SPEC_VERSION = System.getProperty("java.specification.version", "");
	public static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").contains("IBM")
			|| System.getProperty("java.vm.name", "").contains("J9");
	/** The class file major version of the running JVM, e.g. 55 for Java 11. */
	public static final int majorVersion = (int) Double.parseDouble(System.getProperty("java.class.version", "0"));

	/** True from Java 9 on, whose versions no longer start with "1.". */
	public static boolean IS_JAVA_OVER9() {
		return !JAVA_SPEC_VERSION.startsWith("1.");
	}

	public static int getMajorVersion() {
		return majorVersion;
	}
}

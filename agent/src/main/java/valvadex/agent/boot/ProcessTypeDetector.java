package valvadex.agent.boot;

/**
 * The kind of process, from its main class, its settings and its class path; 0 when unknown.
 */
public class ProcessTypeDetector {
	private static final String[][] MAIN_CLASSES = { { "org.apache.catalina.startup.Bootstrap", "tomcat" },
			{ "org.eclipse.jetty.start.Main", "jetty" }, { "org.jboss.modules.Main", "jboss" },
			{ "weblogic.Server", "weblogic" }, { "com.ibm.ws.", "websphere" }, { "jeus.server.", "jeus" },
			{ "org.springframework.boot.loader.", "springboot" }, { "kafka.Kafka", "kafka" },
			{ "org.apache.spark.", "spark" }, { "org.elasticsearch.", "elasticsearch" },
			{ "org.apache.zookeeper.", "zookeeper" } };

	public static int findType() {
		if (System.getProperty("valvadex.batch") != null)
			return type("batch");
		String cmd = System.getProperty("sun.java.command", "");
		for (String[] m : MAIN_CLASSES) {
			if (cmd.startsWith(m[0]))
				return type(m[1]);
		}
		if (System.getProperty("catalina.base") != null)
			return type("tomcat");
		if (System.getProperty("jboss.home.dir") != null)
			return type("jboss");
		if (System.getProperty("java.class.path", "").contains("spring-boot"))
			return type("springboot");
		return 0;
	}

	private static int type(String name) {
		return JavaTypeEnum.values.indexOf(name);
	}
}

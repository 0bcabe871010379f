package valvadex.agent.boot;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of Java process the agent tells apart; the index is the type code.
 */
public class JavaTypeEnum {
	public static final List<String> values = Arrays.asList("java", "tomcat", "jetty", "jboss", "weblogic", "batch",
			"websphere", "jeus", "springboot", "kafka", "spark", "elasticsearch", "zookeeper");

	public static String getNameByType(int type) {
		return type >= 0 && type < values.size() ? values.get(type) : values.get(0);
	}
}

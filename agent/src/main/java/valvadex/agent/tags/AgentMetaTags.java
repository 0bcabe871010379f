package valvadex.agent.tags;

/**
 * Stand-in: the meta tags that the full agent sends about itself. None is sent here.
 */
public class AgentMetaTags {
	public static void sendTags() {
	}
}

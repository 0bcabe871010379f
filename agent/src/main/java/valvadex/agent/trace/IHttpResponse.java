package valvadex.agent.trace;

/**
 * The response of a traced HTTP transaction, as far as the agent reads it. An implementation that
 * can also list the header names implements ResponseHeaders.
 */
public interface IHttpResponse {
	public String getHeader(String name);
}

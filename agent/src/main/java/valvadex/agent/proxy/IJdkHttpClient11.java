package valvadex.agent.proxy;

/**
 * The JDK HTTP client's requests, responses, headers and futures, reached without a link to
 * java.net.http from the agent's own class loader.
 */
public interface IJdkHttpClient11 {
	String getHost(Object request);

	/**
	 * The URI's port, or the scheme's default.
	 */
	int getPort(Object request);

	/**
	 * The URI's path.
	 */
	String getURI(Object request);

	String getQuery(Object request);

	String getMethod(Object request);

	int getStatus(Object response);

	/**
	 * The headers with those that link the callee to this call added; a null value is left out.
	 */
	Object injectHeaders(Object headers, String poid, String specUrl, String callerTx, String traceparent);

	/**
	 * A future that completes as the given one does, after TraceJdkHttpClient.onFutureComplete
	 * closed the call's step.
	 */
	Object wrapFuture(Object future, Object asyncCtx);
}

package valvadex.agent.proxy;

import java.net.URI;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.httpc.TraceJdkHttpClient;

/**
 * IJdkHttpClient11 over java.net.http; JdkHttpClient11Factory defines it in the client's loader.
 */
public class JdkHttpClient11 implements IJdkHttpClient11 {
	private static URI uri(Object request) {
		return ((HttpRequest) request).uri();
	}

	public String getHost(Object request) {
		return uri(request).getHost();
	}

	public int getPort(Object request) {
		URI u = uri(request);
		return u.getPort() > 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
	}

	public String getURI(Object request) {
		return uri(request).getPath();
	}

	public String getQuery(Object request) {
		return uri(request).getQuery();
	}

	public String getMethod(Object request) {
		return ((HttpRequest) request).method();
	}

	public int getStatus(Object response) {
		return ((HttpResponse<?>) response).statusCode();
	}

	public Object injectHeaders(Object headers, String poid, String specUrl, String callerTx, String traceparent) {
		Map<String, List<String>> m = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		m.putAll(((HttpHeaders) headers).map());
		put(m, ConfMTrace.POID_HEADER, poid);
		put(m, ConfMTrace.SPEC_HEADER, specUrl);
		put(m, ConfMTrace.CALLER_HEADER, callerTx);
		put(m, ConfMTrace.TRACEPARENT_HEADER, traceparent);
		return HttpHeaders.of(m, (name, value) -> true);
	}

	private static void put(Map<String, List<String>> m, String name, String value) {
		if (value != null)
			m.put(name, List.of(value));
	}

	public Object wrapFuture(Object future, Object asyncCtx) {
		return ((CompletableFuture<?>) future).whenComplete((res, thr) -> TraceJdkHttpClient.onFutureComplete(asyncCtx,
				res == null ? 0 : getStatus(res), thr));
	}
}

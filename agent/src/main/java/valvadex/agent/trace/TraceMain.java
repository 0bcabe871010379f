package valvadex.agent.trace;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.trace.body.TraceHttpData;
import valvadex.util.HashUtil;

/**
 * The start and end of a traced HTTP transaction, called from the rewritten
 * HttpServlet.service(HttpServletRequest, HttpServletResponse). The servlet objects are reached
 * through the javax.servlet interfaces of their own class loader, so the agent does not compile
 * against them. A service call inside a running transaction is part of it, not a new one.
 */
public class TraceMain {
	private static final String REQUEST = "javax.servlet.http.HttpServletRequest";
	private static final String RESPONSE = "javax.servlet.http.HttpServletResponse";
	private static final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();

	static Object call(Object o, String type, String name, Object... args) throws Exception {
		String key = System.identityHashCode(o.getClass().getClassLoader()) + type + name;
		Method m = methods.get(key);
		if (m == null) {
			Class<?>[] params = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				params[i] = String.class;
			m = Class.forName(type, false, o.getClass().getClassLoader()).getMethod(name, params);
			methods.put(key, m);
		}
		return m.invoke(o, args);
	}

	/**
	 * The response, read through HttpServletResponse.
	 */
	static class Response implements IHttpResponse, ResponseHeaders {
		final Object res;

		Response(Object res) {
			this.res = res;
		}

		public String getHeader(String name) {
			try {
				return (String) call(res, RESPONSE, "getHeader", name);
			} catch (Exception e) {
				return null;
			}
		}

		public Enumeration getResponseHeaderNames() {
			try {
				return Collections.enumeration((Collection<?>) call(res, RESPONSE, "getHeaderNames"));
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static Object startHttpService(Object req, Object res) {
		if (!ConfTrace.trace_javax_servlet_enabled || TraceContextManager.getLocalContext() != null)
			return null;
		try {
			TraceContext ctx = new TraceContext();
			String uri = cut(cut((String) call(req, REQUEST, "getRequestURI"), ConfTrace.url_cut_ch1), ConfTrace.url_cut_ch2);
			ctx.service_name = uri;
			ctx.service_hash = HashUtil.hash(uri);
			ctx.remoteIp = (String) call(req, REQUEST, "getRemoteAddr");
			ctx.http_method = (String) call(req, REQUEST, "getMethod");
			ctx.response = new Response(res);
			if (ConfMTrace.mtrace_enabled)
				ctx.setCallerTx((String) call(req, REQUEST, "getHeader", ConfMTrace.CALLER_HEADER));
			RealtimeUser.add(ctx.remoteIp);
			TraceContextManager.start(ctx);
			if (ConfTrace.trace_http_header_enabled && uri.startsWith(ConfTrace.trace_http_header_url_prefix))
				traceHeaders(ctx, req);
			if (ConfTrace.trace_http_parameter_enabled && uri.startsWith(ConfTrace.trace_http_parameter_url_prefix))
				traceParameters(ctx, req);
			return ctx;
		} catch (Throwable t) {
			Logger.println("TraceMain", 10000, "http service start failed", t);
			return null;
		}
	}

	private static String cut(String uri, char ch) {
		int i = ch == 0 ? -1 : uri.indexOf(ch);
		return i < 0 ? uri : uri.substring(0, i);
	}

	private static void traceHeaders(TraceContext ctx, Object req) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object n : Collections.list((Enumeration<?>) call(req, REQUEST, "getHeaderNames"))) {
			String name = (String) n;
			if (ConfTrace.trace_http_header_ignore_keys.hasKey(name))
				continue;
			String v = (String) call(req, REQUEST, "getHeader", name);
			if (ConfTrace.trace_http_header_hash_enabled)
				v = Integer.toString(HashUtil.hash(v));
			sb.append(name).append('=').append(v).append('\n');
		}
		TxMessage.trace(ctx, "HTTP-HEADERS", sb.toString());
	}

	/**
	 * The parameters named in trace_http_parameter_keys, or all when none are named.
	 */
	private static void traceParameters(TraceContext ctx, Object req) throws Exception {
		String[] keys = ConfTrace.trace_http_parameter_keys;
		if (keys == null || keys.length == 0)
			keys = Collections.list((Enumeration<?>) call(req, REQUEST, "getParameterNames")).toArray(new String[0]);
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			Object v = call(req, REQUEST, "getParameter", k);
			if (v != null)
				sb.append(k).append('=').append(v).append('\n');
		}
		TxMessage.trace(ctx, "HTTP-PARAMETERS", sb.toString());
	}

	/**
	 * A thrown exception ends the transaction with status 500, as the container then answers.
	 */
	public static void endHttpService(Object stat, Throwable thr) {
		if (stat == null)
			return;
		TraceContext ctx = (TraceContext) stat;
		try {
			Response res = (Response) ctx.response;
			ctx.status = thr != null ? 500 : (Integer) call(res.res, RESPONSE, "getStatus");
			TraceHttpData.commitRequestBody(ctx);
			TraceHttpData.commitResponseBody(ctx);
			TraceHttpData.commitResponseHeaders(ctx);
			TraceHttpData.cleanup(ctx);
		} catch (Throwable t) {
			Logger.println("TraceMain", 10000, "http service end failed", t);
		}
		TxTrace.endTx(ctx, thr);
	}
}

package valvadex.xtra.http.body;

import java.io.BufferedReader;
import java.io.PrintWriter;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.body.ContentTypeChecker;
import valvadex.agent.trace.body.HttpBodyConstants;

/**
 * Called from the rewritten getInputStream, getReader, getOutputStream and getWriter of a javax
 * servlet container: wraps the returned stream so that what passes is copied into the current
 * transaction's body buffer. Null keeps the original stream: no transaction, a content type not
 * allowed, or the body already wrapped.
 */
public class HttpBodyCapture {
	public static Object wrapInputStream(Object req, Object in) {
		BodyBuffer buf = requestBuffer((ServletRequest) req, true);
		return buf == null ? null : new ServletInputStreamWrapper((ServletInputStream) in, buf);
	}

	public static Object wrapReader(Object req, Object reader) {
		BodyBuffer buf = requestBuffer((ServletRequest) req, false);
		return buf == null ? null : new BufferedReaderWrapper((BufferedReader) reader, buf);
	}

	public static Object wrapOutputStream(Object res, Object out) {
		BodyBuffer buf = responseBuffer((ServletResponse) res, true);
		return buf == null ? null : new ServletOutputStreamWrapper((ServletOutputStream) out, buf);
	}

	public static Object wrapWriter(Object res, Object writer) {
		BodyBuffer buf = responseBuffer((ServletResponse) res, false);
		return buf == null ? null : new PrintWriterWrapper((PrintWriter) writer, buf);
	}

	/**
	 * Bytes are decoded later in the request's encoding; chars are kept as BodyBuffer encodes them,
	 * in UTF-8.
	 */
	private static BodyBuffer requestBuffer(ServletRequest req, boolean bytes) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || !ConfTrace.trace_http_body_enabled || req.getAttribute(HttpBodyConstants.ATTR_REQ_WRAPPED) != null
				|| !ContentTypeChecker.checkAllowed(req.getContentType()))
			return null;
		req.setAttribute(HttpBodyConstants.ATTR_REQ_WRAPPED, Boolean.TRUE);
		return ctx.requestBodyBuffer = new BodyBuffer(ConfTrace.trace_http_body_max_size, bytes ? req.getCharacterEncoding() : null);
	}

	private static BodyBuffer responseBuffer(ServletResponse res, boolean bytes) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || !ConfTrace.trace_http_body_enabled || ctx.responseOutputWrapped
				|| !ContentTypeChecker.checkAllowed(res.getContentType()))
			return null;
		ctx.responseOutputWrapped = true;
		return ctx.responseBodyBuffer = new BodyBuffer(ConfTrace.trace_http_body_max_size, bytes ? res.getCharacterEncoding() : null);
	}
}

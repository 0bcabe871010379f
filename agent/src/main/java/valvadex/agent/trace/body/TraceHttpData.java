/*
 * Turns the bodies and response headers captured for one traced HTTP transaction into output: a
 * step trace on the transaction, a LogSink pack tagged with the transaction id, and a debug log
 * line, each behind its own switch. The two body commits read the BodyBuffer held on the
 * TraceContext and mark it complete first. Nothing is sent when the decoded text is empty. The
 * header commit builds one text block from the response's header names. The commit methods catch
 * every Throwable, and cleanup only drops the buffers, so it must run after the commits or they
 * find nothing to send.
 */
package valvadex.agent.trace.body;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;
import valvadex.util.StringUtil;

public class TraceHttpData {

    public static void commitRequestBody(TraceContext ctx) {
        try {
            if (ctx.requestBodyBuffer == null) return;
            BodyBuffer buf = ctx.requestBodyBuffer;
            // Marking complete makes BodyBuffer ignore any later append, so the text sent below is
            // exactly what is decoded here even if the stream keeps writing.
            if (!buf.isComplete()) {
                buf.markComplete();
            }
            // Decodes with the buffer's own charset, or UTF-8 when none was given; an empty buffer
            // yields "" and ends the commit with nothing sent.
            String content = buf.getContent();
            if (content == null || content.length() <= 0) return;

            // Step trace
            if (ConfTrace.trace_http_request_body_step_enabled) {
                String msg = content;
                // The marker goes only on the step text; the LogSink pack keeps the unaltered text
                // and carries the same fact as an @truncated tag.
                if (buf.isLimitReached()) {
                    msg = msg + " ...(truncated)";
                }
                TxMessage.trace(ctx, HttpBodyConstants.STEP_REQUEST_BODY, msg);
            }

            // LogSink batch
            if (ConfLogSink.logsink_http_request_body_enabled) {
                // A failure building or sending the pack is swallowed here so the debug line below
                // still runs.
                try {
                    LogSinkPack p = new LogSinkPack();
                    p.time = DateUtil.currentTime();
                    p.category = ConfLogSink.logsink_http_category;
                    p.tags.put("http_data_type", HttpBodyConstants.TYPE_REQUEST_BODY);
                    p.tags.put("@txid", String.valueOf(ctx.txid));
                    if (buf.isLimitReached()) {
                        p.tags.put("@truncated", "true");
                    }
                    p.content = content;
                    DataPackSender.sendLogSink(p, false);
                } catch (Throwable ignore) {
                }
            }

            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "commitRequestBody txid=" + ctx.txid
                        + " length=" + content.length());
            }
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "commitRequestBody error " + t);
        }
    }

    /**
     * Same sequence as commitRequestBody, applied to the response buffer and the response
     * switches.
     */
    public static void commitResponseBody(TraceContext ctx) {
        try {
            if (ctx.responseBodyBuffer == null) return;
            BodyBuffer buf = ctx.responseBodyBuffer;
            if (!buf.isComplete()) {
                buf.markComplete();
            }
            String content = buf.getContent();
            if (content == null || content.length() <= 0) return;

            // Step trace
            if (ConfTrace.trace_http_response_body_step_enabled) {
                String msg = content;
                if (buf.isLimitReached()) {
                    msg = msg + " ...(truncated)";
                }
                TxMessage.trace(ctx, HttpBodyConstants.STEP_RESPONSE_BODY, msg);
            }

            // LogSink batch
            if (ConfLogSink.logsink_http_response_body_enabled) {
                try {
                    LogSinkPack p = new LogSinkPack();
                    p.time = DateUtil.currentTime();
                    p.category = ConfLogSink.logsink_http_category;
                    p.tags.put("http_data_type", HttpBodyConstants.TYPE_RESPONSE_BODY);
                    p.tags.put("@txid", String.valueOf(ctx.txid));
                    if (buf.isLimitReached()) {
                        p.tags.put("@truncated", "true");
                    }
                    p.content = content;
                    DataPackSender.sendLogSink(p, false);
                } catch (Throwable ignore) {
                }
            }

            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "commitResponseBody txid=" + ctx.txid
                        + " length=" + content.length());
            }
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "commitResponseBody error " + t);
        }
    }

    /**
     * Neither commits nor sends; a commit method called after this finds a null buffer and returns
     * without output.
     */
    public static void cleanup(TraceContext ctx) {
        ctx.requestBodyBuffer = null;
        ctx.responseBodyBuffer = null;
        ctx.responseOutputWrapped = false;
    }

    public static void commitResponseHeaders(TraceContext ctx) {
        try {
            // Leaves early when no step, LogSink or debug output would use the text, skipping
            // header enumeration; debug alone still builds the block just to log its length.
            if (!ConfTrace.trace_http_response_header_step_enabled
                    && !ConfLogSink.logsink_http_response_header_enabled
                    && !ConfTrace.debug_http_body_enabled) {
                return;
            }

            // Header names are only readable when the response object implements ResponseHeaders;
            // any other response produces no output.
            if (!(ctx.response instanceof ResponseHeaders)) return;
            Enumeration names = ((ResponseHeaders) ctx.response).getResponseHeaderNames();
            if (names == null) return;

            StringBuilder sb = new StringBuilder();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = ctx.response.getHeader(name);
                // Each header becomes one name=value line, its value passed through
                // StringUtil.limiting with 1024; for example two headers give
                // "Content-Type=text/html\nContent-Length=42\n".
                sb.append(name).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
            }
            // No header names means an empty block, so nothing is traced or sent.
            if (sb.length() == 0) return;

            String headerContent = sb.toString();

            // Step trace
            if (ConfTrace.trace_http_response_header_step_enabled) {
                TxMessage.trace(ctx, HttpBodyConstants.STEP_RESPONSE_HEADERS, headerContent);
            }

            // LogSink batch
            if (ConfLogSink.logsink_http_response_header_enabled) {
                try {
                    LogSinkPack p = new LogSinkPack();
                    p.time = DateUtil.currentTime();
                    p.category = ConfLogSink.logsink_http_category;
                    p.tags.put("http_data_type", HttpBodyConstants.TYPE_RESPONSE_HEADERS);
                    p.tags.put("@txid", String.valueOf(ctx.txid));
                    p.content = headerContent;
                    DataPackSender.sendLogSink(p, false);
                } catch (Throwable ignore) {
                }
            }

            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBody", "commitResponseHeaders txid=" + ctx.txid
                        + " length=" + headerContent.length());
            }
        } catch (Throwable t) {
            Logger.println("HttpBody", 30, "commitResponseHeaders error " + t);
        }
    }
}

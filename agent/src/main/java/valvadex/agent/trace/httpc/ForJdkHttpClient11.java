/*
 * Traces outgoing calls made through the JDK's built-in HTTP client and lets them carry MTrace
 * headers. start reads host, port, path, query and method from the request through an
 * IJdkHttpClient11 proxy that is built once per client class and cached, records them on the
 * TraceContext, and then opens an injection window on the current thread by setting injectEnabled
 * and callerStepId. injectHeaders adds POID, spec URL, caller-tx and traceparent values only while
 * that window is open, and end closes it before reading the response status. Header injection
 * therefore takes effect only between start and end on the same thread.
 */
package valvadex.agent.trace.httpc;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.proxy.JdkHttpClient11Factory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

public class ForJdkHttpClient11 implements HttpcTraceHelper.IHelper {
    // Proxy cache keyed by the identity hash of the client class
    private static final IntKeyLinkedMap<IJdkHttpClient11> proxyCache =
            new IntKeyLinkedMap<IJdkHttpClient11>().setMax(20);

    public static final ThreadLocal<Integer> sendDepth = new ThreadLocal<Integer>() {
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Per-thread gate read by injectHeaders; it starts FALSE on every thread, so headers pass
     * through unchanged on threads that never ran start.
     */
    public static final ThreadLocal<Boolean> injectEnabled = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * Step id of the send in progress on this thread, handed to the caller-tx and traceparent
     * builders; 0 outside a send.
     */
    public static final ThreadLocal<Long> callerStepId = new ThreadLocal<Long>() {
        protected Long initialValue() {
            return 0L;
        }
    };

    public static void enterSend() {
        sendDepth.set(sendDepth.get() + 1);
    }

    public static void exitSend() {
        sendDepth.set(sendDepth.get() - 1);
    }

    public static IJdkHttpClient11 getProxy(HookArgs hookPoint) {
        return getProxyByClass(hookPoint.this1.getClass());
    }

    /**
     * Keyed by the identity hash of the Class object, with each proxy built against that class's
     * own loader. The unlocked lookup is repeated under the lock before creating, so racing first
     * calls do not build a second proxy for the same key.
     */
    public static IJdkHttpClient11 getProxyByClass(Class cls) {
        int key = System.identityHashCode(cls);
        IJdkHttpClient11 proxy = proxyCache.get(key);

        if (proxy == null) {
            synchronized (proxyCache) {
                proxy = proxyCache.get(key);
                if (proxy == null) {
                    proxy = JdkHttpClient11Factory.create(cls.getClassLoader());
                    proxyCache.put(key, proxy);
                    if (ConfTrace.debug_jdkhttpclient_enabled)
                        Logger.println("JdkHttpClient11", "proxy created for " + cls.getName());
                }
            }
        }
        return proxy;
    }

    public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
        // Returning false makes HttpcTraceHelper.start return null, so the call is not traced.
        if (ConfTrace.trace_jdkhttpclient_enabled == false)
            return false;

        step.driver = "JdkHttpClient";

        try {
            IJdkHttpClient11 proxy = getProxy(hookPoint);
            Object request = (hookPoint.args != null && hookPoint.args.length >= 1) ? hookPoint.args[0] : null;

            // Without a request argument the hooked class name is used as the URL and tracing
            // still goes ahead, with host and port left unset.
            if (request == null) {
                Logger.println("JdkHttpClient11", "start: request arg is null");
                ctx.httpc_url = hookPoint.class1;
                return true;
            }

            String host = proxy.getHost(request);
            int port = proxy.getPort(request);
            String uri = proxy.getURI(request);
            String query = proxy.getQuery(request);
            String method = proxy.getMethod(request);

            if (ConfTrace.debug_jdkhttpclient_enabled) {
                Logger.println("JdkHttpClient11", 60, "active - tracing started");
                Logger.println("JdkHttpClient11", "start: method=" + method
                        + " host=" + host + " port=" + port
                        + " uri=" + uri + " query=" + query);
            }

            // Record host/port
            if (host != null) {
                // Port is recorded only together with a non-null host.
                ctx.httpc_host = host;
                ctx.httpc_port = port;
            }

            // URL: normalize the URI path
            String normalizedUrl = (uri != null) ? uri : "/";
            // The step-taking overload is used when origin httpc tracing is on; a null URI before
            // normalizing, or a null or empty result after it, becomes "/".
            if (ConfTrace.trace_origin_httpc_enabled) {
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl, step);
            } else {
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl);
            }
            if (normalizedUrl == null || normalizedUrl.length() == 0)
                normalizedUrl = "/";

            ctx.httpc_url = normalizedUrl;
            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "start: normalized url=" + ctx.httpc_url);
        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "start error: " + t, t);
            // On failure the URL falls back to the hooked class name only if nothing was recorded
            // yet; the injection window below is still opened.
            if (ctx.httpc_url == null)
                ctx.httpc_url = hookPoint.class1;
        }

        // Set injection enabled for MTrace headers
        callerStepId.set(step.stepId);
        injectEnabled.set(Boolean.TRUE);
        if (ConfTrace.debug_jdkhttpclient_enabled)
            Logger.println("JdkHttpClient11", "start: injectEnabled=true callerStepId=" + step.stepId);

        return true;
    }

    public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
        // The window is closed first, before any code that could throw, so a failed status read
        // cannot leave injection on for later calls on this thread.
        injectEnabled.set(Boolean.FALSE);
        callerStepId.set(0L);

        try {
            HttpcTraceHelper.HttpcEndValue result = new HttpcTraceHelper.HttpcEndValue();

            result.exception = thr;

            Object returnValue = hookPoint.returnValue;
            // Status is read only from a non-null response; on an exception or a null result it
            // stays 0, and any exception is carried in the result.
            if (returnValue != null) {
                IJdkHttpClient11 proxy = getProxy(hookPoint);
                result.status = proxy.getStatus(returnValue);
                if (ConfTrace.debug_jdkhttpclient_enabled)
                    Logger.println("JdkHttpClient11", "end: status=" + result.status
                            + " thr=" + thr);
            } else if (thr != null) {
                if (ConfTrace.debug_jdkhttpclient_enabled)
                    Logger.println("JdkHttpClient11", "end: exception=" + thr);
            } else {
                if (ConfTrace.debug_jdkhttpclient_enabled) 
                    Logger.println("JdkHttpClient11", "end: returnValue=null thr=null");
            }

            return result;
        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "end error: " + t, t);
        }
        // Reached only when building the result throws; the caller then gets null instead of an
        // end value.
        return null;
    }

    /**
     * Injects MTrace headers into the given headers object.
     *
     * @param headers the headers object
     * @return the headers returned by the proxy, or the original headers
     */
    public static Object injectHeaders(Object headers) {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            // Each early exit returns the same headers object untouched: no transaction on this
            // thread, MTrace disabled, or no send window open.
            if (ctx == null) return headers;

            if (ConfMTrace.mtrace_enabled == false)
                return headers;

            // Only inject while a traced send is in progress
            if (!injectEnabled.get().booleanValue())
                return headers;

            long stepId = callerStepId.get().longValue();
            String poid = TraceContext.transferPOID();
            String specUrl = ConfMTrace.stat_mtrace_enabled ? ctx.transferSPEC_URL1() : null;
            // The caller-tx and traceparent headers are sent only when the transaction has a non-zero mtid.
            String callerTx = (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) ? ctx.transferMTID_CALLERTX(stepId) : null;
            String traceparent = (ConfMTrace.mtrace_traceparent_enabled && ctx.mtid != 0) ? ctx.transferMTID_TRACEPARENT(stepId) : null;

            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "injectHeaders: poid=" + poid
                        + " specUrl=" + specUrl + " callerTx=" + callerTx
                        + " traceparent=" + traceparent + " stepId=" + stepId);

            // The proxy is whatever entry the cache yields first, not one looked up by the client
            // class of this send, and is null until a start or end call has built one.
            IJdkHttpClient11 proxy = getAnyProxy();
            if (proxy == null) {
                Logger.println("JdkHttpClient11", "injectHeaders: no proxy available");
                return headers;
            }

            return proxy.injectHeaders(headers, poid, specUrl, callerTx, traceparent);
        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "injectHeaders error: " + t, t);
            return headers;
        }
    }

    private static IJdkHttpClient11 getAnyProxy() {
        Enumeration<IJdkHttpClient11> en = proxyCache.values();
        if (en.hasMoreElements())
            return en.nextElement();
        return null;
    }
}

/*
 * Routes HTTP and remote-call tracing to a helper chosen by the hooked class name. A static map,
 * filled once at class load, links class names to IHelper instances. start looks up
 * hookPoint.class1, falls back to a default helper when no entry matches, and returns the helper
 * only if its start accepted the call, so the caller can use that same helper's end to build an
 * HttpcEndValue.
 */
package valvadex.agent.trace.httpc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class HttpcTraceHelper {
    /**
     * Result of IHelper.end; ForJdkHttpClient11, for example, fills only status and exception and
     * leaves the other fields at their defaults.
     */
    public static class HttpcEndValue {
        public long pcode;
        public int oid;
        public long seq;
        public int status;
        public String status_reason;
        public Throwable exception;

    }

    public interface IHelper {
        boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint);

        HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr);
    }

    static Map<String, IHelper> handlers = new HashMap<String, IHelper>();

    static {
        put("weblogic.net.http.HttpURLConnection", new ForWeblogicHttpURLConnection());
        put("sun.net.www.protocol.http.HttpURLConnection", new ForHttpURLConnection());
        put("org.apache.commons.httpclient.HttpClient", new ForHttpClient());
        put("org.apache.http.impl.client.InternalHttpClient", new ForHttpClient43());
        put("org.apache.http.impl.client.MinimalHttpClient", new ForHttpClient43());
        put("org.apache.http.impl.client.AbstractHttpClient", new ForHttpClient40());
        put("org.apache.hc.client5.http.impl.classic.InternalHttpClient", new ForHttpClient50());
        put("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", new ForHttpClient50());

        put("jdk.internal.net.http.HttpClientImpl", new ForJdkHttpClient11());

        put("com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient", new ForRibbonLB());

        put("org/springframework/web/client/AbstractClientHttpRequest", new ForSpringRest("SpringRest"));
        put("org/springframework/web/client/Netty4ClientHttpRequest", new ForSpringRest("SpringNetty"));
        put("org/springframework/web/client/OkHttpClientHttpRequest", new ForSpringRest("SpringOkHttp"));
        put("tmax/webt/WebtRemoteService", new ForTpmonitor("WebT"));
        put("weblogic/wtc/gwt/TuxedoConnection", new ForTpmonitor("TUX"));
        put("bea/jolt/pool/SessionPool", new ForTpmonitor("JOLT"));
        put("com/netflix/ribbon/transport/netty/http/LoadBalancingHttpClient", new ForRibbonLB());
        put("io/reactivex/netty/protocol/http/client/HttpClientImpl", new ForNettyHttpRequest());
        // SAP
        put("com/sap/conn/jco/JCoFunction", new ForJCoFunction());

        // Apache SOAP
        put("org/apache/soap/rpc/Call", new ForApacheSoapRpc());
    }

    /**
     * Keys are stored with dots replaced by slashes, so dotted and slashed names land on the same
     * key, and a name registered twice, like the Ribbon client in both forms, keeps the helper put
     * last.
     */
    static void put(String name, IHelper o) {
        handlers.put(name.replace('.', '/'), o);
    }

    private static IHelper defaultObj;
    static {
        defaultObj = new ForDefault();
    }


    public static IHelper start(TraceContext ctx,
                                HttpcStepX step, HookArgs hookPoint) {
        // The lookup uses class1 as given, so it matches only names in the slash form the map keys
        // use.
        IHelper plug = handlers.get(hookPoint.class1);
        if (plug == null) {
            boolean ok = defaultObj.start(ctx, step, hookPoint);
            return ok ? defaultObj : null;
        }
        boolean ok = plug.start(ctx, step, hookPoint);
        return ok ? plug : null;
    }

}

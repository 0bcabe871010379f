package valvadex.agent.trace.httpc;

import java.net.URI;
import java.net.URL;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;

/**
 * The generic helper: the call's URL, host and port from the first argument of the hooked call
 * that is a URL, a URI or a text with "://"; without one the URL is the hooked class's name.
 */
public class ForDefault implements HttpcTraceHelper.IHelper {
	private final String driver;

	public ForDefault() {
		this(null);
	}

	/**
	 * driver: the name the steps get as their driver.
	 */
	protected ForDefault(String driver) {
		this.driver = driver;
	}

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = driver;
		ctx.httpc_url = hookPoint.class1;
		for (Object a : hookPoint.args) {
			if (a instanceof URL || a instanceof URI || a instanceof String && ((String) a).contains("://")) {
				URI u = URI.create(a.toString());
				ctx.httpc_host = u.getHost();
				ctx.httpc_port = u.getPort();
				ctx.httpc_url = HttpcUrlNorm.normalize(u.getPath());
				break;
			}
		}
		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		HttpcTraceHelper.HttpcEndValue v = new HttpcTraceHelper.HttpcEndValue();
		v.exception = thr;
		return v;
	}
}

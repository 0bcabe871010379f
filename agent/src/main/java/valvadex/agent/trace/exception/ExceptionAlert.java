package valvadex.agent.trace.exception;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;

/**
 * Stand-in: the alert rules that the full agent applies to recorded exceptions. No rule is
 * configured here, so a SQL error raises no alert beyond its record in the transaction.
 */
public class ExceptionAlert {
	private static final ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	public void jdbc(TraceContext ctx, String sql, ErrorArg error) {
	}
}

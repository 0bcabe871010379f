package valvadex.agent.stat;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Names errors: an error is its type and message, sent once as a text, and known by that text's
 * hash in the steps and transactions that had it.
 */
public class StatError {
	private static StatError instance;

	public static synchronized StatError getInstance() {
		if (instance == null)
			instance = new StatError();
		return instance;
	}

	/**
	 * The type is the agent error's own type or the exception's class name; a SQL error also
	 * carries the driver's error code.
	 */
	public int addError(ErrorArg arg) {
		Throwable t = arg.exception;
		String type = t instanceof VALVADEX_ERROR ? ((VALVADEX_ERROR) t).type
				: t == null ? "ERROR" : t.getClass().getName();
		StringBuilder text = new StringBuilder(type);
		if (arg.sqlErrorCode != 0)
			text.append(" [").append(arg.sqlErrorCode).append(']');
		if (arg.message != null && ConfTrace.txtext_error_enabled)
			text.append(": ").append(StringUtil.limiting(arg.message, ConfTrace.txtext_error_length));
		String s = text.toString();
		int hash = HashUtil.hash(s);
		DataTextAgent.getInstance().add(DataTextAgent.ERROR, hash, s);
		return hash;
	}
}

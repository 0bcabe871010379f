package valvadex.notice;

/**
 * Errors that the agent itself records on a transaction. The type, not the class name, names the
 * error; the shared constants carry no stack, since they are created once.
 */
public class VALVADEX_ERROR extends RuntimeException {
	public static final VALVADEX_ERROR slow_sql = new VALVADEX_ERROR("SLOW_SQL", "slow sql", false);
	public static final VALVADEX_ERROR slow_httpc = new VALVADEX_ERROR("SLOW_HTTPC", "slow http call", false);
	public static final VALVADEX_ERROR httpc_error = new VALVADEX_ERROR("HTTPC_ERROR", "http call error", false);
	public static final VALVADEX_ERROR connection_not_close = new CONNECTION_NOT_CLOSE("connection not closed", false);

	public final String type;

	protected VALVADEX_ERROR(String type, String message, boolean stack) {
		super(message, null, false, stack);
		this.type = type;
	}
}

package valvadex.notice;

/**
 * A JDBC connection that was opened in a transaction and not closed in time. Created with a
 * message, it carries the stack of the place that opened the connection.
 */
public class CONNECTION_NOT_CLOSE extends VALVADEX_ERROR {
	public CONNECTION_NOT_CLOSE(String message) {
		this(message, true);
	}

	CONNECTION_NOT_CLOSE(String message, boolean stack) {
		super("CONNECTION_NOT_CLOSE", message, stack);
	}
}

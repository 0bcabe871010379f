package valvadex.lang.step;

/**
 * A SQL statement run; hash is the SQL text's hash and dbc the connection URL's hash.
 */
public class SqlStepX extends StepX {
	public int hash;
	public int dbc;
}

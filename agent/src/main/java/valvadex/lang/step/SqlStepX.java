package valvadex.lang.step;

/**
 * A SQL statement run; hash is the SQL text's hash and dbc the connection URL's hash. param holds
 * the parameters set, rows the rows updated or fetched, sid the connection's database session id.
 */
public class SqlStepX extends StepX {
	public int hash;
	public int dbc;
	public String param;
	public int rows;
	public int sid;
}

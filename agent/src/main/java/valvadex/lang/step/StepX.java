package valvadex.lang.step;

/**
 * A step of a transaction's profile; times are ms from the start of the transaction.
 */
public abstract class StepX {
	public int start_time;
	public int elapsed;
	public int error;
}

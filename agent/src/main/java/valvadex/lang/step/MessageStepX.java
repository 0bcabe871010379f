package valvadex.lang.step;

/**
 * A titled text recorded in a transaction, such as a captured body.
 */
public class MessageStepX extends StepX {
	public String title;
	public String message;
}

package valvadex.lang.step;

/**
 * An outgoing HTTP call; url and host are hashes whose texts are sent apart.
 */
public class HttpcStepX extends StepX {
	public static int VERSION = 2;

	public long stepId;
	public String driver;
	public int url;
	public int host;
	public int port;
	public int status;
}

package valvadex.diagnosis;

/**
 * Stand-in: the diagnosis module of the full agent. It does nothing here.
 */
public class DiagnosisAgent {
	private static final DiagnosisAgent instance = new DiagnosisAgent();

	public static DiagnosisAgent getInstance() {
		return instance;
	}
}

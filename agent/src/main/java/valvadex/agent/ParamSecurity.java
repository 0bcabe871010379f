package valvadex.agent;

/**
 * Stand-in: the key that guards traced parameters in the full agent. Nothing in this program
 * reads such a key, so reloading it does nothing.
 */
public class ParamSecurity {
	public static void reload() {
	}
}

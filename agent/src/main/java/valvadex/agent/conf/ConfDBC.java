package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Database connection settings. With dbc_sid_enabled, a SQL step carries its connection's
 * database session id, which the connection classes' nativeSQL hook (hook_db_native_enabled)
 * makes known.
 */
public class ConfDBC {
	public static boolean dbc_sid_enabled = false;
	public static boolean debug_dbc_sid_enabled = false;

	public static void apply(Configure conf) {
		dbc_sid_enabled = conf.getBoolean("dbc_sid_enabled", false);
		debug_dbc_sid_enabled = conf.getBoolean("debug_dbc_sid_enabled", false);
	}
}

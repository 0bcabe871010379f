package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfVersion;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's settings, read from ${valvadex.home}/valvadex.conf (or the file named by
 * -Dvalvadex.config) as Java properties. Each public field is read from the key of the same name;
 * the Conf* classes read theirs in apply. A daemon thread reloads the file when it changes.
 */
public class Configure extends Thread {
	private static Configure instance;

	public static boolean TCP_SESSION_ALLOWED = false;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.setName("ValvaDex-Configure");
			instance.start();
		}
		return instance;
	}

	private Properties property = new Properties();
	private volatile boolean initialized;
	private long lastModified = -1;

	public boolean enabled = true;
	public boolean shutdown = false;
	public boolean transaction_enabled = true;
	public boolean counter_enabled = true;
	public int realtime_interval = 5000;
	public boolean custom_task_enabled = false;
	public boolean timecheck_print_enabled = false;

	public String object_name;
	public boolean auto_oname_enabled = false;
	public String OKIND_NAME;
	public int OKIND;
	public String ONODE_NAME;
	public int ONODE;
	public boolean VALVADEX_MICRO_ENABLED = false;

	public int boot_wait_time = 0;
	public int boot_scan_wait_time = 60000;
	public int was_init_wait_time = 0;
	public boolean _enable_boot_scan = true;
	public boolean _enable_boot_file = true;
	public boolean _enable_boot_module_open = false;
	public boolean agent_env_jvm_args_enabled = false;
	public boolean shutdown_hook_enabled = true;

	public boolean trace_normalize_enabled = true;
	public boolean trace_httpc_normalize_enabled = true;

	public boolean httpc_enabled = true;
	public boolean httpc_hostport_enabled = false;
	public boolean httpc_status_error_enable = true;
	public IntSet httpc_status_ignore = new IntSet();

	public boolean trace2_dbc_leak_enabled = false;
	public boolean trace2_dbc_leak_fullstack_enabled = false;
	public boolean trace_dbc_close_enabled = false;
	public boolean trace_stmt_wrap_enabled = false;
	public boolean trace_pstmt_wrap_enabled = false;
	public boolean trace_cstmt_wrap_enabled = false;

	private Configure() {
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(3000);
			File f = getConfFile();
			if (f.lastModified() != lastModified)
				reload();
		}
	}

	public static File getHomeDir() {
		return new File(System.getProperty("valvadex.home", "."));
	}

	public static File getConfFile() {
		String path = System.getProperty("valvadex.config");
		return path != null ? new File(path) : new File(getHomeDir(), "valvadex.conf");
	}

	public synchronized void reload() {
		File f = getConfFile();
		Properties p = new Properties();
		lastModified = f.lastModified();
		if (f.canRead()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Throwable t) {
				Logger.println("Configure", "can't read " + f + ": " + t);
			}
		}
		property = p;
		apply();
		initialized = true;
		notifyAll();
	}

	private void apply() {
		enabled = getBoolean("enabled", true);
		shutdown = getBoolean("shutdown", false);
		transaction_enabled = getBoolean("transaction_enabled", true);
		counter_enabled = getBoolean("counter_enabled", true);
		realtime_interval = getIntMustUpZero("realtime_interval", 5000);
		custom_task_enabled = getBoolean("custom_task_enabled", false);
		timecheck_print_enabled = getBoolean("timecheck_print_enabled", false);

		object_name = getValue("object_name");
		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		OKIND_NAME = getValue("okind");
		OKIND = StringUtil.isEmpty(OKIND_NAME) ? 0 : HashUtil.hash(OKIND_NAME);
		ONODE_NAME = getValue("onode");
		ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);
		VALVADEX_MICRO_ENABLED = getBoolean("valvadex.micro.enabled", false);

		boot_wait_time = getInt("boot_wait_time", 0);
		boot_scan_wait_time = getInt("boot_scan_wait_time", 60000);
		was_init_wait_time = getInt("was_init_wait_time", 0);
		_enable_boot_scan = getBoolean("_enable_boot_scan", true);
		_enable_boot_file = getBoolean("_enable_boot_file", true);
		_enable_boot_module_open = getBoolean("_enable_boot_module_open", false);
		agent_env_jvm_args_enabled = getBoolean("agent_env_jvm_args_enabled", false);
		shutdown_hook_enabled = getBoolean("shutdown_hook_enabled", true);

		trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);
		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);

		httpc_enabled = getBoolean("httpc_enabled", true);
		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", false);
		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");

		trace2_dbc_leak_enabled = getBoolean("trace2_dbc_leak_enabled", false);
		trace2_dbc_leak_fullstack_enabled = getBoolean("trace2_dbc_leak_fullstack_enabled", false);
		trace_dbc_close_enabled = getBoolean("trace_dbc_close_enabled", false);
		trace_stmt_wrap_enabled = getBoolean("trace_stmt_wrap_enabled", false);
		trace_pstmt_wrap_enabled = getBoolean("trace_pstmt_wrap_enabled", false);
		trace_cstmt_wrap_enabled = getBoolean("trace_cstmt_wrap_enabled", false);

		// ConfHook reads a ConfCollection setting, and ConfTrace reads transaction_enabled above.
		ConfCollection.apply(this);
		ConfHook.apply(this);
		ConfTrace.apply(this);
		ConfInstrumentation.apply(this);
		ConfLogSink.apply(this);
		ConfInfra.apply(this);
		ConfDebug.apply(this);
		ConfMTrace.apply(this);
		ConfSysMon.apply(this);
		ConfDBC.apply(this);
		ConfOpenMx.apply(this);
		ConfDiagnosis.apply(this);
		ConfVersion.apply(this);
		ConfAgentTags.apply(this);
	}

	public synchronized void waitForInit() {
		while (!initialized) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * The settings as read from the file.
	 */
	public Properties getProperties() {
		return property;
	}

	public String getValue(String key) {
		String v = property.getProperty(key);
		return v == null ? null : v.trim();
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public boolean hasNotKey(String key) {
		return !property.containsKey(key);
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		return StringUtil.isEmpty(v) ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		String v = getValue(key);
		return StringUtil.isEmpty(v) ? def : CastUtil.cint(v);
	}

	/**
	 * A value of zero or less gives the default.
	 */
	public int getIntMustUpZero(String key, int def) {
		int v = getInt(key, def);
		return v > 0 ? v : def;
	}

	public long getLong(String key, long def) {
		String v = getValue(key);
		return StringUtil.isEmpty(v) ? def : CastUtil.clong(v);
	}

	public char getChar(String key, char def) {
		String v = getValue(key);
		return StringUtil.isEmpty(v) ? def : v.charAt(0);
	}

	public StringLinkedSet getStringSet(String key, String def, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		for (String s : StringUtil.tokenizer(getValue(key, def), deli))
			set.put(s);
		return set;
	}

	public IntSet getIntSet(String key, String def, String deli) {
		IntSet set = new IntSet();
		for (String s : StringUtil.tokenizer(getValue(key, def), deli))
			set.add(CastUtil.cint(s));
		return set;
	}
}

package valvadex.agent.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.infra.InfraCollector;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ParamText;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Boots the agent once per JVM. The synchronous or background bootLoad step installs weaving and
 * the transformer. The daemon thread then registers with the collector and sends the boot pack.
 */
public class AgentBoot extends Thread {

	private static AgentBoot instance;
	public static boolean can_redefine = true;

	/**
	 * Only the first call has any effect, because later calls see instance already set. Setting
	 * the valvadex.boot.async property moves bootLoad onto the boot thread instead of the caller.
	 */
	public final static synchronized void boot(String option) {
		if (instance != null)
			return;

		instance = new AgentBoot();

		try {
			// Any value of the property, even an empty one, turns async loading on. If reading the
			// property throws, loading stays synchronous.
			loadAsync = System.getProperty("valvadex.boot.async") != null;
		} catch (Throwable t) {
		}

		if (loadAsync == false) {
			bootLoad();
		}

		instance.setDaemon(true);
		instance.setName("ValvaDex-AgentBoot");
		instance.start();

	}

	/**
	 * This is set in boot before booting reads it on the new thread. Thread.start makes the write
	 * visible to that thread.
	 */
	static boolean loadAsync = false;
	long bootStart;

	private AgentBoot() {
	}

	public void run() {
		try {
			bootStart = System.currentTimeMillis();
			booting();
		} catch (Throwable t) {
			Logger.println(t.toString(), t);
		}

	}

	/**
	 * The agent refuses to load when JBoss modules do not list the valvadex package. Without that
	 * entry the agent classes would not be visible to application code.
	 */
	public static void bootLoad() {
		if (checkJbossModules()) {
			if (System.getProperty("valvadex.home") == null) {
				String home = JarUtil.getJarLocation(AgentBoot.class);
				System.setProperty("valvadex.home",  home);
			}
			try {
				Configure conf=Configure.getInstance();
				conf.reload();
				// A shutdown flag in the configuration stops the load before the logger, weaving
				// or transformer start.
				if (conf.shutdown) {
					return ;
				}
				Logger.start();
				if(conf._enable_boot_module_open){
					ModuleOpener.open();
				}
				WeaveMain.load();
				// The transformer is registered only after WeaveMain.load. Classes loaded later
				// are then transformed with the weave rules already in place.
				if(JavaAgent.instrumentation!=null){
					JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * The boot thread does its work in order: name resolution, optional wait, security and OID
	 * setup, connection, counters, the boot pack, and finally hooks. At the end, done releases
	 * waitDone.
	 */
	public void booting() {
		if (loadAsync) {
			bootLoad();
		}

		Configure conf = Configure.getInstance();
		if (conf.shutdown)
			return;
		System.setProperty("valvadex.enabled", "true");

		autoAgentNameOrPattern();

		if (conf.boot_wait_time > 0) {
			try {
				// The wait is measured from bootStart, so time already spent in bootLoad counts
				// toward boot_wait_time. The loop polls every 500 ms.
				while (System.currentTimeMillis() - bootStart < conf.boot_wait_time) {
					ThreadUtil.sleep(500);
				}
			} catch (Throwable t) {
				Logger.red(t.toString());
			}
		}

		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster securityMaster = SecurityMaster.getInstance();
		securityMaster.init();

		int type = ProcessTypeDetector.findType();
		String apType = JavaTypeEnum.getNameByType(type);
		System.setProperty("apType", apType);

		if (Configure.getInstance()._enable_boot_file) {
			redefineFileClasses();
		}

		Logo.print();
		if (System.getProperty("valvadex.batch") == null) {
			printDebug();
		}

		// The OID is mixed into the seed so that agents started at the same nanoTime still
		// generate different keys.
		long seed = System.nanoTime() ^ securityMaster.OID;
		KeyGen.setSeed(seed);
		TcpRequestMgr.getInstance();
		// This blocks until the TCP session connects, so nothing after this line runs while the
		// collector is unreachable.
		TcpSession.getInstance().waitForConnection();
		DataTextAgent.getInstance().add((byte) 13, securityMaster.OID, securityMaster.ONAME);
		AgentProperty.send();

		Logger.println("AgentBoot", "Counter collector start");

		CountCollector.getInstance();
		TimingSender.startInstance();
		if (ConfDebug.debug_cpu_enabled) {
			CpuProfile.getInstance();
		}

		Properties sysProp = System.getProperties();

		ParamPack param = new ParamPack();
		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "file.encoding");
		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");
		copy(sysProp, param, "user.home");
		copy(sysProp, param, "user.dir");
		copy(sysProp, param, "catalina.base");
		copy(sysProp, param, "jboss.server.base.dir");
		copy(sysProp, param, "valvadex.jboss.version");
		copy(sysProp, param, "valvadex.undertow.version");
		copy(sysProp, param, "valvadex.jvm.cmd");
		copy(sysProp, param, "valvadex.error");
		copy(sysProp, param, "jboss.modules.system.pkgs");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			// Options such as -Xmx512m are split into the key "-Xmx" and the value "512m". This
			// relies on the option prefix being exactly 4 characters.
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}

		if (conf.agent_env_jvm_args_enabled) {
			JvmArgsCollector.collect(conf, param, cmdArgs);
		}

		if (pre_main_start) {
			param.put("valvadex.boot.start", "premain");
		} else {
			param.put("valvadex.boot.start", "agentmain");
		}
		if (!can_redefine) {
			param.put("valvadex.boot.redefine", "false");
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", DateUtil.timestamp(rmx.getStartTime()));
		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.home");
		copy(sysProp, param, "valvadex.ip");
		copy(sysProp, param, "valvadex.port");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.name");
		param.put("valvadex.version", Version.getFullVersion());
		copy(sysProp, param, "valvadex.type");
		
		System.setProperty("valvadex.version", Version.getFullVersion());
		
		KubeUtil.loadContainerId();
		if (KubeUtil.container_id != null) {
			System.setProperty("valvadex.container", KubeUtil.container_id);
			param.put("valvadex.container", KubeUtil.container_id);
		}

		//Cloud Platform Helper 
		CloudPlatformHelper.update(param);
		
        // If detection failed early, it is retried here, after the connection wait has given the
        // server more time to start. The result is also recorded in the boot pack.
        if(type == 0) {
            type = ProcessTypeDetector.findType();
            apType = JavaTypeEnum.getNameByType(type);
            System.setProperty("apType", apType);
            param.put("apType", apType);
        }

		InfraCollector.collect(param);
		DataPackSender.sendBoot(param);
		AgentInfo.info = param;

		Logger.println(param.toFormatString());

		hookHttpURLConnection();

		if (Configure.getInstance().trace_normalize_enabled) {
			// The URL tree build starts at whichever is later: boot_scan_wait_time after JVM
			// start, or 10 s from now. For example, uptime 5 s with a scan wait of 60 s gives a
			// start 55 s from now.
			long time1 = System.currentTimeMillis() - rmx.getUptime() + conf.boot_scan_wait_time;
			long time2 = System.currentTimeMillis() + 10000;
			UrlNormPathTreeBuilder.start(Math.max(time1, time2));
		}

		if (Configure.getInstance().trace_httpc_normalize_enabled) {
			HttpcURLNormBuilder.start();
		}

		threadHook();

		if (Configure.getInstance().shutdown_hook_enabled) {
			addShutdownHook();
		}

		done = true;
	}

	public static volatile boolean done = false;

	public static boolean pre_main_start;

	/**
	 * Sends a shutdown signal when the JVM exits.
	 */
	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				DataPackSender.sendShutdownSignal();
				// A short pause gives the shutdown signal time to be sent before the JVM halts.
				ThreadUtil.sleep(100);
				Logger.println("Execute shutdown hook");
			}
		});
	}

	private void printDebug() {
		Configure conf = Configure.getInstance();
		if (conf.VALVADEX_MICRO_ENABLED) {
			System.out.println(AnsiPrint.green("valvadex.micro.enabled = true"));
		}
		if (ConfHook._enable_asm_http == false) {
			System.out.println(AnsiPrint.green("_enable_asm_http = false"));
		}
		if (ConfHook._enable_asm_nonhttp == false) {
			System.out.println(AnsiPrint.green("_enable_asm_nonhttp = false"));
		}
		if (ConfHook._enable_asm_jdbc == false) {
			System.out.println(AnsiPrint.green("_enable_asm_jdbc = false"));
		}
		if (ConfHook._enable_asm_method == false) {
			System.out.println(AnsiPrint.green("_enable_asm_method = false"));
		}
		if (ConfHook._enable_asm_etc == false) {
			System.out.println(AnsiPrint.green("_enable_asm_etc = false"));
		}
		if (ConfHook._enable_asm_async == false) {
			System.out.println(AnsiPrint.green("_enable_asm_async = false"));
		}
		if (ConfHook._enable_emb_httpc == false) {
			System.out.println(AnsiPrint.green("_enable_emb_httpc = false"));
		}
		if (ConfHook._enable_emb_tools == false) {
			System.out.println(AnsiPrint.green("_enable_emb_tools = false"));
		}

		if (conf._enable_boot_file == false) {
			System.out.println(AnsiPrint.green("_enable_boot_file = false"));
		}

	}

	/**
	 * An explicit valvadex.oname wins. With auto naming on, that property is blanked and the name is
	 * left for the server to assign. Otherwise valvadex.name becomes a pattern built from the
	 * process type and the port or pid.
	 */
	private void autoAgentNameOrPattern() {
		Configure conf = Configure.getInstance();
		String oname = System.getProperty("valvadex.oname");
		if (StringUtil.isNotEmpty(oname)) {
			if (conf.auto_oname_enabled) {
				System.setProperty("valvadex.oname", "");
			}
			return;
		}
		if (conf.auto_oname_enabled) {
			return;
		}

		int type = 0;

		if (StringUtil.isNotEmpty(conf.object_name)) {
			System.setProperty("valvadex.name", conf.object_name);
		}

		if (conf.VALVADEX_MICRO_ENABLED) {
			if (System.getProperty("valvadex.name") == null)
				System.setProperty("valvadex.name", "{okind}-{ip2}-{ip3}");
			return;
		}

		String reserved = System.getProperty("valvadex.name");
		// A name without "{" is literal, so no type scan or port search is needed.
		if (reserved != null && reserved.indexOf("{") < 0)
			return;

		if (conf._enable_boot_scan) {
			// The loop polls the type every 2 s until it is nonzero or was_init_wait_time has
			// passed since boot. It always runs at least once.
			do {
				if (type != 0)
					break;
				type = ProcessTypeDetector.findType();
				ThreadUtil.sleep(2000);
			} while (System.currentTimeMillis() - bootStart < conf.was_init_wait_time);
		}
		System.setProperty("valvadex.type", JavaTypeEnum.values.get(type));

		// these process types skip the service port search
		switch (type) {
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
			break;
		default:
			if (conf._enable_boot_scan && isRequiredSearchingServicePort()) {
				searchPort(type);
			}
		}

		if (conf._enable_boot_scan == false) {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
		} else if (System.getProperty("valvadex.name") == null) {
			switch (type) {
			case 7:
				jeusNamePattern();
				break;
			default:
				// The port is used in the name only when one was found or configured. Otherwise
				// the pid keeps the name unique on the host.
				if (CastUtil.cint(System.getProperty("valvadex.port", "0")) > 0) {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");
				} else {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
				}
				break;
			}
		}
	}

	private void redefineFileClasses() {
		if (JavaAgent.instrumentation == null)
			return;
		Class c[] = JavaAgent.instrumentation.getAllLoadedClasses();
		// Only the two file stream classes are wanted, so the scan stops once both have been
		// queued.
		int done = 0;
		for (Class c0 : c) {
			if (c0.getName().equals("java.io.FileInputStream") || c0.getName().equals("java.io.FileOutputStream")) {
				byte[] b = ClassUtil.getByteCode(c0);
				if (b == null) {
					continue;
				}
				AsyncRunner.getInstance().add(null, c0.getName().replace('.', '/'), b);
				done++;
				if (done == 2)
					return;
			}
		}
	}

	public boolean isRequiredSearchingServicePort() {
		// An explicit valvadex.port makes the search unnecessary. A missing name also needs a port,
		// because the default pattern may use {port}.
		boolean ok = CastUtil.cint(System.getProperty("valvadex.port", "0")) == 0;
		if (ok == false)
			return false;

		String name = System.getProperty("valvadex.name");
		if (name == null) {
			return true;
		}
		ParamText p = new ParamText(name, "{", "}");
		List<String> keyList = p.getKeyList();
		for (int i = 0; i < keyList.size(); i++) {
			if ("port".equals(keyList.get(i))) {
				return true;
			}
		}
		return false;
	}

	public void jeusNamePattern() {
		String cmd = System.getProperty("sun.java.command", "");
		if (cmd.indexOf("jeus.server.ServerBootstrapper") >= 0) {
			ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
			String server = arg.get("-server");
			if (server != null) {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-" + server);
			} else {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
			}
			return;
		}
		System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{cmd1}");
	}

	public void searchPort(int type) {
		int port = 0;
		// The search makes up to 3 attempts, sleeping 10 s after each failed one, so it can delay
		// boot by about 30 s.
		for (int i = 0; i < 3; i++) {
			if (port != 0)
				break;
			port = ServicePortFinder.search(type);
			if (port == 0)
				ThreadUtil.sleep(10000);
		}
		// A port of 0 is also stored. This makes later isRequiredSearchingServicePort checks still
		// see 0.
		if (port >= 0) {
			System.setProperty("valvadex.port", Integer.toString(port));
		}
	}

	private static boolean checkJbossModules() {
		String s = System.getProperty("jboss.modules.system.pkgs");
		// A null property means the application is not running under JBoss modules, which is
		// accepted.
		if (s != null && s.indexOf("valvadex") < 0) {
			System.setProperty("valvadex.error", "please check -Djboss.modules.system.pkgs in JBOSS");
			Logger.println("A159", 10, "can't find 'valvadex' in -Djboss.modules.system.pkgs");
			return false;
		}
		return true;
	}

	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}

	private static void hookHttpURLConnection() {
		if (ConfHook.hook_HttpURLConnection_startup_enabled) {
			try {
				// Loading the class early triggers its transformation at startup instead of on
				// first use.
				Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {
				Logger.println("Redefine HttpURLConnection on startup", e);
			}
		}

		if (ConfHook.hook_HttpURLConnection_weblogic_startup_enabled) {
			try {
				Class.forName("weblogic.net.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {
				Logger.println("Redefine weblogic HttpURLConnection on startup", e);
			}
		}
	}

	private static void threadHook() {
		if (ConfHook.hook_thread_start_enabled) {
			try {
				Logger.println("Thread Trace Enabled");
				Class c = Thread.class;
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					// Thread is already loaded, so it is redefined with its own bytes. Redefining
					// passes it through the registered transformer. A failure is logged.
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
				}
			} catch (Throwable e) {
				Logger.println("Thread", 10, "redefineClasses failed: " + e);
			}
		}

		// Apply tracing to virtual threads as well
		if (ConfInstrumentation.instrumentation_virtualthread_enabled) {
			try {
				Class c = Class.forName("java.lang.VirtualThread");
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
					Logger.println("VirtualThread trace enabled");
				}
			} catch (ClassNotFoundException e) {
				// this JVM has no VirtualThread
			} catch (Throwable e) {
				Logger.println("VThread", 10, "redefineClasses failed: " + e);
			}

			try {
				Class c = Class.forName("java.util.concurrent.ThreadPerTaskExecutor");
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
				}
			} catch (ClassNotFoundException e) {
				// this JVM has no ThreadPerTaskExecutor
			} catch (Throwable e) {
				Logger.println("VThread", 10, "ThreadPerTaskExecutor redefine failed: " + e);
			}
		}
	}

	public static void waitDone() {
		while (done == false)
			ThreadUtil.sleep(100);
	}
}

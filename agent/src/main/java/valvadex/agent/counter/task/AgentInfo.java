/*
 * Counter task run on each collector cycle that keeps agent-level state current. It reports any
 * OutOfMemoryError recorded by its uncaught-exception handler, stamps the pack with start time and
 * container key, and refreshes several registries. Boot info from the static info pack is first
 * sent five minutes after creation, then hourly or whenever forceSend is set, while name texts are
 * resent every five minutes. It also watches for a per-pid shutdown marker file and installs or
 * removes the OOM handler to match configuration.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.boot.AgentProperty;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.infra.InfraCollector;
import valvadex.agent.net.TcpSession;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.tags.AgentMetaTags;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.urlnorm.RebuildUrlNormScheduler;
import valvadex.diagnosis.DiagnosisAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.workspace.LogSinkAgentProperty;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
	/**
	 * Shared boot parameters passed to cloud detection, infra collection and the boot send.
	 */
	public static ParamPack info;

	/**
	 * The first boot send waits five minutes after this task is created; later ones are an hour
	 * apart.
	 */
	public long nextTime = System.currentTimeMillis() + 5 * 60 * 1000;
	/**
	 * Volatile so a set from another thread is seen on the next cycle; cleared as soon as the send
	 * starts.
	 */
	public static volatile boolean forceSend = false;

	private static boolean first_connected = true; 
	
	public void process(CounterPack1 p) {

		PiiMask.update();
		
		// The handler from attachOOMAlert only records the OOM; logging and alerting happen here
		// on the next cycle, then both fields are cleared so each record is reported once.
		if (oom_message != null) {
			Logger.red("Warning OOM: " + oom_thread + " " + oom_message);
			Alert.oom_error(oom_thread, oom_message);
			oom_message = null;
			oom_thread = null;
		}

		AppCtxStatCollector.update();
		ComponentsVersions.search();

		RebuildUrlNormScheduler.checkBuildScanOrReset();

		p.starttime = SysJMX.getStartTime();

		long now = System.currentTimeMillis();
		if (now > nextTime || forceSend) {
			forceSend = false;
			nextTime = now + 1000 * 60 * 60;

			// Cloud platform info is gathered only until CloudPlatformHelper records that it has
			// checked.
			if (ConfAgentTags.kic_enabled && CloudPlatformHelper.HAS_CHECKED == false) {
				CloudPlatformHelper.update(info);
			}

			InfraCollector.collect(info);

			DataPackSender.sendBoot(info);
			
			ComponentsVersions.send();
		}
		// Begins more than 5 seconds after the last connection time; the DataTextAgent reset
		// happens only the first time, while sendMethodAfterBoot is called on every such cycle.
		if (TcpSession.last_connected_time > 0) {
			if (now > TcpSession.last_connected_time + 5000) {
				if (first_connected){
					first_connected = false; 
					DataTextAgent.getInstance().reset();
				}	
				DataTextAgent.sendMethodAfterBoot(); 
			}
		}
		sendName(now);
		p.containerKey = KubeUtil.container_key;

		checkAutoScaleIn();

		// Any configured value other than 1 selects version 2.
		if( ConfVersion.trace_httpc_version == 1 ) {
			HttpcStepX.VERSION = 1;
		} else {
			HttpcStepX.VERSION = 2;
		}
		
		//send agent meta tags
		AgentMetaTags.sendTags();
		
		// install the handler that records OOM events for alerting
		try{ attachOOMAlert();}catch(Throwable e){}
		
		if ( ConfDiagnosis.diagnosis_enabled ) {
			DiagnosisAgent.getInstance();
		}

		AgentProperty.send();
		LogSinkAgentProperty.send();
	}

	/**
	 * Zero makes the first sendName call send at once.
	 */
	private long last_name_sent = 0;

	/**
	 * Resends identifying texts every five minutes, each under its own type code, skipping any
	 * unset value: null name, zero kind, node or container key, or empty trace spec.
	 */
	private void sendName(long now) {
		if (now - last_name_sent < 5 * 60 * 1000) {
			return;
		}
		last_name_sent = now;

		SecurityMaster sm = SecurityMaster.getInstance();
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}
		Configure conf = Configure.getInstance();
		if (conf.OKIND != 0) {
			DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);
		}
		if (KubeUtil.container_key != 0) {
			DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
		}
		if (ConfMTrace.mtrace_spec != null && ConfMTrace.mtrace_spec.length() > 0) {
			DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
		}
	}

	/**
	 * Fixed at construction; it names the marker file.
	 */
	private int pid = SysJMX.getProcessPID();

	/**
	 * Created by the first checkAutoScaleIn call, which logs the path being watched.
	 */
	File file = null;

	/**
	 * The marker file is valvadex_<pid>.shutdown in valvadex.home, or in the working directory if that
	 * is unset. When it exists, one SILENT_SHUTDOWN event is sent and the file is deleted.
	 */
	private void checkAutoScaleIn() {
		if (file == null) {
			String home = System.getProperty("valvadex.home", ".");
			file = new File(home, "valvadex_" + pid + ".shutdown");
			Logger.println(AnsiPrint.green("start shutdown-check: dir=[" + home + "] file=[" + file.getName() + "]"));
		}
		if (file.exists()) {
			Logger.println(AnsiPrint.red("silent-shutdown-event: " + file.getAbsolutePath()));
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			e.status = 1;
			DataPackSender.send(e);
			file.delete();
		}
	}

	/**
	 * Written by the uncaught-exception handler on the failing thread, then read and cleared by
	 * process.
	 */
	public static String oom_message;
	public static String oom_thread;

	/**
	 * Tracks whether the handler is installed so it is added once, and the earlier one is restored
	 * only if it was replaced.
	 */
	static boolean set_exception_handler = false;
	static Thread.UncaughtExceptionHandler origin_default_handler;

	/**
	 * Called every cycle, so toggling event_oom_enabled installs or removes the handler on the
	 * next cycle; disabling restores the default handler that was in place before installation.
	 */
	static void attachOOMAlert() {
		if (ConfSysMon.event_oom_enabled == false) {
			if (set_exception_handler == true) {
				Thread.setDefaultUncaughtExceptionHandler(origin_default_handler);
				origin_default_handler = null;
				set_exception_handler = false;
			}
			return;
		}
		if (set_exception_handler == true) {
			return;
		}
		set_exception_handler = true;
		// The earlier default handler is captured so exceptions still reach it after the OOM is
		// recorded.
		final Thread.UncaughtExceptionHandler origin = Thread.getDefaultUncaughtExceptionHandler();
		origin_default_handler = origin;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// After recording an OutOfMemoryError, the exception is always passed on to the
			// earlier default handler, or printed as the JVM does when there was none.
			public void uncaughtException(Thread t, Throwable e) {
				try{
					if (e instanceof OutOfMemoryError) {
						oom_thread = t.getName();
						oom_message = e.getMessage();
					}
				}catch(Throwable _e){}
				if (origin != null) {
					origin.uncaughtException(t, e);
				} else {
					System.err.print("Exception in thread \"" + t.getName() + "\" ");
					e.printStackTrace(System.err);
				}
			}
		});
		Logger.yellow("Thread.setDefaultUncaughtExceptionHandler origin=" + (origin == null ? "null" : origin.getClass().getName()));
	}

}

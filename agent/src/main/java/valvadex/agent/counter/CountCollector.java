/*
 * Runs a single daemon thread that waits for configuration, then wakes at each realtime interval
 * boundary. On each wake it builds a CounterPack1 stamped with the aligned time and the measured
 * elapsed duration. The registered ICounterTask list, the custom task and plugin counters fill the
 * pack before the log senders add their own data and it is sent. Tasks registered before the first
 * pack are held in a static pending list and merged when the built-in tasks are created. After
 * each send, the loop reloads parameters and container settings, saves infra and blocking data,
 * and calls helper start methods.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.ContainerConf;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.MeteringInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.infra.InfraMetaReader;
import valvadex.agent.infra.InfraMetaWriter;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.fw.LogSenderThread;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CountCollector extends Thread {
	
	
	/**
	 * The single collector, created and started by the first getInstance call; later calls return
	 * the same running thread.
	 */
	static private CountCollector instance;

	/**
	 * Synchronized so two concurrent first callers cannot create and start two collector threads.
	 */
	public static final synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Built-in tasks plus merged pending ones, run in list order by process each cycle.
	 */
	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();

	// 카운터 초기화 이전에 등록된 카운터 작업
	private static final List<ICounterTask> pendingTasks = new ArrayList<ICounterTask>();
	/**
	 * Becomes true on the first cycle whose pack has a positive duration; registerTask uses it to
	 * choose between the pending list and the live list.
	 */
	private static boolean initialized = false;

	public void run() {

		Configure conf = Configure.getInstance();
		// Blocks until configuration is loaded, since realtime_interval and the enable flags below
		// are read from it.
		conf.waitForInit();
		
		// 5~10sec 초기화를 위해 먼저 호출.
		Fix5SecCollector.getInstance();
		
		long lastSysTime = DateUtil.nanoToMillis();
		initialized = false;
		
		int interval = conf.realtime_interval;
		// First boundary after now: with interval 3000 and now 10,050 ms, 10,050/3000*3000 is
		// 9,000, so next is 12,000.
		long next = interval + System.currentTimeMillis() / interval * interval;
		while (true) {
			// Re-read each cycle so an interval change applies without restart; exactly 5000 takes
			// the whole-second path in sleepx, any other value polls every 100 ms toward next.
			interval = conf.realtime_interval;
			if (interval == 5000) {
				sleepx(interval / 1000);
			} else {
				long now = System.currentTimeMillis();
				while (now < next) {
					ThreadUtil.sleep(100);
					now = System.currentTimeMillis();
				}
				// Wakeups land slightly late, so now is floored back to the boundary: waking at
				// 12,050 with interval 3000 gives now 12,000, next 15,000 and pack time 12,000.
				now = now / interval * interval;
				next = now + interval;
			}
			// Pack time is always a multiple of the interval, never the actual wakeup instant.
			long time = (interval == 5000) ? (System.currentTimeMillis() / 5000 * 5000) : (next - interval);
			
			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			// Elapsed time since the previous pack, taken from DateUtil.nanoToMillis rather than
			// the wall clock used for pack time.
			pack.collect_interval_ms = DateUtil.nanoToMillis() - lastSysTime;
			// Rounds to the nearest second: 4,600 ms gives (4,600+499)/1000 = 5, while 400 ms
			// gives 0 and the cycle is skipped below.
			pack.duration = (int) ((pack.collect_interval_ms + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			// The baseline is reset before the skip check, so a skipped cycle's time is not
			// carried into the next pack.
			lastSysTime = DateUtil.nanoToMillis();
			if (pack.duration <= 0)
				continue;

			if (initialized == false) {
				initialized = true;
				// Built-in tasks are created here, on the collector thread, on the first cycle
				// that yields a pack.
				initTask();
			}
			// With counters disabled the pack is still passed to the log senders and sent.
			if (conf.counter_enabled) {
				process(pack);
				processCustom(pack);
				PluginExtraCounter.process(pack);
			}
			// A failure in any sender or in the send ends this block but not the loop; the steps
			// after it still run.
			try {
				LogSenderThread.getInstance().logSelf(pack);
				StdErrSenderThread.getInstance().logSelf(pack);
				StdOutSenderThread.getInstance().logSelf(pack);
				ZipSendProxyThread.getInstance().logSelf(pack);
				TcpRequestMgr.getInstance().logSelf(pack);
				DataPackSender.send(pack);

				long lastRecvTime = TcpSession.getLastRecvTime();
				// The debug warning fires when the waiting pack count reaches
				// debug_counterpack_factor or the last receive time reaches
				// debug_counterpack_recvtime.
				if (ConfDebug.debug_counterpack_enabled == true) {
					if (CounterPack1.TRACE_WAITING_PACK_COUNT >= ConfDebug.debug_counterpack_factor
							|| lastRecvTime >= ConfDebug.debug_counterpack_recvtime) {
						warning(lastRecvTime);
					}
				}
			} catch (Throwable t) {
				Logger.println("A205", 10, t);
			}
			// Checked every cycle, so turning openmx_enabled on at runtime takes effect on the
			// next cycle; the returned engine is not used here.
			if (ConfOpenMx.openmx_enabled)
				OpenMxEng.getInstance();

			// 동적으로 파라미터를 업데이트 함.
			ParamSecurity.reload();

			// These steps run every cycle, whether or not counters are enabled.
			ContainerConf.load();

			InfraMetaReader.load();
			InfraMetaWriter.save();
			BlockingDetect.getInstance().save();

			PerfXExecutor.start();

			ThreadDiskUsage.startThread();

			CollectionHolder.gc();
		}
	}

	/**
	 * Pending tasks are appended after the built-ins, so they run later in each cycle; a throwable
	 * during construction is logged, and the tasks added before it remain.
	 */
	private void initTask() {
		try {
			tasks.add(new ServiceTransaction());
			tasks.add(new ServiceActiveTransaction());
			tasks.add(new RealtimeUser());

			tasks.add(new ResProcGC());
			tasks.add(new ResProcHeap());
			tasks.add(new ServiceHttpCall());
			tasks.add(new ResProcCPU());
			tasks.add(new ResSysCPU());
			tasks.add(new ServiceSql());
			tasks.add(new ResThreadCount());
			tasks.add(new AgentInfo());
			tasks.add(new ResDBCount());
			tasks.add(new ResWasThreadPool());
			tasks.add(new ResProcFD());
			
			tasks.add(new MeteringInfo());
			
			BlockingDetect.getInstance().load();

			if (ConfLogSink.logsink_stdout_enabled)
				StdOutSenderThread.getInstance();

			if (ConfLogSink.logsink_stderr_enabled)
				StdErrSenderThread.getInstance();

			for (ICounterTask task : pendingTasks) {
				tasks.add(task);
			}
			pendingTasks.clear();
		} catch (Throwable t) {
			Logger.println(this.getClass().getName(), t);
		}
	}

	/**
	 * Null is ignored; before the first pack, tasks wait in the static pending list, and
	 * afterwards they join the running collector's list directly.
	 */
	public void registerTask(ICounterTask task) {
		if (task == null)
			return;
		if (initialized == false) {
			pendingTasks.add(task);
		} else {
			if (instance != null && instance.tasks != null)
				instance.tasks.add(task);
		}
	}
	
	/**
	 * Optional extra task read by processCustom each cycle; null means none.
	 */
	public static ICounterTask customTask = null;

	protected void processCustom(CounterPack1 pack) {
		Configure conf = Configure.getInstance();
		// Copied once so the null check and the call use the same task even if the field is
		// replaced meanwhile.
		ICounterTask custom = customTask;
		if (conf.custom_task_enabled && custom != null) {
			try {
				custom.process(pack);
			} catch (Throwable e) {
				Logger.println("CountCollectorCustom", 10, e);
			}
		}
	}

	protected void warning(long lastRecvTime) {
		TcpRequestMgr tcpr = TcpRequestMgr.getInstance();
		SLog sb = new SLog();
		sb.red("id", "WARNING");
		sb.red("wait", CounterPack1.TRACE_WAITING_PACK_COUNT);
		// Drop count appears only when nonzero.
		if (tcpr.sendDropped1 > 0) {
			sb.green("drop", tcpr.sendDropped1);
		}
		sb.a("q1-size", tcpr.getSizeQue1());
		sb.red("last-recvtime", lastRecvTime);
		sb.green("localport", TcpSession.connection_localport);
		sb.green("pid", SysJMX.getProcessPID());
		Logger.println(sb.str());
	}

	/**
	 * Each task has its own try, so one failing task is logged and the rest still fill the pack;
	 * size is re-read each step, so a task appended during the loop also runs this cycle.
	 */
	private void process(CounterPack1 pack) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("CountCollector", 10, t);
			}
		}
	}

	/**
	 * interval is in seconds. The 2-second sleep first moves past the second that ended the
	 * previous call, then polling every 200 ms stops at the next second that is a multiple of
	 * interval, e.g. 5, 10, 15.
	 */
	static void sleepx(int interval) {
		long lasttime = System.currentTimeMillis();
		ThreadUtil.sleep(2000);
		while (true) {

			long nowtime = System.currentTimeMillis();
			// A wall clock that went backwards is reported: 3 s or more always, smaller steps only
			// when timecheck_print_enabled.
			if (nowtime < lasttime) {
				if (lasttime - nowtime >= 3000) {
					Logger.println("TIMECHECK", 10, AnsiPrint.red("fatal warning time-reverse " + (nowtime - lasttime) + "ms"));
				}else if (Configure.getInstance().timecheck_print_enabled) {
					Logger.println("TIMECHECK", 10, "warning time-reverse " + (nowtime - lasttime) + "ms");
				}
			}
			lasttime = nowtime;

			long now = DateUtil.currentTime() / 1000;
			if (now == now / interval * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Private so getInstance is the only way to obtain the collector.
	 */
	private CountCollector() {
	}

}

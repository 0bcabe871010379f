package valvadex.logsink.fw;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.logsink.zip.ZipSendProxyThread;

/**
 * Sends the LogSink packs queued for it (at most logsink_pack_queue_size waiting), through the zip
 * thread when logsink_zip_enabled, else as they are.
 */
public class LogSenderThread extends QueueThread<LogSinkPack> {
	private static LogSenderThread instance;

	public static synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.start();
		}
		return instance;
	}

	private LogSenderThread() {
		super("ValvaDex-LogSender", ConfLogSink.logsink_pack_queue_size);
	}

	protected void handle(LogSinkPack p) {
		if (ConfLogSink.logsink_zip_enabled)
			ZipSendProxyThread.getInstance().add(p.toBytes());
		else
			DataPackSender.send(p);
	}
}

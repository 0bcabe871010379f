package valvadex.agent.data;

import java.io.IOException;

import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.logsink.fw.LogSenderThread;

/**
 * Hands packs to the collector link. A pack is turned into bytes at once, so that later changes of
 * the caller's object do not reach the wire.
 */
public class DataPackSender {
	public static void send(Pack p) {
		TcpRequestMgr.getInstance().add(p.toBytes());
	}

	public static void sendBoot(ParamPack p) {
		p.id = "boot";
		send(p);
	}

	/**
	 * Written at once, not queued, since the JVM is about to exit.
	 */
	public static void sendShutdownSignal() {
		ParamPack p = new ParamPack();
		p.id = "shutdown";
		p.put("time", System.currentTimeMillis());
		try {
			TcpSession.getInstance().send(p.toBytes());
		} catch (IOException e) {
		}
	}

	/**
	 * A direct pack is queued for the collector at once; others go through LogSenderThread, which
	 * turns them into bytes later, so the caller leaves them as they are.
	 */
	public static void sendLogSink(LogSinkPack p, boolean direct) {
		if (direct)
			send(p);
		else
			LogSenderThread.getInstance().add(p);
	}
}

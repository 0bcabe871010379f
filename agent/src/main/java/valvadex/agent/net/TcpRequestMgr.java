package valvadex.agent.net;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;

/**
 * Queues packs for the collector and writes them from its own thread, so that no caller waits for
 * the network. A pack that finds the queue full is dropped and counted.
 */
public class TcpRequestMgr extends Thread {
	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			instance.setName("ValvaDex-TcpRequestMgr");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final ArrayBlockingQueue<byte[]> que1 = new ArrayBlockingQueue<byte[]>(1000);
	public long sendDropped1;
	private long loggedDropped1;

	public void add(byte[] pack) {
		if (!que1.offer(pack))
			sendDropped1++;
	}

	public int getSizeQue1() {
		return que1.size();
	}

	/**
	 * Records the number of waiting packs for the counter cycle, and logs new drops.
	 */
	public void logSelf(CounterPack1 pack) {
		CounterPack1.TRACE_WAITING_PACK_COUNT = que1.size();
		if (sendDropped1 > loggedDropped1) {
			Logger.println("TcpRequestMgr", "dropped " + (sendDropped1 - loggedDropped1) + " packs, queue " + que1.size());
			loggedDropped1 = sendDropped1;
		}
	}

	public void run() {
		TcpSession session = TcpSession.getInstance();
		while (true) {
			byte[] pack;
			try {
				pack = que1.take();
			} catch (InterruptedException e) {
				return;
			}
			// A pack that fails is written again once the session has connected again.
			while (true) {
				session.waitForConnection();
				try {
					session.send(pack);
					break;
				} catch (IOException e) {
					session.close();
				}
			}
		}
	}
}

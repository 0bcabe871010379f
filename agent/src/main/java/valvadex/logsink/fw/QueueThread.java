package valvadex.logsink.fw;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;

/**
 * A daemon thread that handles the items queued for it. An item that finds the queue full is
 * dropped; logSelf logs the drops of each counter cycle, as TcpRequestMgr does.
 */
public abstract class QueueThread<T> extends Thread {
	private final ArrayBlockingQueue<T> que;
	private long dropped;
	private long logged;

	protected QueueThread(String name, int size) {
		que = new ArrayBlockingQueue<T>(size);
		setName(name);
		setDaemon(true);
	}

	public void add(T item) {
		if (!que.offer(item))
			dropped++;
	}

	public void logSelf(CounterPack1 pack) {
		if (dropped > logged) {
			Logger.println(getName(), "dropped " + (dropped - logged) + ", queue " + que.size());
			logged = dropped;
		}
	}

	public void run() {
		while (true) {
			try {
				handle(que.poll(waitTime(), TimeUnit.MILLISECONDS));
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Logger.println(getName(), 10000, t);
			}
		}
	}

	/**
	 * The longest wait for the next item; handle gets null when it passes.
	 */
	protected long waitTime() {
		return Long.MAX_VALUE;
	}

	protected abstract void handle(T item) throws Exception;
}

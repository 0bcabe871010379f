package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Redefines queued classes on its own thread, so that the boot thread does not wait for them. A
 * redefinition passes the class through the agent's transformer.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setName("ValvaDex-AsyncRunner");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

	/**
	 * className is the internal name; a null loader means the boot loader.
	 */
	public void add(ClassLoader loader, String className, byte[] body) {
		queue.add(new Object[] { loader, className, body });
	}

	public void run() {
		while (true) {
			try {
				Object[] job = queue.take();
				Class<?> c = Class.forName(((String) job[1]).replace('/', '.'), false, (ClassLoader) job[0]);
				JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, (byte[]) job[2]));
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Logger.println("AsyncRunner", 10000, "redefine failed: " + t);
			}
		}
	}
}

package valvadex.agent.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.ParamPack;
import valvadex.util.ThreadUtil;

/**
 * The one connection to the collector (server.host, server.port). Its thread connects once the
 * boot allows it, says who the agent is, then reads until the collector closes the connection,
 * and connects again after a failure. A frame is the length of the pack's bytes, then the bytes.
 */
public class TcpSession extends Thread {
	private static TcpSession instance;

	public static synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setName("ValvaDex-TcpSession");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public static int connection_localport;
	public static long last_connected_time;
	private static long last_recv_time;

	private Socket socket;
	private DataOutputStream out;

	/**
	 * Milliseconds since the collector last sent anything, or since the connection was made.
	 */
	public static long getLastRecvTime() {
		return last_recv_time == 0 ? 0 : System.currentTimeMillis() - last_recv_time;
	}

	public void run() {
		while (true) {
			if (!Configure.TCP_SESSION_ALLOWED || !open()) {
				ThreadUtil.sleep(1000);
				continue;
			}
			try {
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[1024];
				while (in.read(buf) >= 0)
					last_recv_time = System.currentTimeMillis();
			} catch (IOException e) {
			}
			close();
		}
	}

	private boolean open() {
		Configure conf = Configure.getInstance();
		String host = conf.getValue("server.host", "127.0.0.1");
		int port = conf.getInt("server.port", 6600);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 3000);
			s.setTcpNoDelay(true);
			synchronized (this) {
				socket = s;
				out = new DataOutputStream(s.getOutputStream());
				SecurityMaster sm = SecurityMaster.getInstance();
				ParamPack hello = new ParamPack();
				hello.id = "hello";
				hello.put("pcode", sm.PCODE).put("oid", sm.OID).put("oname", sm.ONAME);
				send(hello.toBytes());
				connection_localport = s.getLocalPort();
				last_connected_time = last_recv_time = System.currentTimeMillis();
				notifyAll();
			}
			Logger.println("TcpSession", "connected to " + host + ":" + port);
			return true;
		} catch (IOException e) {
			Logger.println("TcpSession", 60000, "can't connect to " + host + ":" + port + " " + e);
			try {
				s.close();
			} catch (IOException e1) {
			}
			return false;
		}
	}

	public synchronized boolean isConnected() {
		return out != null;
	}

	/**
	 * Blocks until the session is connected.
	 */
	public synchronized void waitForConnection() {
		while (out == null) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void send(byte[] pack) throws IOException {
		if (out == null)
			throw new IOException("not connected");
		out.writeInt(pack.length);
		out.write(pack);
		out.flush();
	}

	public synchronized void close() {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
		connection_localport = 0;
		Logger.println("TcpSession", "disconnected");
	}
}

package valvadex.agent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * The agent's identity: its name (ONAME), the name's hash (OID) and the project code (PCODE).
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	public long PCODE;
	public int OID;
	public String ONAME;

	/**
	 * An explicit valvadex.oname is the name; otherwise the pattern in valvadex.name is filled in
	 * with this process's type, address octets ({ip0} to {ip3}), pid, port, okind and command.
	 */
	public void init() {
		Configure conf = Configure.getInstance();
		PCODE = conf.getLong("pcode", 0);
		String ip = localAddress();
		String oname = System.getProperty("valvadex.oname");
		if (StringUtil.isEmpty(oname)) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("type", System.getProperty("valvadex.type", "java"));
			String[] octets = ip.split("\\.");
			for (int i = 0; i < octets.length; i++)
				values.put("ip" + i, octets[i]);
			values.put("pid", Integer.toString(SysJMX.getProcessPID()));
			values.put("port", System.getProperty("valvadex.port", "0"));
			values.put("okind", StringUtil.isEmpty(conf.OKIND_NAME) ? "okind" : conf.OKIND_NAME);
			values.put("cmd1", command1());
			String pattern = System.getProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
			oname = new ParamText(pattern, "{", "}").getText(values);
		}
		ONAME = oname;
		OID = HashUtil.hash(ONAME);
		System.setProperty("valvadex.ip", ip);
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
	}

	/**
	 * The simple name of the main class or jar of the command line, e.g. "App" for
	 * "com.example.App arg".
	 */
	private static String command1() {
		String cmd = System.getProperty("sun.java.command", "java").trim();
		int sp = cmd.indexOf(' ');
		if (sp > 0)
			cmd = cmd.substring(0, sp);
		cmd = StringUtil.cutLastString(cmd.replace('\\', '/'), '/');
		if (cmd.endsWith(".jar"))
			return cmd.substring(0, cmd.length() - 4);
		return StringUtil.cutLastString(cmd, '.');
	}

	/**
	 * The first IPv4 address of an interface that is up and not a loopback, else 127.0.0.1.
	 */
	private static String localAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
		} catch (Throwable t) {
		}
		return "127.0.0.1";
	}
}

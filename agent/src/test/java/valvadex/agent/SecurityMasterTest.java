package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.util.HashUtil;

public class SecurityMasterTest {
	@TempDir
	Path home;

	@Test
	void namePatternGivesAddressPartsAndPid() throws Exception {
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
		Configure.getInstance().reload();
		SecurityMaster sm = SecurityMaster.getInstance();
		sm.init();

		Matcher m = Pattern.compile("java-(\\d+)-(\\d+)-" + ProcessHandle.current().pid()).matcher(sm.ONAME);
		assertTrue(m.matches(), sm.ONAME);
		String tail = "." + m.group(1) + "." + m.group(2);
		boolean own = false;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				own |= a.getHostAddress().endsWith(tail);
		}
		assertTrue(own, "no address of this host ends with " + tail);
		assertEquals(HashUtil.hash(sm.ONAME), sm.OID);
	}
}

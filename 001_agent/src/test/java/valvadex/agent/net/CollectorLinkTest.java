package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;
import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;

public class CollectorLinkTest {
	@TempDir
	Path home;

	private void start(int port) throws Exception {
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.oname", "link-test");
		Files.writeString(home.resolve("valvadex.conf"), "server.port=" + port + "\npcode=7\n");
		Configure.getInstance().reload();
		SecurityMaster.getInstance().init();
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance().waitForConnection();
	}

	@Test
	void bootPackAndTextReachTheCollector() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			start(collector.port);
			ParamPack p = new ParamPack();
			p.put("java.version", "17").put("-Xmx", "512m");
			DataPackSender.sendBoot(p);
			DataTextAgent.getInstance().add((byte) 13, 4242, "link-test");

			collector.await("PARAM", "id=hello", "pcode=7", "oname=link-test");
			collector.await("PARAM", "id=boot", "java.version=17", "-Xmx=512m");
			collector.await("TEXT", "hash=4242", "text=link-test");
		}
	}

	@Test
	void packsWaitWhileTheCollectorIsDownAndFlowAfterReconnect() throws Exception {
		int port;
		try (CollectorRun collector = new CollectorRun()) {
			port = collector.port;
			start(port);
		}
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 1100; i++)
			DataPackSender.send(new EventPack());
		assertTrue(System.currentTimeMillis() - t0 < 5000, "send blocked");
		assertTrue(TcpRequestMgr.getInstance().sendDropped1 >= 99, "dropped " + TcpRequestMgr.getInstance().sendDropped1);

		try (CollectorRun collector = new CollectorRun(port)) {
			collector.await("PARAM", "id=hello");
			while (TcpRequestMgr.getInstance().getSizeQue1() > 0)
				Thread.sleep(50);
			EventPack e = new EventPack();
			e.title = "after-restart";
			DataPackSender.send(e);
			collector.await("EVENT", "title=after-restart");
		}
	}
}

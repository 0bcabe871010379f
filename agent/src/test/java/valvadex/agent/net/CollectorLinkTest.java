package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;

public class CollectorLinkTest {
	@TempDir
	Path home;

	@Test
	void bootPackAndTextReachTheCollector() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			collector.connect(home, "pcode=7");
			ParamPack p = new ParamPack();
			p.put("java.version", "17").put("-Xmx", "512m");
			DataPackSender.sendBoot(p);
			DataTextAgent.getInstance().add((byte) 13, 4242, "test-agent");

			collector.await("PARAM", "id=hello", "pcode=7", "oname=test-agent");
			collector.await("PARAM", "id=boot", "java.version=17", "-Xmx=512m");
			collector.await("TEXT", "hash=4242", "text=test-agent");
		}
	}

	@Test
	void packsWaitWhileTheCollectorIsDownAndFlowAfterReconnect() throws Exception {
		int port;
		try (CollectorRun collector = new CollectorRun()) {
			port = collector.port;
			collector.connect(home);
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

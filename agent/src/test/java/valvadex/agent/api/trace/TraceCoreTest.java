package valvadex.agent.api.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.body.TraceHttpData;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.StepX;

public class TraceCoreTest {
	@TempDir
	Path home;

	@Test
	void backgroundTransactionArrivesWithItsStepAndTheParentsChain() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			collector.connect(home);
			TraceContext parent = new TraceContext();
			parent.service_name = "/parent";
			parent.mtid = 0x77;
			TraceContextManager.start(parent);

			TraceContext child = TxTraceBackground.startTxForExecutor(parent, "background-job");
			Thread t = new Thread(() -> {
				TraceContextManager.start(child);
				TxMessage.trace(child, "job-step", "hello from the job");
				TxTraceBackground.endTx(child, null, null);
			});
			t.start();
			t.join();

			assertEquals(1, TraceContextManager.getActiveCount());
			collector.await("TX", "txid=" + child.txid, "service=background-job", "mtid=119", "mdepth=1",
					"caller_txid=" + parent.txid);
			collector.await("PROFILE", "txid=" + child.txid, "class=MessageStepX", "title=job-step",
					"message=hello from the job");
		}
	}

	@Test
	void truncatedRequestBodyIsMarkedInStepAndLogSink() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			collector.connect(home, "trace_http_request_body_step_enabled=true", "logsink_http_request_body_enabled=true");
			TraceContext ctx = new TraceContext();
			ctx.requestBodyBuffer = new BodyBuffer(8);
			byte[] body = "{\"name\":\"a long body\"}".getBytes();
			ctx.requestBodyBuffer.append(body, 0, body.length);

			TraceHttpData.commitRequestBody(ctx);

			List<StepX> steps = ctx.profile.end(0);
			MessageStepX step = (MessageStepX) steps.get(0);
			assertEquals("HTTP Request Body", step.title);
			assertEquals("{\"name\": ...(truncated)", step.message);
			collector.await("LOGSINK", "http_data_type=request.body", "@txid=" + ctx.txid, "@truncated=true",
					"content={\"name\":");
		}
	}
}

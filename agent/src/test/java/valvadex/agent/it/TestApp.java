package valvadex.agent.it;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.trace.TraceContextManager;

/**
 * A small web program for the tests, run in a child JVM with the agent: an embedded javax servlet
 * container on a loopback port, whose servlet answers by path.
 */
public class TestApp extends HttpServlet {
	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new TestApp()), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("ready port=" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		switch (req.getRequestURI()) {
		case "/fail":
			throw new IllegalStateException("boom");
		// Calls of this server with the JDK HTTP client: by send, by sendAsync, and on a thread of no
		// transaction; the callee prints the headers it got.
		case "/httpc/send":
			res.getWriter().print(httpc(req.getLocalPort(), "/httpc/callee/7", false));
			break;
		case "/httpc/async":
			res.getWriter().print(httpc(req.getLocalPort(), "/httpc/missing/7", true));
			break;
		case "/httpc/outside":
			res.getWriter().print(CompletableFuture.supplyAsync(() -> httpc(req.getLocalPort(), "/httpc/callee/7", false)).join());
			break;
		case "/httpc/callee/7":
			System.out.println("callee got " + Collections.list(req.getHeaderNames()).stream()
					.map(n -> n.toLowerCase() + "=" + req.getHeader(n)).collect(Collectors.joining(" ")));
			break;
		case "/httpc/missing/7":
			res.sendError(404);
			break;
		case "/vthreads":
			// With a query, the virtual threads start from a thread outside any transaction.
			FutureTask<Object> vthreads = new FutureTask<Object>(TestApp::virtualThreads);
			if (req.getQueryString() == null)
				vthreads.run();
			else
				new Thread(vthreads).start();
			try {
				vthreads.get();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			break;
		case "/sql":
		case "/oracle":
			try {
				res.getWriter().print(req.getRequestURI().equals("/sql") ? SqlTraceIT.h2() : SqlTraceIT.oracle());
			} catch (Exception e) {
				throw new IOException(e);
			}
			break;
		case "/pg/open":
		case "/pg/close":
			try {
				res.getWriter().print(PgConnectionIT.pg(req.getRequestURI()));
			} catch (Exception e) {
				throw new IOException(e);
			}
			break;
		case "/clickhouse":
		case "/clickhouse/fail":
		case "/clickhouse/client":
			try {
				if (req.getRequestURI().endsWith("client"))
					ClickHouseIT.client();
				else
					ClickHouseIT.run(req.getRequestURI().endsWith("fail"));
			} catch (Exception e) {
				throw new IOException(e);
			}
			break;
		default:
			res.getWriter().print("ok " + req.getRequestURI());
		}
	}

	static int httpc(int port, String path, boolean async) {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
		try {
			HttpClient c = HttpClient.newHttpClient();
			return (async ? c.sendAsync(r, BodyHandlers.discarding()).join() : c.send(r, BodyHandlers.discarding())).statusCode();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Two virtual threads (started by reflection, as the tests compile for Java 11), each recording
	 * a step in the transaction it runs in; it fails unless both ran.
	 */
	static Object virtualThreads() throws Exception {
		CountDownLatch ran = new CountDownLatch(2);
		Runnable step = () -> {
			TxMessage.trace(TraceContextManager.getLocalContext(), "vthread", "step");
			ran.countDown();
		};
		Method start = Thread.class.getMethod("startVirtualThread", Runnable.class);
		for (Thread t : new Thread[] { (Thread) start.invoke(null, step), (Thread) start.invoke(null, step) })
			t.join(10000);
		if (ran.getCount() > 0)
			throw new IllegalStateException("virtual threads did not run");
		return null;
	}

	/**
	 * /body/json answers JSON with the count of bytes read; /body/echo sends the body back.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		byte[] body = req.getInputStream().readAllBytes();
		switch (req.getRequestURI()) {
		case "/body/echo":
			res.setContentType(req.getContentType());
			res.getOutputStream().write(body);
			break;
		case "/body/json":
			res.setContentType("application/json");
			res.getWriter().print("{\"read\":" + body.length + "}");
		}
	}
}

package valvadex.agent.it;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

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
}

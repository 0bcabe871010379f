package valvadex.agent.it;

import java.io.IOException;
import java.net.InetSocketAddress;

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
		case "/sql":
		case "/oracle":
			try {
				res.getWriter().print(req.getRequestURI().equals("/sql") ? SqlTraceIT.h2() : SqlTraceIT.oracle());
			} catch (Exception e) {
				throw new IOException(e);
			}
			break;
		default:
			res.getWriter().print("ok " + req.getRequestURI());
		}
	}
}

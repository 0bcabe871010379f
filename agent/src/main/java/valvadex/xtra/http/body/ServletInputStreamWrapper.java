package valvadex.xtra.http.body;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * A request body stream that copies what is read into a body buffer.
 */
public class ServletInputStreamWrapper extends ServletInputStream {
	private final ServletInputStream in;
	private final BodyBuffer buf;

	public ServletInputStreamWrapper(ServletInputStream in, BodyBuffer buf) {
		this.in = in;
		this.buf = buf;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			buf.appendByte(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			buf.append(b, off, n);
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public boolean isFinished() {
		return in.isFinished();
	}

	public boolean isReady() {
		return in.isReady();
	}

	public void setReadListener(ReadListener listener) {
		in.setReadListener(listener);
	}
}

package valvadex.xtra.http.body;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * A response body stream that copies what is written into a body buffer.
 */
public class ServletOutputStreamWrapper extends ServletOutputStream {
	private final ServletOutputStream out;
	private final BodyBuffer buf;

	public ServletOutputStreamWrapper(ServletOutputStream out, BodyBuffer buf) {
		this.out = out;
		this.buf = buf;
	}

	public void write(int b) throws IOException {
		out.write(b);
		buf.appendByte(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		buf.append(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	public boolean isReady() {
		return out.isReady();
	}

	public void setWriteListener(WriteListener listener) {
		out.setWriteListener(listener);
	}
}

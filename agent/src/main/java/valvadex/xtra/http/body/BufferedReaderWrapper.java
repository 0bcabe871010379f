package valvadex.xtra.http.body;

import java.io.BufferedReader;
import java.io.IOException;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * A request body reader that copies what is read into a body buffer. It reads through the
 * original reader, so skip, mark and ready keep their meaning.
 */
public class BufferedReaderWrapper extends BufferedReader {
	private final BodyBuffer buf;

	public BufferedReaderWrapper(BufferedReader in, BodyBuffer buf) {
		super(in);
		this.buf = buf;
	}

	public int read() throws IOException {
		int c = super.read();
		if (c >= 0)
			buf.appendString(String.valueOf((char) c));
		return c;
	}

	public int read(char[] c, int off, int len) throws IOException {
		int n = super.read(c, off, len);
		if (n > 0)
			buf.appendChars(c, off, n);
		return n;
	}

	/**
	 * The line ends are lost; lines are kept joined by "\n".
	 */
	public String readLine() throws IOException {
		String s = super.readLine();
		if (s != null)
			buf.appendString(buf.length() > 0 ? "\n" + s : s);
		return s;
	}
}

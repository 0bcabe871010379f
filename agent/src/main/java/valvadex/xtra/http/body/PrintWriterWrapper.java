package valvadex.xtra.http.body;

import java.io.PrintWriter;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * A response writer that copies what is written into a body buffer. Every print, format and
 * append of PrintWriter ends in one of these writes, or in println().
 */
public class PrintWriterWrapper extends PrintWriter {
	private final BodyBuffer buf;

	public PrintWriterWrapper(PrintWriter out, BodyBuffer buf) {
		super(out);
		this.buf = buf;
	}

	public void write(int c) {
		super.write(c);
		buf.appendString(String.valueOf((char) c));
	}

	public void write(char[] c, int off, int len) {
		super.write(c, off, len);
		buf.appendChars(c, off, len);
	}

	public void write(String s, int off, int len) {
		super.write(s, off, len);
		buf.appendString(s.substring(off, off + len));
	}

	/**
	 * PrintWriter writes the line end straight to the writer it wraps.
	 */
	public void println() {
		super.println();
		buf.appendString(System.lineSeparator());
	}
}

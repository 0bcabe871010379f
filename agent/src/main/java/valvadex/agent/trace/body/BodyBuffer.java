package valvadex.agent.trace.body;

/**
 * Body capture buffer for HTTP request/response bodies.
 * Uses a fixed-size byte array allocated once at construction.
 *
 * Thread safety: not synchronized; intended for single-thread use.
 * Supports streaming capture via append methods.
 */
public class BodyBuffer {
    // Fixed-size byte array allocated at init
    private byte[] buf;
    /**
     * Write position and also the count of captured bytes; it never exceeds buf.length.
     */
    private int pos;

    /**
     * Set once a write is cut short or finds the buffer full; later appends are then dropped even
     * if they would fit.
     */
    private boolean limitReached;
    /**
     * Once set, every append is ignored until reset().
     */
    private boolean complete;

    // Charset used by getContent()
    private String charset;

    public BodyBuffer(int capacity) {
        this(capacity, null);
    }

    public BodyBuffer(int capacity, String charset) {
        // Capacity must be non-negative or this throws; a capacity of 0 captures nothing and flags
        // the limit on the first append.
        this.buf = new byte[capacity];
        this.pos = 0;
        this.limitReached = false;
        this.complete = false;
        this.charset = charset;
    }

    // === Streaming capture methods ===
    // All operations are bounded by buffer capacity: only the first bytes up to capacity
    // are stored; excess data is discarded.

    /**
     * Append bytes from a byte array.
     * Only writes up to buffer capacity.
     *
     * @param data source byte array
     * @param off  offset in source
     * @param len  length to copy
     */
    public void append(byte[] data, int off, int len) {
        // Stops storing without failing the caller, so the wrapped stream keeps flowing after the
        // limit.
        if (limitReached || complete) return;
        int remaining = buf.length - pos;
        if (remaining <= 0) {
            limitReached = true;
            return;
        }
        // Partial copy: with capacity 10, pos 8 and len 5, only 2 bytes are stored and the limit
        // is flagged.
        int copyLen = len;
        if (copyLen > remaining) {
            copyLen = remaining;
            limitReached = true;
        }
        System.arraycopy(data, off, buf, pos, copyLen);
        pos += copyLen;
        // Note: we do NOT stop the caller's stream - only stop storing
    }

    /**
     * Append a single byte.
     *
     * @param b byte value
     */
    public void appendByte(int b) {
        if (limitReached || complete) return;
        // The limit is flagged only when a byte arrives at a full buffer, not when the last slot
        // is filled.
        if (pos >= buf.length) {
            limitReached = true;
            return;
        }
        buf[pos++] = (byte) b;
    }

    /**
     * Append a char array, encoded as UTF-8.
     *
     * @param chars  source char array
     * @param off    offset
     * @param len    length
     */
    public void appendChars(char[] chars, int off, int len) {
        if (limitReached || complete) return;
        // Whole chunk is encoded before truncation, so a cut can split a multi-byte UTF-8
        // sequence.
        String s = new String(chars, off, len);
        byte[] bytes = toBytes(s);
        append(bytes, 0, bytes.length);
    }

    /**
     * Append a String, encoded as UTF-8.
     *
     * @param s string value
     */
    public void appendString(String s) {
        if (limitReached || complete) return;
        if (s == null) return;
        byte[] bytes = toBytes(s);
        append(bytes, 0, bytes.length);
    }

    // === State queries ===

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isComplete() {
        return complete;
    }

    public void markComplete() {
        this.complete = true;
    }

    public int length() {
        return pos;
    }

    public int capacity() {
        return buf.length;
    }

    // === Output ===

    /**
     * Get captured content as a String using the specified charset.
     * Lazy: only converts on call.
     *
     * @param charsetName charset for decoding
     * @return captured text, or empty string if nothing captured
     */
    public String getContent(String charsetName) {
        // Empty capture returns "" without touching the charset.
        if (pos == 0) return "";
        try {
            if (charsetName != null && charsetName.length() > 0) {
                // An unknown charset name throws and falls through to the UTF-8 decode below.
                return new String(buf, 0, pos, charsetName);
            }
        } catch (Throwable ignore) {
        }
        // Fallback: try UTF-8
        return toStringUtf8(buf, 0, pos);
    }

    /**
     * Get captured content using the buffer's configured charset.
     *
     * @return captured text
     */
    public String getContent() {
        if (charset != null && charset.length() > 0) {
            return getContent(charset);
        }
        return getContent("UTF-8");
    }

    /**
     * Reset the buffer for reuse.
     */
    public void reset() {
        // Keeps the array and its old bytes; pos = 0 makes them unreachable.
        pos = 0;
        limitReached = false;
        complete = false;
    }

    // === Utility methods ===

    private static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Throwable e) {
            // Uses the platform default charset if UTF-8 encoding fails.
            return s.getBytes();
        }
    }

    private static String toStringUtf8(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Throwable e) {
            return new String(b, off, len);
        }
    }
}

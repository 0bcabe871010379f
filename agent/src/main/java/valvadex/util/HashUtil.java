package valvadex.util;

import java.nio.charset.StandardCharsets;

public class HashUtil {
	/** 32-bit FNV-1a of the UTF-8 bytes; 0 for null. */
	public static int hash(String s) {
		if (s == null)
			return 0;
		int h = 0x811c9dc5;
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			h = (h ^ (b & 0xff)) * 0x01000193;
		return h;
	}
}

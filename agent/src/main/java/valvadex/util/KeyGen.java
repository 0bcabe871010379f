package valvadex.util;

import java.util.Random;

/** Random long keys, never 0. java.util.Random is thread-safe. */
public class KeyGen {
	private static final Random random = new Random();

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static long next() {
		long key;
		do {
			key = random.nextLong();
		} while (key == 0);
		return key;
	}
}

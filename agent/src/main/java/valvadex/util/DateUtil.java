package valvadex.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateUtil {
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd")
			.withZone(ZoneId.systemDefault());

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/** A monotonic clock in ms, for measuring intervals only. */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000;
	}

	/** Local time as "yyyyMMdd HH:mm:ss.SSS". */
	public static String timestamp(long time) {
		return TIMESTAMP.format(Instant.ofEpochMilli(time));
	}

	/** Local date as "yyyyMMdd". */
	public static String yyyymmdd(long time) {
		return DAY.format(Instant.ofEpochMilli(time));
	}
}

package valvadex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import valvadex.lang.H1;

public class FileUtil {
	/** Reads to the end of the stream and leaves it open. */
	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/** Writes the file; returns 0 on success, -1 on failure. */
	public static int save(File file, byte[] bytes) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Passes each line of the UTF-8 file to the handler. A read error or an exception from the
	 * handler ends the scan silently.
	 */
	public static void scanLines(File file, H1<String> handler) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null)
				handler.process(line);
		} catch (Exception e) {
		}
	}
}

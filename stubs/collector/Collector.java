// Stand-in for the collector server, which cannot be had here. It accepts agent connections and
// prints one line for each pack received: its type and every field with its value, decoded from
// the bytes. It answers nothing. Run: java stubs/collector/Collector.java [port]
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

public class Collector {
	static final String[] TYPES = { "UNKNOWN", "PARAM", "COUNTER", "TEXT", "EVENT", "LOGSINK", "TX", "PROFILE", "ZIP" };

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6600);
		System.out.println("stand-in collector listening on port " + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> read(s)).start();
		}
	}

	static void read(Socket s) {
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				print(frame);
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			System.out.println("connection error " + e);
		}
	}

	static void print(byte[] frame) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		int type = in.readByte();
		StringBuilder sb = new StringBuilder(type >= 0 && type < TYPES.length ? TYPES[type] : "TYPE" + type);
		if (type == 8) {
			// A zip pack holds packs, each as a frame of its own, deflated into its "packs" blob.
			in.readByte();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String key = text(in);
				byte tag = in.readByte();
				if (key.equals("packs")) {
					byte[] blob = new byte[in.readInt()];
					in.readFully(blob);
					DataInputStream packs = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(blob)));
					while (true) {
						int len;
						try {
							len = packs.readInt();
						} catch (EOFException e) {
							break;
						}
						byte[] inner = new byte[len];
						packs.readFully(inner);
						print(inner);
					}
				} else {
					sb.append(' ').append(key).append('=').append(value(in, tag));
				}
			}
		} else {
			byte tag = in.readByte();
			String map = value(in, tag);
			sb.append(' ').append(map, 1, map.length() - 1);
		}
		synchronized (System.out) {
			System.out.println(sb);
			System.out.flush();
		}
	}

	static String value(DataInputStream in, byte tag) throws IOException {
		switch (tag) {
		case 0: return "null";
		case 1: return String.valueOf(in.readBoolean());
		case 2: return String.valueOf(in.readLong());
		case 3: return String.valueOf(in.readDouble());
		case 4: return text(in).replace("\n", "\\n");
		case 5: {
			int n = in.readInt();
			StringBuilder sb = new StringBuilder("{");
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(' ');
				String key = text(in);
				sb.append(key).append('=').append(value(in, in.readByte()));
			}
			return sb.append('}').toString();
		}
		case 6: {
			int n = in.readInt();
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(value(in, in.readByte()));
			}
			return sb.append(']').toString();
		}
		case 7: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return "<" + b.length + " bytes>";
		}
		default:
			throw new IOException("unknown value type " + tag);
		}
	}

	static String text(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}

package valvadex.logsink.zip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.ZipPack;
import valvadex.logsink.fw.QueueThread;

/**
 * Gathers the bytes of LogSink packs until logsink_max_buffer_size bytes or logsink_max_wait_time
 * ms, then sends them as one deflated zip pack when they reach logsink_zip_min_size bytes, else as
 * they are.
 */
public class ZipSendProxyThread extends QueueThread<byte[]> {
	private static ZipSendProxyThread instance;

	public static synchronized ZipSendProxyThread getInstance() {
		if (instance == null) {
			instance = new ZipSendProxyThread();
			instance.start();
		}
		return instance;
	}

	private final List<byte[]> packs = new ArrayList<byte[]>();
	private int size;
	private long first;

	private ZipSendProxyThread() {
		super("ValvaDex-ZipSendProxy", ConfLogSink.logsink_pack_queue_size);
	}

	protected long waitTime() {
		return packs.isEmpty() ? Long.MAX_VALUE : Math.max(1, first + ConfLogSink.logsink_max_wait_time - System.currentTimeMillis());
	}

	protected void handle(byte[] pack) throws IOException {
		long now = System.currentTimeMillis();
		if (pack != null) {
			if (packs.isEmpty())
				first = now;
			packs.add(pack);
			size += pack.length;
		}
		if (!packs.isEmpty() && (size >= ConfLogSink.logsink_max_buffer_size || now - first >= ConfLogSink.logsink_max_wait_time))
			flush();
	}

	private void flush() throws IOException {
		if (size >= ConfLogSink.logsink_zip_min_size) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bo));
			for (byte[] b : packs) {
				out.writeInt(b.length);
				out.write(b);
			}
			out.close();
			ZipPack z = new ZipPack();
			z.count = packs.size();
			z.packs = bo.toByteArray();
			DataPackSender.send(z);
		} else {
			for (byte[] b : packs)
				TcpRequestMgr.getInstance().add(b);
		}
		packs.clear();
		size = 0;
	}
}

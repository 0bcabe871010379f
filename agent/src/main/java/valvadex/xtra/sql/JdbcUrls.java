package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;

/**
 * The URL hash of a connection (its DB URL text registered in DataTextAgent.DbcUrlMap), 0 when
 * its URL cannot be read. It is kept per connection object from the first call on, so that it
 * still answers once the connection is closed.
 */
public class JdbcUrls {
	private static final Map<Object, Integer> hashes = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());

	public static int getURL(Statement stmt) {
		return getURL(stmt, null);
	}

	/**
	 * The URL hash of the statement's connection; conName, when given, receives its URL.
	 */
	public static int getURL(Statement stmt, TextValue conName) {
		int h;
		try {
			h = getHashKey(stmt.getConnection());
		} catch (Throwable t) {
			h = 0;
		}
		if (conName != null)
			conName.value = DataTextAgent.DbcUrlMap.get(h);
		return h;
	}

	/**
	 * The URL hash of a connection that a pool of the given class handed out; the pool is not part
	 * of it.
	 */
	public static int getURLHash(String poolClassName, Connection conn) {
		return getHashKey(conn);
	}

	public static int getHashKey(Object conn) {
		Integer h = hashes.get(conn);
		if (h == null) {
			try {
				String url = ((Connection) conn).getMetaData().getURL();
				h = HashUtil.hash(url);
				DataTextAgent.DbcUrlMap.add(h, url);
			} catch (Throwable t) {
				h = 0;
			}
			hashes.put(conn, h);
		}
		return h;
	}
}

/*
 * Maps JDBC driver class names, written in slash-separated form, to small integer database codes,
 * and converts between those codes and lowercase names. getType tests prefixes in a fixed order
 * and the first match wins. An unknown class gives 0, which getString turns into "none".
 */
package valvadex.agent.trace.sql;

import valvadex.util.StringIntMap;

public class DBType {
	public final static int oracle = 1;
	public final static int postgresql = 2;
	public final static int mysql = 3;
	public final static int mariadb = 4;
	public final static int tibero = 5;
	public final static int db2 = 6;
	public final static int mssql = 7;
	public final static int fake = 8;

	public final static int aws_mysql = 9;
	public final static int clickhouse = 10;

	/**
	 * className must be non-null and use slashes, e.g. "com/mysql/cj/jdbc/Driver" gives 3.
	 */
	public static int getType(String className) {
		if (className.startsWith("org/postgresql"))
			return postgresql;

		if (className.startsWith("org/mariadb"))
			return mariadb;

		if (className.startsWith("com/tmax/tibero"))
			return tibero;

		if (className.startsWith("oracle"))
			return oracle;

		if (className.startsWith("com/ibm/db2"))
			return db2;

		if (className.startsWith("com/mysql"))
			return mysql;

		// The shaded AWS driver path starts with "software/", so the earlier "com/mysql" test
		// never catches it.
		if (className.startsWith("software/aws/rds/jdbc/mysql/shading/com/mysql"))
			return aws_mysql;

		if (className.startsWith("com/microsoft/sqlserver"))
			return mssql;

		if (className.startsWith("com/clickhouse"))
			return clickhouse;

		// Two driver prefixes both give clickhouse, so more than one class name can share a code.
		if (className.startsWith("ru/yandex/clickhouse"))
			return clickhouse;

		if (className.startsWith("jdbc/Fake"))
			return fake;

		return 0;
	}

	/**
	 * Returns the database type name for the given type code.
	 *
	 * @param type the database type code
	 * @return the database type name as a string
	 */
	public static String getString(int type) {
		switch (type) {
		case oracle:
			return "oracle";
		case postgresql:
			return "postgresql";
		case mysql:
			return "mysql";
		case mariadb:
			return "mariadb";
		case tibero:
			return "tibero";
		case db2:
			return "db2";
		case mssql:
			return "mssql";
		case fake:
			return "fake";
		case aws_mysql:
			return "aws_mysql";
		case clickhouse:
			return "clickhouse";
		default:
			return "none";
		}
	}


	/**
	 * The map is the reverse of getString for every code except "none".
	 */
	private static StringIntMap map = new StringIntMap();

	static {
		map.put("oracle", oracle);
		map.put("postgresql", postgresql);
		map.put("mysql", mysql);
		map.put("mariadb", mariadb);
		map.put("tibero", tibero);
		map.put("db2", db2);
		map.put("mssql", mssql);
		map.put("aws_mysql", aws_mysql);
		map.put("clickhouse", clickhouse);
		map.put("fake", fake);
	}

	public static int getDBCodeForDBName(String dbname) {
		return map.get(dbname);
	}
}

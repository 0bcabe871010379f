package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import valvadex.agent.trace.sql.TraceSQL;

/**
 * A prepared statement of a DetectSimpleConnection: its executes are SQL steps of the SQL it was
 * prepared with.
 */
public class WrPreparedStatement extends WrStatement implements PreparedStatement {
	final PreparedStatement ps;

	public WrPreparedStatement(DetectSimpleConnection conn, PreparedStatement inner, String sql) {
		super(conn, inner);
		this.ps = inner;
		this.sql = sql;
	}

	public void addBatch() throws SQLException {
		ps.addBatch();
	}

	public void clearParameters() throws SQLException {
		ps.clearParameters();
	}

	public boolean execute() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, ps.execute());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long executeLargeUpdate() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, ps.executeLargeUpdate());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, ps.executeQuery());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int executeUpdate() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, ps.executeUpdate());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return ps.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ps.getParameterMetaData();
	}

	public void setArray(int i, Array x) throws SQLException {
		ps.setArray(i, x);
	}

	public void setAsciiStream(int i, InputStream x, int y) throws SQLException {
		ps.setAsciiStream(i, x, y);
	}

	public void setAsciiStream(int i, InputStream x, long y) throws SQLException {
		ps.setAsciiStream(i, x, y);
	}

	public void setAsciiStream(int i, InputStream x) throws SQLException {
		ps.setAsciiStream(i, x);
	}

	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		ps.setBigDecimal(i, x);
	}

	public void setBinaryStream(int i, InputStream x, int y) throws SQLException {
		ps.setBinaryStream(i, x, y);
	}

	public void setBinaryStream(int i, InputStream x, long y) throws SQLException {
		ps.setBinaryStream(i, x, y);
	}

	public void setBinaryStream(int i, InputStream x) throws SQLException {
		ps.setBinaryStream(i, x);
	}

	public void setBlob(int i, InputStream x, long y) throws SQLException {
		ps.setBlob(i, x, y);
	}

	public void setBlob(int i, InputStream x) throws SQLException {
		ps.setBlob(i, x);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		ps.setBlob(i, x);
	}

	public void setBoolean(int i, boolean x) throws SQLException {
		ps.setBoolean(i, x);
	}

	public void setByte(int i, byte x) throws SQLException {
		ps.setByte(i, x);
	}

	public void setBytes(int i, byte[] x) throws SQLException {
		ps.setBytes(i, x);
	}

	public void setCharacterStream(int i, Reader x, int y) throws SQLException {
		ps.setCharacterStream(i, x, y);
	}

	public void setCharacterStream(int i, Reader x, long y) throws SQLException {
		ps.setCharacterStream(i, x, y);
	}

	public void setCharacterStream(int i, Reader x) throws SQLException {
		ps.setCharacterStream(i, x);
	}

	public void setClob(int i, Reader x, long y) throws SQLException {
		ps.setClob(i, x, y);
	}

	public void setClob(int i, Reader x) throws SQLException {
		ps.setClob(i, x);
	}

	public void setClob(int i, Clob x) throws SQLException {
		ps.setClob(i, x);
	}

	public void setDate(int i, Date x, Calendar y) throws SQLException {
		ps.setDate(i, x, y);
	}

	public void setDate(int i, Date x) throws SQLException {
		ps.setDate(i, x);
	}

	public void setDouble(int i, double x) throws SQLException {
		ps.setDouble(i, x);
	}

	public void setFloat(int i, float x) throws SQLException {
		ps.setFloat(i, x);
	}

	public void setInt(int i, int x) throws SQLException {
		ps.setInt(i, x);
	}

	public void setLong(int i, long x) throws SQLException {
		ps.setLong(i, x);
	}

	public void setNCharacterStream(int i, Reader x, long y) throws SQLException {
		ps.setNCharacterStream(i, x, y);
	}

	public void setNCharacterStream(int i, Reader x) throws SQLException {
		ps.setNCharacterStream(i, x);
	}

	public void setNClob(int i, Reader x, long y) throws SQLException {
		ps.setNClob(i, x, y);
	}

	public void setNClob(int i, Reader x) throws SQLException {
		ps.setNClob(i, x);
	}

	public void setNClob(int i, NClob x) throws SQLException {
		ps.setNClob(i, x);
	}

	public void setNString(int i, String x) throws SQLException {
		ps.setNString(i, x);
	}

	public void setNull(int i, int x, String y) throws SQLException {
		ps.setNull(i, x, y);
	}

	public void setNull(int i, int x) throws SQLException {
		ps.setNull(i, x);
	}

	public void setObject(int i, Object x, int y, int z) throws SQLException {
		ps.setObject(i, x, y, z);
	}

	public void setObject(int i, Object x, int y) throws SQLException {
		ps.setObject(i, x, y);
	}

	public void setObject(int i, Object x, SQLType y, int z) throws SQLException {
		ps.setObject(i, x, y, z);
	}

	public void setObject(int i, Object x, SQLType y) throws SQLException {
		ps.setObject(i, x, y);
	}

	public void setObject(int i, Object x) throws SQLException {
		ps.setObject(i, x);
	}

	public void setRef(int i, Ref x) throws SQLException {
		ps.setRef(i, x);
	}

	public void setRowId(int i, RowId x) throws SQLException {
		ps.setRowId(i, x);
	}

	public void setSQLXML(int i, SQLXML x) throws SQLException {
		ps.setSQLXML(i, x);
	}

	public void setShort(int i, short x) throws SQLException {
		ps.setShort(i, x);
	}

	public void setString(int i, String x) throws SQLException {
		ps.setString(i, x);
	}

	public void setTime(int i, Time x, Calendar y) throws SQLException {
		ps.setTime(i, x, y);
	}

	public void setTime(int i, Time x) throws SQLException {
		ps.setTime(i, x);
	}

	public void setTimestamp(int i, Timestamp x, Calendar y) throws SQLException {
		ps.setTimestamp(i, x, y);
	}

	public void setTimestamp(int i, Timestamp x) throws SQLException {
		ps.setTimestamp(i, x);
	}

	public void setURL(int i, URL x) throws SQLException {
		ps.setURL(i, x);
	}

	public void setUnicodeStream(int i, InputStream x, int y) throws SQLException {
		ps.setUnicodeStream(i, x, y);
	}
}

package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A callable statement of a DetectSimpleConnection: traced as a prepared one, with the calls of
 * CallableStatement forwarded.
 */
public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {
	final CallableStatement cs;

	public WrCallableStatement(DetectSimpleConnection conn, CallableStatement inner, String sql) {
		super(conn, inner, sql);
		this.cs = inner;
	}

	public Array getArray(String n) throws SQLException {
		return cs.getArray(n);
	}

	public Array getArray(int i) throws SQLException {
		return cs.getArray(i);
	}

	public BigDecimal getBigDecimal(String n) throws SQLException {
		return cs.getBigDecimal(n);
	}

	public BigDecimal getBigDecimal(int i, int x) throws SQLException {
		return cs.getBigDecimal(i, x);
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		return cs.getBigDecimal(i);
	}

	public Blob getBlob(String n) throws SQLException {
		return cs.getBlob(n);
	}

	public Blob getBlob(int i) throws SQLException {
		return cs.getBlob(i);
	}

	public boolean getBoolean(String n) throws SQLException {
		return cs.getBoolean(n);
	}

	public boolean getBoolean(int i) throws SQLException {
		return cs.getBoolean(i);
	}

	public byte getByte(String n) throws SQLException {
		return cs.getByte(n);
	}

	public byte getByte(int i) throws SQLException {
		return cs.getByte(i);
	}

	public byte[] getBytes(String n) throws SQLException {
		return cs.getBytes(n);
	}

	public byte[] getBytes(int i) throws SQLException {
		return cs.getBytes(i);
	}

	public Reader getCharacterStream(String n) throws SQLException {
		return cs.getCharacterStream(n);
	}

	public Reader getCharacterStream(int i) throws SQLException {
		return cs.getCharacterStream(i);
	}

	public Clob getClob(String n) throws SQLException {
		return cs.getClob(n);
	}

	public Clob getClob(int i) throws SQLException {
		return cs.getClob(i);
	}

	public Date getDate(String n, Calendar x) throws SQLException {
		return cs.getDate(n, x);
	}

	public Date getDate(String n) throws SQLException {
		return cs.getDate(n);
	}

	public Date getDate(int i, Calendar x) throws SQLException {
		return cs.getDate(i, x);
	}

	public Date getDate(int i) throws SQLException {
		return cs.getDate(i);
	}

	public double getDouble(String n) throws SQLException {
		return cs.getDouble(n);
	}

	public double getDouble(int i) throws SQLException {
		return cs.getDouble(i);
	}

	public float getFloat(String n) throws SQLException {
		return cs.getFloat(n);
	}

	public float getFloat(int i) throws SQLException {
		return cs.getFloat(i);
	}

	public int getInt(String n) throws SQLException {
		return cs.getInt(n);
	}

	public int getInt(int i) throws SQLException {
		return cs.getInt(i);
	}

	public long getLong(String n) throws SQLException {
		return cs.getLong(n);
	}

	public long getLong(int i) throws SQLException {
		return cs.getLong(i);
	}

	public Reader getNCharacterStream(String n) throws SQLException {
		return cs.getNCharacterStream(n);
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		return cs.getNCharacterStream(i);
	}

	public NClob getNClob(String n) throws SQLException {
		return cs.getNClob(n);
	}

	public NClob getNClob(int i) throws SQLException {
		return cs.getNClob(i);
	}

	public String getNString(String n) throws SQLException {
		return cs.getNString(n);
	}

	public String getNString(int i) throws SQLException {
		return cs.getNString(i);
	}

	public <T> T getObject(String n, Class<T> x) throws SQLException {
		return cs.getObject(n, x);
	}

	public Object getObject(String n, Map<String, Class<?>> x) throws SQLException {
		return cs.getObject(n, x);
	}

	public Object getObject(String n) throws SQLException {
		return cs.getObject(n);
	}

	public <T> T getObject(int i, Class<T> x) throws SQLException {
		return cs.getObject(i, x);
	}

	public Object getObject(int i, Map<String, Class<?>> x) throws SQLException {
		return cs.getObject(i, x);
	}

	public Object getObject(int i) throws SQLException {
		return cs.getObject(i);
	}

	public Ref getRef(String n) throws SQLException {
		return cs.getRef(n);
	}

	public Ref getRef(int i) throws SQLException {
		return cs.getRef(i);
	}

	public RowId getRowId(String n) throws SQLException {
		return cs.getRowId(n);
	}

	public RowId getRowId(int i) throws SQLException {
		return cs.getRowId(i);
	}

	public SQLXML getSQLXML(String n) throws SQLException {
		return cs.getSQLXML(n);
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		return cs.getSQLXML(i);
	}

	public short getShort(String n) throws SQLException {
		return cs.getShort(n);
	}

	public short getShort(int i) throws SQLException {
		return cs.getShort(i);
	}

	public String getString(String n) throws SQLException {
		return cs.getString(n);
	}

	public String getString(int i) throws SQLException {
		return cs.getString(i);
	}

	public Time getTime(String n, Calendar x) throws SQLException {
		return cs.getTime(n, x);
	}

	public Time getTime(String n) throws SQLException {
		return cs.getTime(n);
	}

	public Time getTime(int i, Calendar x) throws SQLException {
		return cs.getTime(i, x);
	}

	public Time getTime(int i) throws SQLException {
		return cs.getTime(i);
	}

	public Timestamp getTimestamp(String n, Calendar x) throws SQLException {
		return cs.getTimestamp(n, x);
	}

	public Timestamp getTimestamp(String n) throws SQLException {
		return cs.getTimestamp(n);
	}

	public Timestamp getTimestamp(int i, Calendar x) throws SQLException {
		return cs.getTimestamp(i, x);
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		return cs.getTimestamp(i);
	}

	public URL getURL(String n) throws SQLException {
		return cs.getURL(n);
	}

	public URL getURL(int i) throws SQLException {
		return cs.getURL(i);
	}

	public void registerOutParameter(String n, int x, String y) throws SQLException {
		cs.registerOutParameter(n, x, y);
	}

	public void registerOutParameter(String n, int x, int y) throws SQLException {
		cs.registerOutParameter(n, x, y);
	}

	public void registerOutParameter(String n, int x) throws SQLException {
		cs.registerOutParameter(n, x);
	}

	public void registerOutParameter(String n, SQLType x, String y) throws SQLException {
		cs.registerOutParameter(n, x, y);
	}

	public void registerOutParameter(String n, SQLType x, int y) throws SQLException {
		cs.registerOutParameter(n, x, y);
	}

	public void registerOutParameter(String n, SQLType x) throws SQLException {
		cs.registerOutParameter(n, x);
	}

	public void registerOutParameter(int i, int x, String y) throws SQLException {
		cs.registerOutParameter(i, x, y);
	}

	public void registerOutParameter(int i, int x, int y) throws SQLException {
		cs.registerOutParameter(i, x, y);
	}

	public void registerOutParameter(int i, int x) throws SQLException {
		cs.registerOutParameter(i, x);
	}

	public void registerOutParameter(int i, SQLType x, String y) throws SQLException {
		cs.registerOutParameter(i, x, y);
	}

	public void registerOutParameter(int i, SQLType x, int y) throws SQLException {
		cs.registerOutParameter(i, x, y);
	}

	public void registerOutParameter(int i, SQLType x) throws SQLException {
		cs.registerOutParameter(i, x);
	}

	public void setAsciiStream(String n, InputStream x, int y) throws SQLException {
		cs.setAsciiStream(n, x, y);
	}

	public void setAsciiStream(String n, InputStream x, long y) throws SQLException {
		cs.setAsciiStream(n, x, y);
	}

	public void setAsciiStream(String n, InputStream x) throws SQLException {
		cs.setAsciiStream(n, x);
	}

	public void setBigDecimal(String n, BigDecimal x) throws SQLException {
		cs.setBigDecimal(n, x);
	}

	public void setBinaryStream(String n, InputStream x, int y) throws SQLException {
		cs.setBinaryStream(n, x, y);
	}

	public void setBinaryStream(String n, InputStream x, long y) throws SQLException {
		cs.setBinaryStream(n, x, y);
	}

	public void setBinaryStream(String n, InputStream x) throws SQLException {
		cs.setBinaryStream(n, x);
	}

	public void setBlob(String n, InputStream x, long y) throws SQLException {
		cs.setBlob(n, x, y);
	}

	public void setBlob(String n, InputStream x) throws SQLException {
		cs.setBlob(n, x);
	}

	public void setBlob(String n, Blob x) throws SQLException {
		cs.setBlob(n, x);
	}

	public void setBoolean(String n, boolean x) throws SQLException {
		cs.setBoolean(n, x);
	}

	public void setByte(String n, byte x) throws SQLException {
		cs.setByte(n, x);
	}

	public void setBytes(String n, byte[] x) throws SQLException {
		cs.setBytes(n, x);
	}

	public void setCharacterStream(String n, Reader x, int y) throws SQLException {
		cs.setCharacterStream(n, x, y);
	}

	public void setCharacterStream(String n, Reader x, long y) throws SQLException {
		cs.setCharacterStream(n, x, y);
	}

	public void setCharacterStream(String n, Reader x) throws SQLException {
		cs.setCharacterStream(n, x);
	}

	public void setClob(String n, Reader x, long y) throws SQLException {
		cs.setClob(n, x, y);
	}

	public void setClob(String n, Reader x) throws SQLException {
		cs.setClob(n, x);
	}

	public void setClob(String n, Clob x) throws SQLException {
		cs.setClob(n, x);
	}

	public void setDate(String n, Date x, Calendar y) throws SQLException {
		cs.setDate(n, x, y);
	}

	public void setDate(String n, Date x) throws SQLException {
		cs.setDate(n, x);
	}

	public void setDouble(String n, double x) throws SQLException {
		cs.setDouble(n, x);
	}

	public void setFloat(String n, float x) throws SQLException {
		cs.setFloat(n, x);
	}

	public void setInt(String n, int x) throws SQLException {
		cs.setInt(n, x);
	}

	public void setLong(String n, long x) throws SQLException {
		cs.setLong(n, x);
	}

	public void setNCharacterStream(String n, Reader x, long y) throws SQLException {
		cs.setNCharacterStream(n, x, y);
	}

	public void setNCharacterStream(String n, Reader x) throws SQLException {
		cs.setNCharacterStream(n, x);
	}

	public void setNClob(String n, Reader x, long y) throws SQLException {
		cs.setNClob(n, x, y);
	}

	public void setNClob(String n, Reader x) throws SQLException {
		cs.setNClob(n, x);
	}

	public void setNClob(String n, NClob x) throws SQLException {
		cs.setNClob(n, x);
	}

	public void setNString(String n, String x) throws SQLException {
		cs.setNString(n, x);
	}

	public void setNull(String n, int x, String y) throws SQLException {
		cs.setNull(n, x, y);
	}

	public void setNull(String n, int x) throws SQLException {
		cs.setNull(n, x);
	}

	public void setObject(String n, Object x, int y, int z) throws SQLException {
		cs.setObject(n, x, y, z);
	}

	public void setObject(String n, Object x, int y) throws SQLException {
		cs.setObject(n, x, y);
	}

	public void setObject(String n, Object x, SQLType y, int z) throws SQLException {
		cs.setObject(n, x, y, z);
	}

	public void setObject(String n, Object x, SQLType y) throws SQLException {
		cs.setObject(n, x, y);
	}

	public void setObject(String n, Object x) throws SQLException {
		cs.setObject(n, x);
	}

	public void setRowId(String n, RowId x) throws SQLException {
		cs.setRowId(n, x);
	}

	public void setSQLXML(String n, SQLXML x) throws SQLException {
		cs.setSQLXML(n, x);
	}

	public void setShort(String n, short x) throws SQLException {
		cs.setShort(n, x);
	}

	public void setString(String n, String x) throws SQLException {
		cs.setString(n, x);
	}

	public void setTime(String n, Time x, Calendar y) throws SQLException {
		cs.setTime(n, x, y);
	}

	public void setTime(String n, Time x) throws SQLException {
		cs.setTime(n, x);
	}

	public void setTimestamp(String n, Timestamp x, Calendar y) throws SQLException {
		cs.setTimestamp(n, x, y);
	}

	public void setTimestamp(String n, Timestamp x) throws SQLException {
		cs.setTimestamp(n, x);
	}

	public void setURL(String n, URL x) throws SQLException {
		cs.setURL(n, x);
	}

	public boolean wasNull() throws SQLException {
		return cs.wasNull();
	}
}

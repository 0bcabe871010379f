package valvadex.lang.pack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.TextValue;

/**
 * A message to the collector. On the wire it is its type byte and a self-describing map of its
 * public fields: for each field its name, a value type byte and the value, so that a reader can
 * print any pack without knowing its class. An object held in a field, such as a step, is written
 * as a map of its class name and its own public fields.
 */
public abstract class Pack {
	public static final byte T_NULL = 0;
	public static final byte T_BOOLEAN = 1;
	public static final byte T_DECIMAL = 2;
	public static final byte T_FLOAT = 3;
	public static final byte T_TEXT = 4;
	public static final byte T_MAP = 5;
	public static final byte T_LIST = 6;
	public static final byte T_BLOB = 7;

	public abstract byte getPackType();

	/**
	 * The fields that go on the wire; a pack that holds a map of its own overrides this.
	 */
	protected Map<String, Object> fields() {
		return fieldsOf(this);
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeByte(getPackType());
			writeValue(out, fields());
			return bo.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> fieldsOf(Object o) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				m.put(f.getName(), f.get(o));
			} catch (IllegalAccessException e) {
			}
		}
		return m;
	}

	public static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(T_NULL);
		} else if (v instanceof Boolean || v instanceof BooleanValue) {
			out.writeByte(T_BOOLEAN);
			out.writeBoolean(v instanceof Boolean ? (Boolean) v : ((BooleanValue) v).value);
		} else if (v instanceof Float || v instanceof Double) {
			out.writeByte(T_FLOAT);
			out.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Number) {
			out.writeByte(T_DECIMAL);
			out.writeLong(((Number) v).longValue());
		} else if (v instanceof String || v instanceof TextValue || v instanceof Character) {
			out.writeByte(T_TEXT);
			writeText(out, v.toString());
		} else if (v instanceof byte[]) {
			out.writeByte(T_BLOB);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			out.writeByte(T_MAP);
			out.writeInt(m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				writeText(out, String.valueOf(e.getKey()));
				writeValue(out, e.getValue());
			}
		} else if (v instanceof Collection) {
			Collection<?> c = (Collection<?>) v;
			out.writeByte(T_LIST);
			out.writeInt(c.size());
			for (Object o : c)
				writeValue(out, o);
		} else {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("class", v.getClass().getSimpleName());
			m.putAll(fieldsOf(v));
			writeValue(out, m);
		}
	}

	private static void writeText(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}
}

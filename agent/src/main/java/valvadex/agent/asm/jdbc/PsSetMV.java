package valvadex.agent.asm.jdbc;

import java.util.HashMap;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * The hook of a prepared statement's parameter setter (index, value, ...): it calls
 * TraceSQL.set(this._wsqlparam_, index, value boxed), with null for setNull.
 */
public class PsSetMV extends GeneratorAdapter implements Opcodes {
	private static final HashMap<String, String> SETTERS = new HashMap<String, String>();
	static {
		String[][] s = { { "setNull", "(II" }, { "setBoolean", "(IZ" }, { "setByte", "(IB" }, { "setShort", "(IS" },
				{ "setInt", "(II" }, { "setLong", "(IJ" }, { "setFloat", "(IF" }, { "setDouble", "(ID" },
				{ "setBigDecimal", "(ILjava/math/BigDecimal;" }, { "setString", "(ILjava/lang/String;" },
				{ "setNString", "(ILjava/lang/String;" }, { "setDate", "(ILjava/sql/Date;" },
				{ "setTime", "(ILjava/sql/Time;" }, { "setTimestamp", "(ILjava/sql/Timestamp;" },
				{ "setObject", "(ILjava/lang/Object;" } };
		for (String[] e : s)
			SETTERS.put(e[0], e[1]);
	}

	/**
	 * The start of the descriptor of the setter so named, which its overloads with more arguments
	 * share; null for a name that is no setter. The same for every owner.
	 */
	public static String getSetSignature(String owner, String name) {
		return SETTERS.get(name);
	}

	private final String owner;
	private final boolean isNull;

	public PsSetMV(int access, String name, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, mv, access, name, desc);
		this.owner = owner;
		this.isNull = "setNull".equals(name);
	}

	public void visitCode() {
		super.visitCode();
		loadThis();
		visitFieldInsn(GETFIELD, owner, "_wsqlparam_", JdbcAsm.SQLPARAM);
		loadArg(0);
		if (isNull) {
			visitInsn(ACONST_NULL);
		} else {
			loadArg(1);
			valueOf(getArgumentTypes()[1]);
		}
		visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "set", "(" + JdbcAsm.SQLPARAM + "ILjava/lang/Object;)V", false);
	}
}

package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Oracle JDBC wrapper 클래스 ASM.
 *
 * <ul>
 *   <li><b>OraclePreparedStatementWrapper</b>: {@link OraclePstmtWrapperCV} 로 변환.</li>
 *   <li><b>OracleCallableStatementWrapper</b>: {@link OracleCstmtWrapperCV} 로 변환.</li>
 * </ul>
 * 두 wrapper 모두 inner 타입은 {@code OraclePreparedStatement} 로 지정된다.
 */
public class JDBCOracleWrapperASM extends IASM {

	// hook_oracle_cstmt_enabled 이면 두 wrapper 모두, 아니면 hook_oracle_pstmt_enabled 일 때
	// PreparedStatementWrapper 만 대상.
	public final HashSet<String> target = new HashSet<>();

	/**
	 * Callable hooking implies prepared hooking, so cstmt enabled adds both wrappers; with neither
	 * flag the set stays empty and transform passes every class through.
	 */
	public JDBCOracleWrapperASM() {
		if (ConfHook.hook_oracle_cstmt_enabled) {
			target.add(PSTMT_WRAPPER);
			target.add(CSTMT_WRAPPER);
		} else if (ConfHook.hook_oracle_pstmt_enabled) {
			target.add(PSTMT_WRAPPER);
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Only classes in target are reserved, so an empty set reserves nothing.
		classSet.addClass(target);
	}

	// wrapper 클래스명과 위임 대상 inner 클래스명
	final static String PSTMT_WRAPPER = "oracle/jdbc/driver/OraclePreparedStatementWrapper";
	final static String CSTMT_WRAPPER = "oracle/jdbc/driver/OracleCallableStatementWrapper";
	final static String PSTMT_INNER = "oracle/jdbc/driver/OraclePreparedStatement";

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The global SQL switch is checked at transform time, so classes reserved while it was on
		// still pass through unchanged if it is off here.
		if (!ConfHook.hook_dbsql_enabled) {
			return cv;
		}
		if (!target.contains(className)) {
			return cv;
		}

		Logger.println("BCI", "jdbc-oracle-wrapper " + className);

		// Any other class in target is the callable wrapper; both share the prepared-statement
		// inner type, since the callable wrapper is built only when cstmt hooking is on.
		if (PSTMT_WRAPPER.equals(className)) {
			return new OraclePstmtWrapperCV(cv, PSTMT_INNER);
		} else {
			return new OracleCstmtWrapperCV(cv, PSTMT_INNER);
		}
	}

	// wrapper 에 _wsqlparam_ field 를 추가할지 판단
	static boolean computeInjectField(String innerType) {
		// The field is added only when the inner type also gets one, as the bridge reads
		// _wsqlparam_ from the inner; a type listed in noField has none to read.
		return ConfHook.sqlparam_field_enabled && ConfHook.hook_oracle_pstmt_enabled
				&& !JDBCPreparedStatementASM.noField.contains(innerType);
	}

	/**
	 * A second line explains a skipped field by printing each of the three conditions.
	 */
	static void logWrapperVisit(String tag, String superName, String innerType, boolean injectField) {
		Logger.println("BCI", tag + " super=" + superName + " injectField=" + injectField);
		if (!injectField) {
			Logger.println("BCI",
					tag + " skip: inner=" + innerType + " sqlparam_field_enabled=" + ConfHook.sqlparam_field_enabled
					+ " hook_oracle_pstmt_enabled=" + ConfHook.hook_oracle_pstmt_enabled + " inNoField="
					+ JDBCPreparedStatementASM.noField.contains(innerType));
		}
	}
}

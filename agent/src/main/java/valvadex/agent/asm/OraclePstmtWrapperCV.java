package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.OracleWrapperBridgeMV;
import valvadex.agent.asm.jdbc.PsClearParametersMV;
import valvadex.agent.asm.jdbc.PsCloseMV;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteBatch;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsExecuteUpdate;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Oracle JDBC {@code OraclePreparedStatementWrapper} 클래스 변환.
 *
 * <p>
 * injectField 이면 {@code _wsqlparam_} field 를 추가하고 {@code <init>} 을
 * {@link OracleWrapperBridgeMV} 로, {@code clearParameters} 를 {@link PsClearParametersMV} 로,
 * setter 를 {@link PsSetMV} 로 instrument. {@code close} 와 Statement/PreparedStatement 의
 * execute 계열 메서드는 항상 instrument.
 * </p>
 */
class OraclePstmtWrapperCV extends ClassVisitor implements Opcodes {
	private static final String TAG = "jdbc-oracle-pstmt-wrapper";
	private final String innerType;
	private String owner;
	private boolean injectField;

	OraclePstmtWrapperCV(ClassVisitor cv, String innerType) {
		super(IASM.API, cv);
		this.innerType = innerType;
	}

	@Override
	public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
		super.visit(version, access, name, sig, superName, interfaces);
		this.owner = name;
		// Decided once per class, before any method is visited, because visitMethod relies on
		// injectField and the field must exist before bridge or setter code touches it.
		this.injectField = JDBCOracleWrapperASM.computeInjectField(innerType);
		JDBCOracleWrapperASM.logWrapperVisit(TAG, superName, innerType, injectField);
		if (injectField) {
			// wrapper 가 자체 SqlParameter field 를 가진다.
			super.visitField(ACC_PUBLIC, "_wsqlparam_",
					Type.getDescriptor(SqlParameter.class), null, null).visitEnd();
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor base = super.visitMethod(access, name, desc, signature, exceptions);

		// 생성자: wrapper 생성자 종료 시 inner 의 _wsqlparam_ 를 wrapper field 로 전파
		if ("<init>".equals(name))
			return injectField ? new OracleWrapperBridgeMV(access, desc, base, owner, innerType) : base;

		// Without the field there is nothing to clear, so clearParameters is left as is.
		if ("clearParameters".equals(name) && "()V".equals(desc))
			return injectField ? new PsClearParametersMV(access, desc, base, owner) : base;

		// Close is instrumented whether or not the field exists.
		if ("close".equals(name) && "()V".equals(desc))
			return new PsCloseMV(access, desc, base, owner);

		// setter 는 injectField 일 때만 instrument
		String setSig = PsSetMV.getSetSignature(owner, name);
		// A non-null setSig marks a setter name; such a method is never treated as an execute,
		// even when injectField is false.
		if (setSig != null) {
			// The prefix match also accepts overloads carrying extra trailing arguments, such as a
			// length.
			if (injectField && (desc.equals(setSig) || desc.startsWith(setSig)))
				return new PsSetMV(access, name, desc, base, owner);
		} else if (desc.startsWith("()")) {
			// PreparedStatement 실행 메서드
			if ("execute".equals(name) && desc.endsWith("Z"))
				return new PsExecute(access, desc, base, owner, name);
			if ("executeUpdate".equals(name) && desc.endsWith("I"))
				return new PsExecuteUpdate(access, desc, base, owner, name);
			if ("executeQuery".equals(name) && desc.endsWith("Ljava/sql/ResultSet;"))
				return new PsExecuteQuery(access, desc, base, owner, name);
			if ("executeBatch".equals(name) && desc.endsWith("[I"))
				return new PsExecuteBatch(access, desc, base, owner, name);
		} else if (desc.startsWith("(Ljava/lang/String;)")) {
			// Statement 실행 메서드 (sql 인자)
			if ("execute".equals(name) && desc.endsWith("Z"))
				return new StExecute(access, desc, base, owner, name);
			// Only the single String argument form matches; overloads with extra arguments such as
			// generated-key flags fall through to base.
			if ("executeUpdate".equals(name) && desc.endsWith("I"))
				return new StExecuteUpdate(access, desc, base, owner, name);
			if ("executeQuery".equals(name) && desc.endsWith("Ljava/sql/ResultSet;"))
				return new StExecuteQuery(access, desc, base, owner, name);
			if ("executeBatch".equals(name) && desc.endsWith("[I"))
				return new StExecuteBatch(access, desc, base, owner, name);
		}

		return base;
	}
}

package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Oracle wrapper의 {@code <init>}을 instrument — 생성자 종료 시 {@code stmtInit} 을 호출하고,
 * 첫 인자가 inner 타입이면 inner 의 {@code _wsqlparam_} field 를 wrapper field 로 전파.
 */
public class OracleWrapperBridgeMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String METHOD_INIT = "stmtInit";
	private static final String SIGNATURE_INIT = "(Ljava/lang/Object;)V";
	private static final String SQLPARAM_DESC = "Lvalvadex/agent/trace/SqlParameter;";

	private final String owner; // wrapper internal name
	private final String innerType; // inner internal name — CHECKCAST target
	// 첫 인자가 OBJECT/ARRAY 이면 bridge 코드 생성, 그 외에는 stmtInit 만.
	private final boolean emitBridge;

	public OracleWrapperBridgeMV(int access, String desc, MethodVisitor mv, String owner, String innerType) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.innerType = innerType;
		Type[] args = Type.getArgumentTypes(desc);
		// A no-arg constructor has no argument 1, so it is given VOID and no bridge.
		int first = args.length > 0 ? args[0].getSort() : Type.VOID;
		// Primitives cannot pass INSTANCEOF, so bridging is emitted only for reference types in
		// slot 1.
		this.emitBridge = first == Type.OBJECT || first == Type.ARRAY;
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers every return opcode; a constructor only uses RETURN, so
		// the hook runs once on each normal exit but not when an exception is thrown.
		if (IRETURN <= opcode && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD_INIT, SIGNATURE_INIT, false);

			if (emitBridge) {
				Label skip = new Label();

				mv.visitVarInsn(ALOAD, 1);
				mv.visitTypeInsn(INSTANCEOF, innerType);
				// Any argument that is not the inner type, null included, skips the copy and
				// leaves this._wsqlparam_ unchanged.
				mv.visitJumpInsn(IFEQ, skip);

				// this._wsqlparam_ = ((inner) arg1)._wsqlparam_
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 1);
				// CHECKCAST is needed for the verifier even though INSTANCEOF already held.
				mv.visitTypeInsn(CHECKCAST, innerType);
				mv.visitFieldInsn(GETFIELD, innerType, "_wsqlparam_", SQLPARAM_DESC);
				mv.visitFieldInsn(PUTFIELD, owner, "_wsqlparam_", SQLPARAM_DESC);

				mv.visitLabel(skip);
			}
		}

		mv.visitInsn(opcode);
	}
}

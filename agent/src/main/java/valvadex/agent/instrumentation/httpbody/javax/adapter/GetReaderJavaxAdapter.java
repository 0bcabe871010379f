package valvadex.agent.instrumentation.httpbody.javax.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Rewrites each getReader return so the BufferedReader goes through HttpBodyCapture.wrapReader.
 * The original reader is returned on null or any throwable.
 */
public class GetReaderJavaxAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String CAPTURE_CLASS = "valvadex/xtra/http/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapReader";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "java/io/BufferedReader";
    private int originalIdx;
    private int wrappedIdx;

    public GetReaderJavaxAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    public void visitCode() {
        mv.visitCode();
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Saved to a local so both the wrapped path and the fallback path can reach the
            // original value.
            mv.visitVarInsn(ASTORE, originalIdx);
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();
            // Guards the helper call and the cast; a missing helper class or a non-BufferedReader
            // result returns the original reader.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);
            mv.visitLabel(catchBlock);
            // Drops the exception so only the original reader is returned from the fallback.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // Matches the two added locals and the up to three references pushed for the call.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}

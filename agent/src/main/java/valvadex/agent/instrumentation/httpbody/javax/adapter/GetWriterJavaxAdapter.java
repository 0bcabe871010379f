package valvadex.agent.instrumentation.httpbody.javax.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Rewrites each getWriter return so the PrintWriter goes through HttpBodyCapture.wrapWriter. The
 * original writer is kept when the helper returns null or throws.
 */
public class GetWriterJavaxAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String CAPTURE_CLASS = "valvadex/xtra/http/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapWriter";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "java/io/PrintWriter";
    private int originalIdx;
    private int wrappedIdx;

    public GetWriterJavaxAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    public void visitCode() {
        mv.visitCode();
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Keeps the original writer in a local for the fallback after the try range.
            mv.visitVarInsn(ASTORE, originalIdx);
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();
            // A Throwable handler also catches NoClassDefFoundError if the helper was not injected
            // into this loader.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // A result that is not a PrintWriter throws inside the try range and falls back to the
            // original writer.
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);
            mv.visitLabel(catchBlock);
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // Stack grows by up to three references and locals by the two slots added in visitCode.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}

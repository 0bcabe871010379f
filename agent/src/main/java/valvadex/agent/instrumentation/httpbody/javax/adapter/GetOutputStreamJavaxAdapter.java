package valvadex.agent.instrumentation.httpbody.javax.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Same return rewrite as the input stream adapter, with getOutputStream values passed through
 * HttpBodyCapture.wrapOutputStream. A null result or any throwable keeps the original stream.
 */
public class GetOutputStreamJavaxAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String CAPTURE_CLASS = "valvadex/xtra/http/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapOutputStream";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "javax/servlet/ServletOutputStream";
    private int originalIdx;
    private int wrappedIdx;

    public GetOutputStreamJavaxAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    public void visitCode() {
        mv.visitCode();
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // The return value must be saved before the try range starts so the catch handler can
            // still return it.
            mv.visitVarInsn(ASTORE, originalIdx);
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();
            // Throwable includes linkage errors when HttpBodyCapture is not visible from the
            // application loader.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // The cast fails inside the try range, so a wrapper of the wrong type falls back to
            // the original stream.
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
        // Extra stack for this plus two references, and locals for the two slots added in
        // visitCode.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}

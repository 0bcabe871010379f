package valvadex.agent.instrumentation.httpbody.javax.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Rewrites each return of getInputStream to return HttpBodyCapture.wrapInputStream(this, original)
 * instead. If the helper returns null or throws, including when it is not loadable, the original
 * stream is returned.
 */
public class GetInputStreamJavaxAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String CAPTURE_CLASS = "valvadex/xtra/http/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapInputStream";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "javax/servlet/ServletInputStream";
    private int originalIdx;
    private int wrappedIdx;

    public GetInputStreamJavaxAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    public void visitCode() {
        mv.visitCode();
        // Two fresh locals after the method's own locals, so the original and wrapped values never
        // overwrite existing variables.
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Stores the return value first so the fallback path can reload it after the try block
            // has unwound the stack.
            mv.visitVarInsn(ASTORE, originalIdx);
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();
            // Catching Throwable also covers NoClassDefFoundError when the helper class was never
            // injected into this loader.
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
            // Discards the caught exception so the fallback starts with an empty stack and loads
            // the original.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // Room for this, the original and the wrapped value on the stack, plus the two added
        // locals.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}

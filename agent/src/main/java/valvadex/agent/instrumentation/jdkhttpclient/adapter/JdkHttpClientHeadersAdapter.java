/*
 * Rewrites every reference return in a method so that the value about to be returned first passes
 * through ForJdkHttpClient11.injectHeaders, and the method returns whatever that call gives back.
 */
package valvadex.agent.instrumentation.jdkhttpclient.adapter;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.httpc.ForJdkHttpClient11;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * HttpRequestImpl.headers() / ImmutableHttpRequest.headers() 메서드에 삽입.
 * <p>
 * headers() 가 반환하는 HttpHeaders 를 ForJdkHttpClient11.injectHeaders(Object) 에 넘기고
 * 그 결과를 HttpHeaders 로 캐스팅하여 반환합니다.
 * <p>
 * Stack: [... HttpHeaders] → [... Object] → [... HttpHeaders]
 */
public class JdkHttpClientHeadersAdapter extends MethodVisitor implements Opcodes {

    private static final String FOR_CLASS
        = ForJdkHttpClient11.class.getName().replace('.', '/');
    private static final String INJECT_METHOD = "injectHeaders";
    private static final String INJECT_DESC
        = "(Ljava/lang/Object;)Ljava/lang/Object;";

    private static final String HTTP_HEADERS_CLASS = "java/net/http/HttpHeaders";

    /**
     * access and descriptor are accepted but not used, so the adapter acts on every ARETURN
     * whatever the method's signature.
     */
    public JdkHttpClientHeadersAdapter(int access, String descriptor,
                                       MethodVisitor mv) {
        super(IASM.API, mv);
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            injectOnReturn();
        }
        mv.visitInsn(opcode);
    }

    /**
     * 원본 HttpHeaders → ForJdkHttpClient11.injectHeaders(Object) → CHECKCAST HttpHeaders
     */
    private void injectOnReturn() {
        // The static call takes the HttpHeaders already on the stack as its argument and pushes
        // its Object result. CHECKCAST restores the declared return type so the ARETURN verifies,
        // and a result that is not HttpHeaders would raise ClassCastException at the return.
        mv.visitMethodInsn(INVOKESTATIC, FOR_CLASS, INJECT_METHOD, INJECT_DESC, false);
        mv.visitTypeInsn(CHECKCAST, HTTP_HEADERS_CLASS);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        mv.visitMaxs(maxStack + 1, maxLocals);
    }
}

/*
 * Wraps the writer of each method named headers with the descriptor ()Ljava/net/http/HttpHeaders;
 * in a JdkHttpClientHeadersAdapter, so its return value goes through the header-injection call.
 * All other methods pass through unchanged.
 */
package valvadex.agent.instrumentation.jdkhttpclient.visitor;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.jdkhttpclient.adapter.JdkHttpClientHeadersAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * HttpRequestImpl / ImmutableHttpRequest 의 headers() 메서드를 후킹하는 ClassVisitor
 */
public class JdkHttpRequestImplCV extends ClassVisitor implements Opcodes {

    private static final String HEADERS_NAME = "headers";
    private static final String HEADERS_DESC = "()Ljava/net/http/HttpHeaders;";

    private final String className;

    public JdkHttpRequestImplCV(ClassVisitor cv, String className) {
        super(IASM.API, cv);
        this.className = className;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String descriptor, String signature,
                                     String[] exceptions) {
        // The downstream writer is obtained first so that the adapter can wrap it and forward the
        // rewritten instructions to it.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

        // headers() : HttpHeaders — 반환값을 ForJdkHttpClient11.injectHeaders 로 전달
        if (HEADERS_NAME.equals(name) && HEADERS_DESC.equals(descriptor)) {
            // Logged for each hooked method, whatever the debug flag says.
            Logger.println("JdkHttpClient11",
                    "hooking headers() in " + className);
            return new JdkHttpClientHeadersAdapter(access, descriptor, mv);
        }

        return mv;
    }
}

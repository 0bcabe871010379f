package valvadex.agent.instrumentation.httpbody.javax.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetInputStreamJavaxAdapter;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetReaderJavaxAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Sends getInputStream and getReader of a javax servlet request class through the body-capture
 * adapters.
 */
public class HttpBodyJavaxRequestCV extends ClassVisitor {
	public HttpBodyJavaxRequestCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("getInputStream".equals(name) && "()Ljavax/servlet/ServletInputStream;".equals(desc))
			return new GetInputStreamJavaxAdapter(access, desc, mv);
		if ("getReader".equals(name) && "()Ljava/io/BufferedReader;".equals(desc))
			return new GetReaderJavaxAdapter(access, desc, mv);
		return mv;
	}
}

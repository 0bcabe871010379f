package valvadex.agent.instrumentation.httpbody.javax.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetOutputStreamJavaxAdapter;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetWriterJavaxAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Sends getOutputStream and getWriter of a javax servlet response class through the body-capture
 * adapters.
 */
public class HttpBodyJavaxResponseCV extends ClassVisitor {
	public HttpBodyJavaxResponseCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("getOutputStream".equals(name) && "()Ljavax/servlet/ServletOutputStream;".equals(desc))
			return new GetOutputStreamJavaxAdapter(access, desc, mv);
		if ("getWriter".equals(name) && "()Ljava/io/PrintWriter;".equals(desc))
			return new GetWriterJavaxAdapter(access, desc, mv);
		return mv;
	}
}

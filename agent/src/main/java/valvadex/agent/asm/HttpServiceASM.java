package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;
import valvadex.util.StringUtil;

/**
 * The HTTP transaction hook: service(HttpServletRequest, HttpServletResponse) of
 * javax.servlet.http.HttpServlet (hook_http_default_enabled) and of the classes named in
 * hook_httpservlet_classes calls TraceMain at its start and at every exit.
 */
public class HttpServiceASM extends IASM {
	static final String HTTP_SERVLET = "javax/servlet/http/HttpServlet";
	static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	static final String TRACE_MAIN = "valvadex/agent/trace/TraceMain";

	public void reserved(ReservedSet set) {
		if (ConfHook.hook_http_default_enabled)
			set.addClass(HTTP_SERVLET);
		for (String c : StringUtil.tokenizer(ConfHook.hook_httpservlet_classes, ","))
			set.addClass(c.replace('.', '/'));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook._enable_asm_http || !ConfHook.hook_http_enabled)
			return cv;
		Logger.println("BCI", "http-service " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if ("service".equals(name) && SERVICE_DESC.equals(desc) && (access & Opcodes.ACC_ABSTRACT) == 0)
					return new ServiceMV(mv, access, name, desc);
				return mv;
			}
		};
	}

	static class ServiceMV extends AdviceAdapter {
		private final Label start = new Label();
		private int stat;

		ServiceMV(MethodVisitor mv, int access, String name, String desc) {
			super(API, mv, access, name, desc);
		}

		protected void onMethodEnter() {
			stat = newLocal(Type.getType(Object.class));
			loadArg(0);
			loadArg(1);
			visitMethodInsn(INVOKESTATIC, TRACE_MAIN, "startHttpService", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			storeLocal(stat);
			visitLabel(start);
		}

		protected void onMethodExit(int opcode) {
			if (opcode == ATHROW)
				return;
			loadLocal(stat);
			visitInsn(ACONST_NULL);
			visitMethodInsn(INVOKESTATIC, TRACE_MAIN, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}

		/**
		 * A handler over the whole body ends the transaction with what was thrown, then throws it on.
		 */
		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
			visitLabel(handler);
			dup();
			loadLocal(stat);
			swap();
			visitMethodInsn(INVOKESTATIC, TRACE_MAIN, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			throwException();
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}

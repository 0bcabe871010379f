package valvadex.agent.instrumentation.jdkhttpclient.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.jdkhttpclient.adapter.JdkHttpClientSendAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * HttpClientImpl: send(HttpRequest, BodyHandler) goes through JdkHttpClientSendAdapter, and the
 * private sendAsync that every call ends in, send's too, through TraceJdkHttpClient.
 */
public class JdkHttpClientImplCV extends ClassVisitor {
	static final String SEND_DESC = "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;";
	static final String ASYNC_DESC = "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;"
			+ "Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;";
	static final String TRACE = "valvadex/agent/trace/httpc/TraceJdkHttpClient";

	private final String className;

	public JdkHttpClientImplCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("send".equals(name) && SEND_DESC.equals(desc))
			return new JdkHttpClientSendAdapter(access, desc, mv, className, name, desc);
		if ("sendAsync".equals(name) && ASYNC_DESC.equals(desc))
			return new SendAsyncMV(mv, access, name, desc);
		return mv;
	}

	/**
	 * startSendAsync(this, request) at the start; the future returned goes through endSendAsync.
	 */
	static class SendAsyncMV extends AdviceAdapter {
		private int stat;

		SendAsyncMV(MethodVisitor mv, int access, String name, String desc) {
			super(IASM.API, mv, access, name, desc);
		}

		protected void onMethodEnter() {
			stat = newLocal(Type.getType(Object.class));
			loadThis();
			loadArg(0);
			visitMethodInsn(INVOKESTATIC, TRACE, "startSendAsync", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			storeLocal(stat);
		}

		protected void onMethodExit(int opcode) {
			if (opcode != ARETURN)
				return;
			loadLocal(stat);
			swap();
			loadThis();
			visitMethodInsn(INVOKESTATIC, TRACE, "endSendAsync", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			checkCast(Type.getObjectType("java/util/concurrent/CompletableFuture"));
		}
	}
}

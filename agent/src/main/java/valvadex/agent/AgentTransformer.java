package valvadex.agent;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCConnectionASM;
import valvadex.agent.asm.JDBCOracleWrapperASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.clickhouse.ClickHouseInstrumentation;
import valvadex.agent.instrumentation.httpbody.javax.HttpBodyJavaxInstrumentation;
import valvadex.agent.instrumentation.jdkhttpclient.JdkHttpClientInstrumentation;
import valvadex.agent.instrumentation.virtualthread.VirtualThreadInstrumentation;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;

/**
 * Rewrites the classes that an instrumentation reserved. A class no instrumentation takes, or one
 * whose rewrite fails, is left as it was.
 */
public class AgentTransformer implements ClassFileTransformer {
	private static AgentTransformer instance;

	public static synchronized AgentTransformer getInstance() {
		if (instance == null)
			instance = new AgentTransformer();
		return instance;
	}

	/**
	 * The class loader of the class being rewritten, for instrumentations that need it.
	 */
	public static final ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

	private final List<IASM> asms = new ArrayList<IASM>();
	private final List<ReservedSet> reserved = new ArrayList<ReservedSet>();

	private AgentTransformer() {
		add(new HttpServiceASM());
		add(new JDBCOracleWrapperASM());
		add(new JDBCPreparedStatementASM());
		add(new JDBCConnectionASM());
		// Rewritten classes of JDK modules (java.net.http, java.base) call the agent on the boot class
		// path: the JVM makes a transformed class's module read the boot loader's unnamed module.
		if (ConfInstrumentation.instrumentation_jdkhttpclient_enabled)
			add(new JdkHttpClientInstrumentation());
		if (ConfInstrumentation.instrumentation_virtualthread_enabled)
			add(new VirtualThreadInstrumentation());
		if (ConfInstrumentation.instrumentation_http_body_enabled)
			add(new HttpBodyJavaxInstrumentation());
		if (ConfInstrumentation.instrumentation_clickhouse_enabled)
			add(new ClickHouseInstrumentation());
	}

	private void add(IASM asm) {
		ReservedSet set = new ReservedSet();
		asm.reserved(set);
		asms.add(asm);
		reserved.add(set);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain domain, byte[] body) {
		if (className == null || ConfHook.hook_ignore_classes.hasKey(className))
			return null;
		try {
			ClassReader cr = new ClassReader(body);
			ClassDesc cd = new ClassDesc(className, cr.getSuperName(), cr.getInterfaces(), cr.getAccess());
			ClassWriter cw = null;
			ClassVisitor cv = null;
			for (int i = 0; i < asms.size(); i++) {
				if (!reserved.get(i).isReserved(cd))
					continue;
				if (cw == null)
					cv = cw = new LoaderClassWriter(cr, loader);
				hookingCtx.set(loader);
				cv = asms.get(i).transform(cv, className, cd);
			}
			if (cv == cw)
				return null;
			cr.accept(cv, ClassReader.SKIP_FRAMES);
			byte[] out = cw.toByteArray();
			if (ConfHook.hook_dump_enabled)
				FileUtil.save(new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class"), out);
			return out;
		} catch (Throwable t) {
			Logger.println("AgentTransformer", 10000, "can't rewrite " + className, t);
			return null;
		} finally {
			hookingCtx.remove();
		}
	}

	/**
	 * Computes frames with the class hierarchy read from the rewritten class's own loader, since the
	 * agent's loader does not see the program's classes.
	 */
	static class LoaderClassWriter extends ClassWriter {
		private final ClassLoader loader;

		LoaderClassWriter(ClassReader cr, ClassLoader loader) {
			super(cr, ClassWriter.COMPUTE_FRAMES);
			this.loader = loader;
		}

		protected String getCommonSuperClass(String type1, String type2) {
			List<String> supers1 = supers(type1);
			for (String t = type2; t != null; t = superOf(t)) {
				if (supers1.contains(t))
					return t;
			}
			return "java/lang/Object";
		}

		private List<String> supers(String type) {
			List<String> list = new ArrayList<String>();
			for (String t = type; t != null; t = superOf(t))
				list.add(t);
			return list;
		}

		/**
		 * An interface's super is taken as Object, as the JVM's verifier does.
		 */
		private String superOf(String type) {
			if ("java/lang/Object".equals(type))
				return null;
			String res = type + ".class";
			try (InputStream in = loader != null ? loader.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res)) {
				if (in == null)
					return "java/lang/Object";
				ClassReader cr = new ClassReader(in);
				return (cr.getAccess() & valvadex.org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0 ? "java/lang/Object" : cr.getSuperName();
			} catch (Exception e) {
				return "java/lang/Object";
			}
		}
	}
}

package valvadex.agent.instrumentation.httpbody.javax;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.instrumentation.httpbody.javax.visitor.HttpBodyJavaxRequestCV;
import valvadex.agent.instrumentation.httpbody.javax.visitor.HttpBodyJavaxResponseCV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.FileUtil;
import valvadex.util.LinkedSet;

/**
 * Picks classes that directly implement the javax servlet request or response interface and
 * injects body-capture helper classes into their loader before their accessor methods are
 * rewritten.
 */
public class HttpBodyJavaxInstrumentation extends IASM {

    private static final String JAVAX_HTTP_SERVLET_REQUEST = "javax/servlet/http/HttpServletRequest";
    private static final String JAVAX_HTTP_SERVLET_RESPONSE = "javax/servlet/http/HttpServletResponse";
    private static final String JAVAX_HTTP_SERVLET_REQUEST_WRAPPER = "javax/servlet/http/HttpServletRequestWrapper";
    private static final String JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER = "javax/servlet/http/HttpServletResponseWrapper";

    private static final String[] HELPER_CLASSES = {
        "valvadex/xtra/http/body/HttpBodyCapture",
        "valvadex/xtra/http/body/ServletInputStreamWrapper",
        "valvadex/xtra/http/body/ServletOutputStreamWrapper",
        "valvadex/xtra/http/body/BufferedReaderWrapper",
        "valvadex/xtra/http/body/PrintWriterWrapper"
    };

    /**
     * Lazily filled by getHelperBytes; keys are dotted class names, values are class file bytes.
     * Once set it is never reloaded, even if it stayed empty.
     */
    private static Map helperBytes;
    /**
     * Identity hashes of loaders that already received the helpers, capped at 50 entries, so a
     * loader evicted from the set may get the helpers injected again.
     */
    private static LinkedSet injectedLoaders = new LinkedSet().setMax(50);

    @Override
    public void reserved(ReservedSet classSet) {
        classSet.addInterface(JAVAX_HTTP_SERVLET_REQUEST);
        classSet.addInterface(JAVAX_HTTP_SERVLET_RESPONSE);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (!ConfTrace.trace_http_body_enabled)
            return cv;

        // Only directly declared interfaces are checked below, so a class that inherits
        // HttpServletRequest from a superclass is not matched.
        if (classDesc.interfaces == null)
            return cv;

        // Skip wrapper classes
        if (JAVAX_HTTP_SERVLET_REQUEST_WRAPPER.equals(className)
                || JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER.equals(className))
            return cv;
        // Subclasses of the servlet wrappers are skipped too, since they delegate to a wrapped
        // object that is instrumented on its own.
        if (JAVAX_HTTP_SERVLET_REQUEST_WRAPPER.equals(classDesc.superName)
                || JAVAX_HTTP_SERVLET_RESPONSE_WRAPPER.equals(classDesc.superName))
            return cv;

        boolean isRequest = false;
        boolean isResponse = false;
        for (int i = 0; i < classDesc.interfaces.length; i++) {
            if (JAVAX_HTTP_SERVLET_REQUEST.equals(classDesc.interfaces[i]))
                isRequest = true;
            if (JAVAX_HTTP_SERVLET_RESPONSE.equals(classDesc.interfaces[i]))
                isResponse = true;
        }

        // Helpers are injected only for matching classes, before the visitor is returned, so the
        // rewritten bytecode can resolve HttpBodyCapture in the same loader.
        if (!isRequest && !isResponse)
            return cv;

        // Inject helper classes into the application's classloader
        injectHelpers(classDesc);

        // A class implementing both interfaces gets only the request visitor.
        if (isRequest) {
            Logger.println("BCI", "http-body javax request " + className);
            return new HttpBodyJavaxRequestCV(cv, className);
        }
        if (isResponse) {
            Logger.println("BCI", "http-body javax response " + className);
            return new HttpBodyJavaxResponseCV(cv, className);
        }

        return cv;
    }

    /**
     * Synchronized so two concurrent transforms for the same loader do not both inject. A loader
     * is recorded only after injection succeeds, so a failure is retried on the next matching
     * class.
     */
    private synchronized void injectHelpers(ClassDesc classDesc) {
        ClassLoader loader = AgentTransformer.hookingCtx.get();
        if (loader == null)
            return;

        int loaderHash = System.identityHashCode(loader);
        if (injectedLoaders.contains(loaderHash))
            return;

        //javax 만 존재, jakarta skip
        try {
            // The helpers need javax.servlet.ReadListener, so loaders without it, such as pre-3.1
            // javax servlet or jakarta-only loaders, get no helpers and are not recorded.
            loader.loadClass("javax.servlet.ReadListener");
        } catch (Throwable t) {
            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "skip helper injection \u2014 ReadListener not found");
            return;
        }

        Map bytes = getHelperBytes();
        // Empty bytes mean the helper jar was missing or unreadable; the transform still proceeds,
        // and the injected calls then fall into the adapters' catch path.
        if (bytes == null || bytes.isEmpty())
            return;

        try {
            AddNewClass.addToClassLoader(loader, bytes);
            injectedLoaders.put(loaderHash);
            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "injected " + bytes.size() + " helpers into " + loader.getClass().getName());
        } catch (Throwable t) {
            Logger.println("HttpBody", "helper injection failed " + t);
        }
    }

    /**
     * Reads the helper classes once from the bundled valvadex.tracer.http.jar. On any failure it
     * keeps whatever was collected up to that point instead of retrying.
     */
    private static synchronized Map getHelperBytes() {
        if (helperBytes != null)
            return helperBytes;

        try {
            // Assigned before reading so a missing jar or failed read caches an empty or partial
            // map and is not retried.
            helperBytes = new HashMap();
            InputStream is = JavaAgent.class.getResourceAsStream("/valvadex.tracer.http.jar");
            if (is == null) {
                Logger.println("HttpBody", "valvadex.tracer.http.jar not found in agent");
                return helperBytes;
            }

            byte[] jarBytes = FileUtil.readAll(is);
            is.close();

            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jarBytes));
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (!name.endsWith(".class"))
                    continue;
                // Drops the 6-character ".class" suffix, e.g.
                // "valvadex/xtra/http/body/HttpBodyCapture.class" becomes
                // "valvadex/xtra/http/body/HttpBodyCapture".
                String className = name.substring(0, name.length() - 6);
                for (int i = 0; i < HELPER_CLASSES.length; i++) {
                    if (className.equals(HELPER_CLASSES[i])) {
                        // Reads only the current entry; JarInputStream signals end of entry at the
                        // next entry boundary.
                        byte[] classBytes = FileUtil.readAll(jis);
                        helperBytes.put(className.replace('/', '.'), classBytes);
                        break;
                    }
                }
            }
            jis.close();

            if (ConfTrace.debug_http_body_enabled)
                Logger.println("HttpBody", "loaded " + helperBytes.size() + " helper bytes from valvadex.tracer.http.jar");
        } catch (Throwable t) {
            Logger.println("HttpBody", "failed to load helper bytes " + t);
        }
        return helperBytes;
    }
}

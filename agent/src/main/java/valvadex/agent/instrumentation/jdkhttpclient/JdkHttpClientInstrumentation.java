/*
 * Picks out the JDK HTTP client implementation classes for bytecode rewriting and hands each one
 * to the matching class visitor. A static initializer fills TARGET_CLASSES once, and only when
 * SystemUtil.getMajorVersion() reports 55 or more. reserved() passes that set to the ReservedSet.
 * transform() checks the set again, so any class outside it keeps its original visitor.
 * HttpClientImpl goes to JdkHttpClientImplCV, and the two request classes go to
 * JdkHttpRequestImplCV.
 */
package valvadex.agent.instrumentation.jdkhttpclient;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.jdkhttpclient.visitor.JdkHttpClientImplCV;
import valvadex.agent.instrumentation.jdkhttpclient.visitor.JdkHttpRequestImplCV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.SystemUtil;

/**
 * JDK 11+ Built-in HttpClient Instrumentation
 *
 * 대상 클래스 (클래스 파일 major version 55 이상일 때만 등록):
 * - jdk/internal/net/http/HttpClientImpl
 * - jdk/internal/net/http/HttpRequestImpl
 * - jdk/internal/net/http/ImmutableHttpRequest
 *
 * 동작:
 * - HttpClientImpl -> JdkHttpClientImplCV
 * - HttpRequestImpl / ImmutableHttpRequest 의 headers() -> JdkHttpRequestImplCV
 */
public class JdkHttpClientInstrumentation extends IASM {

    static final String HTTP_CLIENT_IMPL = "jdk/internal/net/http/HttpClientImpl";
    static final String HTTP_REQUEST_IMPL = "jdk/internal/net/http/HttpRequestImpl";
    static final String IMMUTABLE_HTTP_REQUEST = "jdk/internal/net/http/ImmutableHttpRequest";

    /**
     * Filled only in the static block below; when the version check fails the set stays empty, so
     * reserved() registers nothing and transform() returns every visitor unchanged.
     */
    private static final HashSet<String> TARGET_CLASSES = new HashSet<>();

    static {
        if (SystemUtil.getMajorVersion() >= 55) {
            TARGET_CLASSES.add(HTTP_CLIENT_IMPL);
            TARGET_CLASSES.add(HTTP_REQUEST_IMPL);
            TARGET_CLASSES.add(IMMUTABLE_HTTP_REQUEST);
            Logger.println("JdkHttpClient11", "JDK 11+ detected, targets registered: "
                    + HTTP_CLIENT_IMPL + ", " + HTTP_REQUEST_IMPL + ", " + IMMUTABLE_HTTP_REQUEST);
        } else {
            Logger.println("JdkHttpClient11", "JDK < 11 detected, skipping registration");
        }
    }

    @Override
    public void reserved(ReservedSet classSet) {
        classSet.addClass(TARGET_CLASSES);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (!TARGET_CLASSES.contains(className)) {
            return cv;
        }

        if (ConfInstrumentation.debug_instrumentation_jdkhttpclient_enabled) {
            Logger.println("JdkHttpClient11", "transforming: " + className);
        }

        // Each name in TARGET_CLASSES matches one of these branches, so the final else is reached
        // only if a name is added to the set without a branch here.
        if (HTTP_CLIENT_IMPL.equals(className)) {
            return new JdkHttpClientImplCV(cv, className);
        } else if (HTTP_REQUEST_IMPL.equals(className)
                || IMMUTABLE_HTTP_REQUEST.equals(className)) {
            return new JdkHttpRequestImplCV(cv, className);
        } else {
            return cv;
        }
    }
}

/*
 * Holds the agent's instrumentation switches as public static fields that hooks read directly, and
 * refreshes them from a Configure through apply. Each field starts with a built-in default, and
 * apply overwrites it with the configured value or that same default, so a key removed from the
 * configuration falls back rather than keeping its old value. Two switches are also gated on the
 * running JVM's major version, so they stay false on older runtimes whatever the configuration
 * says. The default executor task prefixes are joined into one comma-separated string at class
 * initialization and serve as both the starting value and apply's fallback.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.SystemUtil;

/**
 * Instrumentation Hook 설정 (rmi, executor, virtualthread,
 * clickhouse, http_body, jdkhttpclient).
 */
public class ConfInstrumentation {

    public static boolean instrumentation_rmi_enabled = false; // rmi 활성화
    public static boolean instrumentation_rmi_capture_param_enabled = false; // rmi origin method param 활성화
    public static boolean debug_instrumentation_rmi_enabled = false;

    public static boolean instrumentation_executor_enabled = false; // Executor 활성화 (기본 비활성화)
    public static boolean instrumentation_executor_threadpool_enabled = true; // ThreadPoolExecutor 패키지 활성화
    public static boolean instrumentation_executor_scheduled_enabled = true; // ScheduledThreadPoolExecutor 패키지 활성화
    public static boolean instrumentation_executor_forkjoin_enabled = true; // ForkJoinPool 패키지 활성화
    public static boolean debug_instrumentation_executor_enabled = false;
    // 자동 계측 제외할 클래스, 쉼표 구분자
    public static String instrumentation_executor_exclude_classes = "";
    // 제외할 TaskClass 프리픽스 리스트 (쉼표 구분자)
    public static String instrumentation_executor_exclude_task_prefixes;

    public static boolean instrumentation_virtualthread_enabled = false; // Virtual Thread 생성 추적 활성화 (기본 비활성화)
    public static boolean debug_instrumentation_virtualthread_enabled = false;

    public static boolean instrumentation_clickhouse_enabled = true; // clickhouse 활성화 (기본 활성화)
    public static boolean instrumentation_http_body_enabled = false; // http body 액세스 활성화 (기본 비활성화)

    public static boolean instrumentation_jdkhttpclient_enabled = true; // JDK HttpClient 자동 계측 (기본 활성화)
    public static boolean debug_instrumentation_jdkhttpclient_enabled = false;

    /**
     * Reads every key with the same default the field was declared with; the executor sub-switches
     * are stored as read and are not combined with instrumentation_executor_enabled here.
     */
    public static void apply(Configure conf) {
        instrumentation_rmi_enabled = conf.getBoolean("instrumentation_rmi_enabled", false);
        instrumentation_rmi_capture_param_enabled = conf.getBoolean("instrumentation_rmi_capture_param_enabled", false);
        debug_instrumentation_rmi_enabled = conf.getBoolean("debug_instrumentation_rmi_enabled", false);

        instrumentation_executor_enabled = conf.getBoolean("instrumentation_executor_enabled", false);
        instrumentation_executor_threadpool_enabled = conf.getBoolean("instrumentation_executor_threadpool_enabled", true);
        instrumentation_executor_scheduled_enabled = conf.getBoolean("instrumentation_executor_scheduled_enabled", true);
        instrumentation_executor_forkjoin_enabled = conf.getBoolean("instrumentation_executor_forkjoin_enabled", true);
        debug_instrumentation_executor_enabled = conf.getBoolean("debug_instrumentation_executor_enabled", false);
        instrumentation_executor_exclude_classes = conf.getValue("instrumentation_executor_exclude_classes", "");
        // Falls back to the joined default list, so leaving the key unset keeps every built-in
        // prefix, while setting it replaces the whole list rather than adding to it.
        instrumentation_executor_exclude_task_prefixes = conf.getValue("instrumentation_executor_exclude_task_prefixes"
                , DEFAULT_EXCLUDE_TASK_PREFIXES_STR);
        // JDK 21+ 에서만 Virtual Thread 추적 가능, 기본 비활성화
        instrumentation_virtualthread_enabled = conf.getBoolean("instrumentation_virtualthread_enabled", false) && SystemUtil.getMajorVersion() >= 65;
        debug_instrumentation_virtualthread_enabled = conf.getBoolean("debug_instrumentation_virtualthread_enabled", false);

        instrumentation_http_body_enabled = conf.getBoolean("instrumentation_http_body_enabled", false);

        instrumentation_clickhouse_enabled = conf.getBoolean("instrumentation_clickhouse_enabled", true);

        // JDK HttpClient는 JDK 11+ 필요, 기본 활성화
        instrumentation_jdkhttpclient_enabled = conf.getBoolean("instrumentation_jdkhttpclient_enabled", true) && SystemUtil.getMajorVersion() >= 55;
        debug_instrumentation_jdkhttpclient_enabled = conf.getBoolean("debug_instrumentation_jdkhttpclient_enabled", false);
    }

    // Joined into a comma-separated string once at class init
    private static final String[] DEFAULT_EXCLUDE_TASK_PREFIXES = {
        "java.util.concurrent.ForkJoinTask",
        "java.util.TimerTask",
        "java.lang.VirtualThread",
        "sun.rmi.",
        "io.netty.",
        "io.grpc.netty.shaded.io.netty.",
        "org.apache.tomcat.",
        "org.eclipse.jetty.",
        "io.undertow.",
        "org.apache.kafka.",
        "okhttp3.",
        "com.squareup.okhttp.",
        "io.prestosql.jdbc.$internal.okhttp3.",
        "io.trino.jdbc.$internal.okhttp3.",
        "reactor.core.",
        "reactor.netty.",
        "io.reactivex.",
        "akka.",
        "org.apache.pekko.",
        "org.springframework.amqp.rabbit.listener.",
        "org.springframework.util.ConcurrentLruCache$",
        "org.springframework.scheduling.",
        "com.mysql.",
        "io.nats.",
        "org.hornetq.",
        "org.quartz.",
        "ratpack.exec.internal.",
        "zio.internal.",
        "org.graalvm."
    };

    /**
     * Not a compile-time constant: it is assigned in the static block, which runs after the array
     * initializer above because static initializers run in textual order.
     */
    static final String DEFAULT_EXCLUDE_TASK_PREFIXES_STR;
    static {
        StringBuilder sb = new StringBuilder();
        // Puts a comma before every element except the first, so there is no leading or trailing
        // separator; with only the first two prefixes the result would be
        // "java.util.concurrent.ForkJoinTask,java.util.TimerTask".
        for (int i = 0; i < DEFAULT_EXCLUDE_TASK_PREFIXES.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(DEFAULT_EXCLUDE_TASK_PREFIXES[i]);
        }
        DEFAULT_EXCLUDE_TASK_PREFIXES_STR = sb.toString();
        // Gives the field its starting value here because its declaration has no initializer;
        // without this line it would stay null until apply runs.
        instrumentation_executor_exclude_task_prefixes = DEFAULT_EXCLUDE_TASK_PREFIXES_STR;
    }

}

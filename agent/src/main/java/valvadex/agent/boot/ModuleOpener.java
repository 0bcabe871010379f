package valvadex.agent.boot;

import java.lang.instrument.Instrumentation;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.boot.module9.ModuleOpener9;
import valvadex.util.SystemUtil;

/**
 * Opens the java.lang package to the agent on JDK 9 and later.
 *
 * Delegates the actual work to ModuleOpener9.
 */
public class ModuleOpener {

    private static boolean opened = false;

    /**
     * Opens java.lang package to ValvaDex Agent if the JVM is JDK 9 or higher.
     *
     * No-op on JDK 8. Skipped (and retried on a later call) while
     * instrumentation is null. Failures are logged, not thrown.
     */
    public static synchronized void open() {
        // Only a successful attempt, a failed attempt or a pre-JDK 9 JVM set opened. A null
        // instrumentation leaves it unset so that a later call can retry.
        if (opened) {
            return;
        }
        if (SystemUtil.IS_JAVA_OVER9() == false) {
            Logger.println("ModuleOpen",
                "skipped: pre-JDK9 java.specification.version=" + SystemUtil.JAVA_SPEC_VERSION);
            opened = true;
            return;
        }
        Instrumentation inst = JavaAgent.instrumentation;
        if (inst == null) {
            Logger.println("ModuleOpen", "skipped: instrumentation null");
            return;
        }
        // The flag is set before the attempt, so a failure is not retried. The one-hour log
        // interval limits how often the failure is repeated in the log.
        opened = true;
        try {
            ModuleOpener9.openJavaLangToAgent(inst);
            Logger.println("ModuleOpen", "opened: java.base/java.lang -> agent module");
        } catch (Throwable t) {
            Logger.println("ModuleOpen", 3600000,
                "failed: --add-opens java.base/java.lang=ALL-UNNAMED required: " + t);
        }
    }
}

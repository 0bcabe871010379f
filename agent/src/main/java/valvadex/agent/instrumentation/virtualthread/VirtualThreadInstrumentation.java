/*
 * Registers java.lang.VirtualThread for rewriting and hands it to VirtualThreadClassVisitor,
 * leaving every other class with its original visitor.
 */
package valvadex.agent.instrumentation.virtualthread;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Java 21+ Virtual Thread 컨텍스트 전파 Instrumentation.
 *
 * java.lang.VirtualThread 를 VirtualThreadClassVisitor 로 변환하여
 * 생성/mount/unmount/종료 시점에 VirtualThreadAdvice 콜백을 삽입.
 */
public class VirtualThreadInstrumentation extends IASM implements Opcodes {

    private static final String CATEGORY = "VThread";

    /**
     * Filled without a version check, unlike the HTTP client targets.
     */
    private static final HashSet<String> TARGET_CLASSES = new HashSet<>();
    static {
        TARGET_CLASSES.add("java/lang/VirtualThread");
    }

    @Override
    public void reserved(ReservedSet classSet) {
        classSet.addClass(TARGET_CLASSES);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (!"java/lang/VirtualThread".equals(className)) {
            return cv;
        }

        // Logged each time the class is transformed, whatever the debug flag says.
        Logger.println(CATEGORY, "transforming: " + className);

        return new VirtualThreadClassVisitor(cv);
    }
}

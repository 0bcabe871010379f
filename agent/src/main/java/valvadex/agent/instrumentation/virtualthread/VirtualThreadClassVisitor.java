/*
 * Rewrites java.lang.VirtualThread so that its constructors, its mount and unmount points and its
 * completion call static methods of VirtualThreadAdvice. The JVM version, read once from the
 * java.version property, decides which method names are matched: mount, unmount and afterDone from
 * 22 on, and otherwise switchToVirtualThread, switchToCarrierThread and afterTerminate. Each match
 * gets a small MethodVisitor that inserts one INVOKESTATIC, passing this where the advice takes
 * the thread.
 */
package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * java.lang.VirtualThread 클래스의 메서드에 콜백 삽입.
 *
 * Java 22+: <init>, mount, unmount, afterDone
 * 그 이전:  <init>, switchToVirtualThread, switchToCarrierThread, afterTerminate
 *
 * 삽입 위치:
 * - <init>: 첫 INVOKESPECIAL <init> 호출 직후 → captureContext(this)
 * - mount(): RETURN 전 → onSwitchToVirtual
 * - unmount(): 메서드 진입 → onSwitchToCarrier
 * - switchToVirtualThread(): RETURN 전 → onSwitchToVirtual
 * - switchToCarrierThread(): 메서드 진입 → onSwitchToCarrier
 * - afterDone() / afterTerminate(): 메서드 진입 → afterDone(this)
 */
class VirtualThreadClassVisitor extends ClassVisitor implements Opcodes {

    private static final String ADVICE_CLASS =
            "valvadex/agent/instrumentation/virtualthread/VirtualThreadAdvice";

    private static final boolean USE_MOUNT_UNMOUNT = javaMajorVersion() >= 22;

    /**
     * Takes the part before the first dot, or the digits after a leading "1.": "1.8.0_392" gives
     * 8, "21.0.2" gives 21 and "22" gives 22. A value such as "21-ea" has no dot and fails to
     * parse, so it yields 0 and selects the pre-22 method names.
     */
    private static int javaMajorVersion() {
        String ver = System.getProperty("java.version", "0");
        try {
            if (ver.startsWith("1.")) {
                return Integer.parseInt(ver.substring(2, ver.indexOf('.', 2)));
            }
            int dot = ver.indexOf('.');
            return Integer.parseInt(dot < 0 ? ver : ver.substring(0, dot));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public VirtualThreadClassVisitor(ClassVisitor cv) {
        super(IASM.API, cv);
        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(VirtualThreadAdvice.CATEGORY, "VirtualThreadClassVisitor: USE_MOUNT_UNMOUNT="
                    + USE_MOUNT_UNMOUNT + " java.version=" + System.getProperty("java.version"));
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
        // A null writer means the method is dropped downstream, so there is nothing to wrap.
        if (mv == null) return null;

        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(VirtualThreadAdvice.CATEGORY, "visitMethod: " + methodName + " " + desc);
        }

        // Every constructor is matched, whatever its descriptor.
        if ("<init>".equals(methodName)) {
            return new InitAdapter(mv);
        }

        if (USE_MOUNT_UNMOUNT) {
            if ("mount".equals(methodName) && "()V".equals(desc)) {
                return new MountAdapter(mv);
            }
            if ("unmount".equals(methodName) && "()V".equals(desc)) {
                return new UnmountAdapter(mv);
            }
            if ("afterDone".equals(methodName) && "()V".equals(desc)) {
                return new AfterDoneAdapter(mv);
            }
        } else {
            // Java 21: switchToVirtualThread / switchToCarrierThread
            if ("switchToVirtualThread".equals(methodName)
                    && "(Ljava/lang/VirtualThread;)V".equals(desc)) {
                // Matched by exact descriptor, so only the switchToVirtualThread that takes a
                // VirtualThread argument is hooked.
                return new MountAdapter(mv);
            }
            if ("switchToCarrierThread".equals(methodName)
                    && "()V".equals(desc)) {
                return new UnmountAdapter(mv);
            }
            if ("afterTerminate".equals(methodName) && "()V".equals(desc)) {
                return new AfterDoneAdapter(mv);
            }
        }

        return mv;
    }

    /**
     * <init> 의 첫 INVOKESPECIAL <init> 호출 직후 captureContext(this) 삽입.
     */
    private static class InitAdapter extends MethodVisitor {
        /**
         * Makes sure captureContext is inserted after only one constructor call in each
         * constructor.
         */
        private boolean superCtorSeen = false;

        InitAdapter(MethodVisitor mv) { super(IASM.API, mv); }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc, boolean itf) {
            // The original call is emitted first because, until the superclass or delegated
            // constructor returns, this is uninitialized and cannot be passed to captureContext
            // without failing verification.
            mv.visitMethodInsn(opcode, owner, name, desc, itf);

            // 첫 INVOKESPECIAL <init> 호출 감지
            if (!superCtorSeen && opcode == INVOKESPECIAL && "<init>".equals(name)) {
                superCtorSeen = true;

                // ALOAD 0; INVOKESTATIC captureContext(Thread)
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
                        "captureContext", "(Ljava/lang/Thread;)V", false);
            }
        }
    }

    /**
     * Java 22+ mount(), Java 21 switchToVirtualThread(): 메서드 끝 (RETURN 전)에 onSwitchToVirtual() 삽입.
     */
    private static class MountAdapter extends MethodVisitor {
        MountAdapter(MethodVisitor mv) { super(IASM.API, mv); }

        @Override
        public void visitInsn(int opcode) {
            // Every plain RETURN gets the callback, so a method with several exits calls it at
            // each one; an exception leaving the method skips it.
            if (opcode == RETURN) {
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
                        "onSwitchToVirtual", "()V", false);
            }
            mv.visitInsn(opcode);
        }
    }

    /**
     * Java 22+ unmount(), Java 21 switchToCarrierThread(): 메서드 진입 시 onSwitchToCarrier() 삽입.
     */
    private static class UnmountAdapter extends MethodVisitor {
        UnmountAdapter(MethodVisitor mv) { super(IASM.API, mv); }

        @Override
        public void visitCode() {
            mv.visitCode();
            // Inserted right after visitCode, so the callback runs before any original instruction
            // of the method.
            mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
                    "onSwitchToCarrier", "()V", false);
        }
    }

    /**
     * afterDone() / afterTerminate() 메서드 진입 시 afterDone(Thread) 호출 삽입.
     */
    private static class AfterDoneAdapter extends MethodVisitor {
        AfterDoneAdapter(MethodVisitor mv) { super(IASM.API, mv); }

        @Override
        public void visitCode() {
            mv.visitCode();
            // ALOAD 0 (this → Thread as parameter)
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS,
                    "afterDone", "(Ljava/lang/Thread;)V", false);
        }
    }
}

package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

/**
 * Java 21+ Virtual Thread 컨텍스트 전파.
 * VirtualThread 생성 시 부모 Trace 컨텍스트 캡처, mount 시 재부착, unmount 시 분리, 종료 시 child TX 종료.
 */
public class VirtualThreadAdvice {

    /**
     * Log category shared with the class visitor.
     */
    static final String CATEGORY = "VThread";

    /** unmount 시 설정, mount 시 해제 */
    private static final ThreadLocal<Boolean> propagationDisabled = new ThreadLocal<Boolean>();

    /**
     * mount() 시 호출.
     * 전파 비활성화 표시를 해제하고 컨텍스트를 재부착.
     */
    public static void onSwitchToVirtual() {
        // Cleared before reattachContext so the restored context is not seen as disabled.
        propagationDisabled.remove();
        reattachContext();
        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(CATEGORY, "onSwitchToVirtual: propagation ENABLED thread=" + Thread.currentThread().getId());
        }
    }

    /**
     * unmount() 시 호출.
     */
    public static void onSwitchToCarrier() {
        // Detached before the flag is set; the carrier should not keep the virtual thread's trace.
        detachContext();
        // 전파 비활성화 표시
        propagationDisabled.set(Boolean.TRUE);
        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(CATEGORY, "onSwitchToCarrier: propagation DISABLED thread=" + Thread.currentThread().getId());
        }
    }

    /**
     * 현재 스레드에서 전파가 비활성화되어 있는지 여부.
     */
    public static boolean isPropagationDisabled() {
        // Only presence matters; the stored value is always TRUE.
        return propagationDisabled.get() != null;
    }

    /**
     * VirtualThread 생성자 완료 후 호출.
     * 현재 Trace 컨텍스트를 캡처하여 VirtualThreadState에 저장.
     */
    public static void captureContext(Thread vthread) {
        // When disabled no state is stored, so the later mount and termination hooks find nothing
        // and return at once.
        if (!ConfInstrumentation.instrumentation_virtualthread_enabled) return;
        try {
            long threadId = vthread.getId();
            TraceContext parentCtx = TraceContextManager.getLocalContext();
            if (parentCtx == null) return;

            // 부모에 mtid가 없으면 생성
            if (parentCtx.mtid == 0) {
                parentCtx.mtid = KeyGen.next();
                parentCtx.mtid_build_checked = true;
            }

            VirtualThreadState state = new VirtualThreadState(
                    parentCtx.txid, parentCtx.mtid, parentCtx.mdepth, parentCtx.service_name);

            // Keyed by thread id; mount and terminate look the state up with that same id.
            VirtualThreadContextStore.put(threadId, state);

            if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                Logger.println(CATEGORY, "captureContext: threadId=" + threadId
                        + ", parentTxid=" + parentCtx.txid
                        + ", service=" + parentCtx.service_name);
            }
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "captureContext error: " + t);
        }
    }

    /**
     * mount() 시 호출.
     * 첫 mount 에서는 child TX 를 시작하고, 이후에는 컨텍스트가 없을 때만 다시 attach.
     */
    public static void reattachContext() {
        try {
            Thread current = Thread.currentThread();
            long threadId = current.getId();

            VirtualThreadState state = VirtualThreadContextStore.get(threadId);
            if (state == null) return;

            // A null childContext marks the first mount; later mounts reuse the same child and
            // never start a second one.
            if (state.childContext == null) {
                // wrapper가 이미 컨텍스트를 설정한 경우 중복 start하지 않음
                TraceContext existing = TraceContextManager.getLocalContext();
                if (existing != null) {
                    if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                        Logger.println(CATEGORY, "reattachContext: context already set by wrapper, skip. threadId=" + threadId
                                + " txid=" + existing.txid);
                    }
                    // Entry is dropped, so later mounts and afterDone do nothing for this thread.
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }

                // The parent is looked up by txid; if it has already ended, tracing for this
                // thread is abandoned.
                TraceContext parentCtx = TraceContextManager.getContext(state.parentTxid);
                if (parentCtx == null) {
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }

                // 첫 mount: startTxForExecutor로 child TX 시작
                TraceContext childCtx = TxTraceBackground.startTxForExecutor(parentCtx, "VirtualThread");
                if (childCtx == null) {
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }
                state.childContext = childCtx;
                TraceContextManager.start(childCtx);

                if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                    Logger.println(CATEGORY, "reattachContext start: threadId=" + threadId
                            + ", childTxid=" + childCtx.txid
                            + ", parentTxid=" + state.parentTxid);
                }
            } else {
                // 이후 mount: 현재 컨텍스트가 없을 때만 저장된 child context를 attach
                TraceContext existing = TraceContextManager.getLocalContext();
                if (existing == null) {
                    // A context already present is never overwritten.
                    TraceContextManager.attach(state.childContext);
                }
            }
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "reattachContext error: " + t);
        }
    }

    /**
     * afterDone() 진입 시 호출 (terminate).
     */
    public static void afterDone(Thread vthread) {
        try {
            long threadId = vthread.getId();
            VirtualThreadState state = VirtualThreadContextStore.get(threadId);
            if (state == null) return;

            TraceContext childCtx = state.childContext;
            // A thread that was never traced, because its first mount bailed out, only has its
            // store entry removed.
            if (childCtx != null) {
                // child TX 종료
                TxTraceBackground.endTx(childCtx, null, null);

                if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                    Logger.println(CATEGORY, "afterDone: threadId=" + threadId
                            + ", txid=" + childCtx.txid);
                }
            }

            // Always removed, so thread ids do not pile up in the store.
            VirtualThreadContextStore.remove(threadId);
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "afterDone error: " + t);
        }
    }

    /**
     * unmount() 또는 switchToCarrierThread() 시 호출.
     * 현재 스레드에서 TraceContext를 분리.
     */
    public static void detachContext() {
        try {
            TraceContextManager.detach();
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "detachContext error: " + t);
        }
    }
}

/*
 * Pairs a transaction's TraceContext with its HTTP client step so both travel together as one
 * object.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class AsyncHttpcContext {
    public TraceContext txContext;
    public HttpcStepX step;

    public AsyncHttpcContext(TraceContext txContext, HttpcStepX step) {
        this.txContext = txContext;
        this.step = step;
    }
}

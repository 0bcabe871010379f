package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStepX;

/**
 * Records a titled text as a step of a transaction.
 */
public class TxMessage {
	public static void trace(TraceContext ctx, String title, String message) {
		if (ctx == null)
			return;
		MessageStepX step = new MessageStepX();
		step.start_time = ctx.getElapsedTime();
		step.title = title;
		step.message = message;
		ctx.profile.add(step);
	}
}

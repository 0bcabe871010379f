package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.StepX;

/**
 * The steps of a transaction in the order they started. A pushed step is still running: it takes
 * its place at once and is completed in place before pop. Steps beyond trace_step_max_count are
 * dropped.
 */
public class Profile {
	private final List<StepX> steps = new ArrayList<StepX>();
	private final List<StepX> running = new ArrayList<StepX>();

	public synchronized void add(StepX step) {
		if (steps.size() < ConfTrace.trace_step_max_count)
			steps.add(step);
	}

	public synchronized void push(StepX step) {
		add(step);
		running.add(step);
	}

	public synchronized void pop(StepX step) {
		running.remove(step);
	}

	/**
	 * The steps, with those still running at the end closed at endTime (ms into the transaction).
	 */
	public synchronized List<StepX> end(int endTime) {
		for (StepX s : running)
			s.elapsed = Math.max(0, endTime - s.start_time);
		running.clear();
		return new ArrayList<StepX>(steps);
	}
}

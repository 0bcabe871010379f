package valvadex.agent.counter.task;

import valvadex.agent.counter.task.res.SystemJMXTask;

/**
 * The host's CPU, memory and swap, under the name that CountCollector uses.
 */
public class ResSysCPU extends SystemJMXTask {
}

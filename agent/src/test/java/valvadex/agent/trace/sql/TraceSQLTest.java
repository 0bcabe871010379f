package valvadex.agent.trace.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.StepX;
import valvadex.util.HashUtil;

public class TraceSQLTest {
	/**
	 * A wrapper's execute runs its inner statement's: one step, not two.
	 */
	@Test
	void statementRunInsideAnotherIsPartOfIt() {
		assertNull(TraceSQL.start(this, "SELECT 1"));
		TraceContext ctx = new TraceContext();
		TraceContextManager.start(ctx);
		Object outer = TraceSQL.start(this, "SELECT 1");
		TraceSQL.end(TraceSQL.start(this, "SELECT 1"), 1, null);
		TraceSQL.end(outer, 1, null);
		List<StepX> steps = ctx.profile.end(0);
		assertEquals(1, steps.size());
		assertEquals(HashUtil.hash("SELECT 1"), ((SqlStepX) steps.get(0)).hash);
		assertEquals(1, ((SqlStepX) steps.get(0)).rows);
	}
}

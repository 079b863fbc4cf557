/*
 * Adapts a task that can throw NwException into a Runnable: it does nothing while shutdown mode is
 * on, and logs any exception from the task rather than rethrowing it.
 */
package net.sysaza.server;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

final class AsyncScheduledRunnable implements Runnable
{
	private final AsyncScheduledTask task;

	@FunctionalInterface
	interface AsyncScheduledTask { void run() throws NwException; }

	AsyncScheduledRunnable(final AsyncScheduledTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		// Context is set first so the shutdown message is tagged as well.
		NwServerLogger.setContext("Async-System", "Async-System");
		if (ConfigProperties.getShutdownMode()) {
			NwServerLogger.verbose(() -> "Shutdown mode activated, not running async jobs");
			return;
		}
		try {
			task.run();
		} catch (Exception e) {
			NwServerLogger.error(() -> "Async scheduled runnable error", e);
		}
	}
}

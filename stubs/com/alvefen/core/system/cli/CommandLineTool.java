/*
 * Stand-in for the maker's core library: a command-line program run in its own context, whose
 * return code stays 1 unless handleRun sets it.
 */
package com.alvefen.core.system.cli;

import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

public abstract class CommandLineTool {
	protected ActorContext ctx;
	protected final Logger logger = Logger.valueOf(getClass());
	protected int returnCode = 1;

	protected abstract void handleRun() throws Exception;

	public int run(String... args) {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			this.ctx = ctx;
			handleRun();
		} catch (Exception e) {
			logger.log(ctx, Level.EXCEPTION, "Run failed: $[exception]", e);
		}
		return returnCode;
	}
}

/*
 * Runs a script through a ScriptExecutorSystem inside a task handed to the AsyncManager, then
 * reports the result. The task first prepares the context. Only when the context signals that it
 * is ready is the script executed and the callback invoked.
 */
package com.raldelio.ondagocommon.script;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.navigation.NavigationManager;

public class ScriptExecutor {
	private final ScriptExecutorSystem system;
	private final NavigationManager navigationManager;
	private final AsyncManager asyncManager;
	public ScriptExecutor(final ScriptExecutorSystem system,NavigationManager navigationManager, AsyncManager asyncManager) {
		this.system = system;
		this.navigationManager = navigationManager;
		this.asyncManager = asyncManager;
	}
	public void execute(final String script,ScriptContext context,final ScriptExecutionCallback callback) {
		// A null script schedules nothing, and the callback never fires. A null context is
		// replaced by a fresh, empty one.
		if(script != null) {
			final ScriptContext contextToUse = context == null ? new ScriptContext() : context;
			asyncManager.executeOnce(new AsyncManagerTask() {
				@Override
				protected void doExecute() {
					contextToUse.setupBeforeExecution(navigationManager, new ScriptContext.ScriptContextCallback() {
						@Override
						public void handleContextReady() {
							Object result = system.execute(script, contextToUse);
							// The callback is optional, and the result is passed to it unchanged,
							// null included.
							if(callback != null)
								callback.handleScriptExecuted(result);
						}
					});
				}
			});
		}
	}
	
	public interface ScriptExecutionCallback {
		public void handleScriptExecuted(Object result);
	}
}

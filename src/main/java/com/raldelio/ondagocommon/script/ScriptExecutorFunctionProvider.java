/*
 * Declares a source of ScriptFunction lists, held by a ScriptContext.
 */
package com.raldelio.ondagocommon.script;

import java.util.List;

public interface ScriptExecutorFunctionProvider {
	public List<ScriptFunction> getFunctions();
}

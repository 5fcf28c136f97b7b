package com.raldelio.ondagocommon.script;

/**
 * A native function made callable by name from the scripts run by the {@link ScriptExecutor}.
 */
public class ScriptFunction {

    /**
     * Called when a script calls the function.
     */
    public interface ScriptFunctionCallback {
        void handleCall();
    }

    private final String name;
    private final ScriptFunctionCallback callback;

    public ScriptFunction(String name, ScriptFunctionCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public ScriptFunctionCallback getCallback() {
        return callback;
    }
}

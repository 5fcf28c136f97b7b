/*
 * Runs a JavaScript snippet in a fresh JavaScriptCore context and returns its result as a Java
 * Boolean, String or Double. Before the code runs, the script context's values are turned into
 * globals, two navigation functions are bound to the context's navigation manager, and any
 * functions from the function provider are bound under their own names. Calls that reach a
 * provider function are posted to the Android main thread, and the script does not wait for them
 * to run.
 */
package com.zaltavik.ondago.engine.script;

import com.raldelio.ondagocommon.script.ScriptContext;
import com.raldelio.ondagocommon.script.ScriptExecutorFunctionProvider;
import com.raldelio.ondagocommon.script.ScriptExecutorSystem;
import com.raldelio.ondagocommon.script.ScriptFunction;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.List;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSValue;

public class ScriptExecutorSystemImpl implements ScriptExecutorSystem {

    @Override
    public Object execute(String code, final ScriptContext scriptContext) {

        JSContext context = convertToJSContext(scriptContext);
        // Functions are added after the values, so a value whose name matches one of these
        // functions is overwritten by the function.
        addNavigationFunctionsToContext(context, scriptContext);
        addDynamicViewFunctionsToContext(context, scriptContext);

        Object result = null;
        // Only boolean, string and number results are converted, and toNumber gives a Double.
        // Undefined, null or object results, and any thrown error, leave result as null; errors
        // are only printed.
        try {
            JSValue value = context.evaluateScript(code);
            if (value.isBoolean()) {
                result = value.toBoolean();
            } else if (value.isString()) {
                result = value.toString();
            } else if (value.isNumber()) {
                result = value.toNumber();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        return result;
    }

    private JSContext convertToJSContext(ScriptContext scriptContext) {
        JSContext result = new JSContext();

        Map<String, Object> values = scriptContext.getValues();

        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof String) {
                // set as a global property so the text is never parsed as script
                result.property(key, value);
            } else {
                // Other values go into the source text through their string form, so key "count"
                // with value 3 runs "var count = 3;".
                result.evaluateScript("var " + key + " = " + value + ";");
            }
        }

        return result;
    }

    private void addNavigationFunctionsToContext(JSContext context, final ScriptContext scriptContext) {
        // The JSFunction is bound to the Java method named in its constructor, so this name must
        // match the method declared below it.
        context.property("navigateToURL", new JSFunction(context, "navigateToURL") {
            @SuppressWarnings("unused")
            public void navigateToURL(String url) {
                scriptContext.navigationManager().navigateToURL(url, false);
            }
        });

        context.property("navigateBack", new JSFunction(context, "navigateBack") {
            @SuppressWarnings("unused")
            public void navigateBack() {
                scriptContext.navigationManager().navigateBack(null);
            }
        });
    }

    private void addDynamicViewFunctionsToContext(JSContext context, ScriptContext scriptContext) {
        ScriptExecutorFunctionProvider provider = scriptContext.getFunctionProvider();
        if (provider != null) {
            List<ScriptFunction> functions = provider.getFunctions();
            if (functions != null && functions.size() > 0) {
                for (ScriptFunction scriptFunction : functions) {
                    // The callback is copied into a final local so each generated function keeps
                    // its own callback.
                    final ScriptFunction.ScriptFunctionCallback callback = scriptFunction.getCallback();
                    JSFunction jsFunction = new JSFunction(context, "execute") {
                        @SuppressWarnings("unused")
                        public void execute() {
                            // The callback is posted to the main thread, and the script's call
                            // returns right away; any arguments from the script are ignored.
                            AsyncUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.handleCall();
                                }
                            }, OndagoApplication.sharedInstance().getApplicationContext());
                        }
                    };

                    // Each function is exposed as a global under its provider name, and later
                    // duplicate names replace earlier ones.
                    context.property(scriptFunction.getName(), jsFunction);
                }
            }
        }
    }
}

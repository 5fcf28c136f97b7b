// Stand-in for AndroidJSCore (org.liquidplayer.webkit.javascriptcore, a JNI binding of JavaScriptCore that no
// registry here serves), run on Mozilla Rhino (org.mozilla:rhino, interpreted mode, ES6): a JavaScript global
// scope where scripts are evaluated and properties (values and JSFunctions) are set. Calls are serialised.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class JSContext {

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context context = super.makeContext();
            // Interpreted: Android cannot load the classes the Rhino compiler generates.
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            return context;
        }
    };

    private final ScriptableObject scope;

    public JSContext() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    static Context enter() {
        return FACTORY.enterContext();
    }

    ScriptableObject getScope() {
        return scope;
    }

    /**
     * Evaluates the script in the global scope and returns its completion value.
     * A JavaScript error is thrown as Rhino's RhinoException (a RuntimeException).
     */
    public synchronized JSValue evaluateScript(String script) {
        Context context = enter();
        try {
            Object result = context.evaluateString(scope, script, "<script>", 1, null);
            return new JSValue(this, result);
        } finally {
            Context.exit();
        }
    }

    /** Sets a property of the global object: a JSValue (or JSFunction) as is, other Java values converted. */
    public synchronized void property(String name, Object value) {
        Context context = enter();
        try {
            ScriptableObject.putProperty(scope, name, JSValue.toJS(this, value));
        } finally {
            Context.exit();
        }
    }
}

// Stand-in for AndroidJSCore (org.liquidplayer.webkit.javascriptcore, a JNI binding of JavaScriptCore that no
// registry here serves), run on Mozilla Rhino: a JavaScript function backed by a Java method. A subclass
// declares a public method with the name given to the constructor; when the script calls the function, that
// method is invoked by reflection with the arguments converted to its parameter types.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JSFunction extends JSValue {

    private final Method method;

    public JSFunction(JSContext ctx, final String methodName) {
        super(ctx, null);
        Method found = null;
        for (Method candidate : getClass().getMethods()) {
            if (candidate.getName().equals(methodName)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No public method " + methodName + " in " + getClass().getName());
        }
        method = found;
        method.setAccessible(true);
        final BaseFunction function = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return invoke(args);
            }

            @Override
            public String getFunctionName() {
                return methodName;
            }
        };
        JSContext.enter();
        try {
            ScriptRuntime.setFunctionProtoAndParent(function, ctx.getScope());
        } finally {
            Context.exit();
        }
        value = function;
    }

    private Object invoke(Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] javaArgs = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = i < args.length ? args[i] : Undefined.instance;
            javaArgs[i] = toJava(arg, types[i]);
        }
        try {
            Object result = method.invoke(this, javaArgs);
            return method.getReturnType() == void.class ? Undefined.instance : toJS(context, result);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    private Object toJava(Object arg, Class<?> type) {
        if (type == String.class) {
            return Context.toString(arg);
        } else if (type == double.class || type == Double.class) {
            return Context.toNumber(arg);
        } else if (type == float.class || type == Float.class) {
            return (float) Context.toNumber(arg);
        } else if (type == int.class || type == Integer.class) {
            return (int) Context.toNumber(arg);
        } else if (type == long.class || type == Long.class) {
            return (long) Context.toNumber(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            return Context.toBoolean(arg);
        } else if (JSValue.class.isAssignableFrom(type)) {
            return new JSValue(context, arg);
        }
        return Context.jsToJava(arg, type);
    }
}

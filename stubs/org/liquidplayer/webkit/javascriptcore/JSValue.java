// Stand-in for AndroidJSCore (org.liquidplayer.webkit.javascriptcore, a JNI binding of JavaScriptCore that no
// registry here serves), run on Mozilla Rhino: a JavaScript value and its conversions (JavaScript's
// ToBoolean, ToNumber and ToString).
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;

public class JSValue {

    protected final JSContext context;
    protected Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    static Object toJS(JSContext context, Object javaValue) {
        if (javaValue instanceof JSValue) {
            return ((JSValue) javaValue).value;
        }
        return Context.javaToJS(javaValue, context.getScope());
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isString() {
        return value instanceof CharSequence;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public Boolean toBoolean() {
        return Context.toBoolean(value);
    }

    public Double toNumber() {
        synchronized (context) {
            JSContext.enter();
            try {
                return Context.toNumber(value);
            } finally {
                Context.exit();
            }
        }
    }

    @Override
    public String toString() {
        synchronized (context) {
            JSContext.enter();
            try {
                return Context.toString(value);
            } finally {
                Context.exit();
            }
        }
    }
}

package io.github.cynetor.freewindow;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

/**
 * Classic before/after method callback. {@link XposedBridge} hands {@link #dispatch} to libxposed
 * as the hooker, so a callback runs around the original the way the classic API ran it.
 */
public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * Runs the before callback, then the original through the chain with the (possibly rewritten)
     * arguments unless a result was set, then the after callback. A callback that throws is only
     * logged; the original's own throwable is rethrown.
     */
    Object dispatch(XposedInterface.Chain chain) throws Throwable {
        MethodHookParam param = new MethodHookParam();
        param.method = (Member) chain.getExecutable();
        param.thisObject = chain.getThisObject();
        param.args = chain.getArgs();
        try {
            beforeHookedMethod(param);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
        if (!param.returnEarly) {
            try {
                param.result = chain.proceed(param.args);
            } catch (Throwable t) {
                param.throwable = t;
            }
        }
        try {
            afterHookedMethod(param);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        private boolean returnEarly;
        private Map<String, Object> extra;

        public Object getResult() {
            return result;
        }

        /** Set in the before callback, the original is skipped and this is returned instead. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) {
            return extra == null ? null : extra.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            if (extra == null) extra = new HashMap<>();
            extra.put(key, value);
        }
    }
}

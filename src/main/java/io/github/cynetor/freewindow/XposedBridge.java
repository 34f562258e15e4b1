/*
 * Routes logging and hook installation through a libxposed XposedInterface that attach must
 * register first. Until then, log falls back to Android logcat, and the hook methods log a skip
 * and install nothing. Each hook uses protective exception mode with the callback's dispatch
 * method as its interceptor. Failures are logged for each member instead of being thrown, so
 * callers learn of them only from return values or the log.
 */
package io.github.cynetor.freewindow;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter exposing a classic XposedBridge-style API surface (log, hookMethod,
 * hookAllMethods, hookAllConstructors) on top of an attached {@link XposedInterface}.
 */
public final class XposedBridge {

    private XposedBridge() {
    }

    /**
     * Both fields are volatile, so values set by attach on one thread are visible to logging and
     * hooking on other threads.
     */
    static volatile XposedInterface sApi;
    static volatile ClassLoader sDefaultClassLoader;

    /** Attaches the API instance and, if given, the default class loader. */
    static void attach(XposedInterface api, ClassLoader cl) {
        sApi = api;
        // A null loader leaves any previously attached default loader in place.
        if (cl != null) {
            sDefaultClassLoader = cl;
        }
    }

    // ---------------- logging ----------------

    public static void log(String msg) {
        XposedInterface api = sApi;
        if (api != null) {
            // If the API's log call throws, the message still reaches logcat below.
            try {
                api.log(Log.INFO, "[freewindow-hook]", msg);
                return;
            } catch (Throwable ignored) {
            }
        }
        Log.i("freewindow-hook", msg);
    }

    public static void log(Throwable t) {
        log(Log.getStackTraceString(t));
    }

    public static void log(String msg, Throwable t) {
        log(msg + "\n" + Log.getStackTraceString(t));
    }

    // ---------------- hooking ----------------

    /** Hook every declared method named 'name' on 'clazz' (and superclasses). Returns the hooked set. */
    public static Set<Method> hookAllMethods(Class<?> clazz, String name, XC_MethodHook callback) {
        Set<Method> hooked = new HashSet<>();
        if (clazz == null || name == null || callback == null) return hooked;
        // Walks up to Object, so an overriding method and each inherited declaration with the same
        // name are all hooked; a class whose methods cannot be listed is skipped.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Method[] ms;
            try {
                ms = c.getDeclaredMethods();
            } catch (Throwable t) {
                continue;
            }
            for (Method m : ms) {
                if (m.getName().equals(name)) {
                    // Only methods whose hook installed are added, so the set is empty when the
                    // API is not attached.
                    if (hookMethod(m, callback)) hooked.add(m);
                }
            }
        }
        return hooked;
    }

    /** Hook a single method. Returns true if the hook was installed. */
    public static boolean hookMethod(Method method, XC_MethodHook callback) {
        // Read once into a local so a concurrent attach cannot change the instance between the
        // null check and its use.
        XposedInterface api = sApi;
        if (api == null) {
            log("hook skipped (api not attached): " + method);
            return false;
        }
        try {
            api.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(callback::dispatch);
            return true;
        } catch (Throwable t) {
            log("hook failed: " + method + " -> " + t);
            return false;
        }
    }

    /** Hook every constructor of 'clazz'. */
    public static void hookAllConstructors(Class<?> clazz, XC_MethodHook callback) {
        XposedInterface api = sApi;
        if (api == null || clazz == null || callback == null) {
            // Only the missing-API case is logged; a null class or callback returns silently.
            if (api == null) log("hookAllConstructors skipped (api not attached): " + clazz);
            return;
        }
        // Covers constructors declared on clazz only, not superclasses, and one failed hook does
        // not stop the rest.
        for (Constructor<?> ctor : clazz.getDeclaredConstructors()) {
            try {
                api.hook(ctor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(callback::dispatch);
            } catch (Throwable t) {
                log("hook ctor failed: " + ctor + " -> " + t);
            }
        }
    }
}

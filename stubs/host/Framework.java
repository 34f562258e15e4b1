/*
 * Stand-in for the framework that loads libxposed modules (a host that can't run here). It does
 * the framework's part and no more: reads META-INF/xposed/java_init.list, creates each module,
 * calls onModuleLoaded and onSystemServerStarting, records each hook, and runs a call of a hooked
 * method or constructor through its hookers. The system_server stand-ins enter every hookable
 * method through call(...) (as ART's hook trampolines would), so a hook sees direct, internal and
 * reflective calls alike; the chain ends in the method's original body.
 */
package host;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Framework {

    public static final String NAME = "stand-in framework";
    public static final String VERSION = "1.0";
    public static final int API_VERSION = 100;

    /** The original body of a stand-in method. */
    public interface Body {
        Object run(Object[] args) throws Throwable;
    }

    private static final class Hook {
        final XposedInterface.Hooker hooker;
        final XposedInterface.ExceptionMode mode;

        Hook(XposedInterface.Hooker hooker, XposedInterface.ExceptionMode mode) {
            this.hooker = hooker;
            this.mode = mode;
        }
    }

    private static final Map<Executable, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    private Framework() {
    }

    public static void log(String tag, String msg) {
        System.out.println(tag + " " + msg);
    }

    /** Forgets every hook, so a new load starts from a clean system_server. */
    public static void reset() {
        HOOKS.clear();
    }

    public static XposedInterface.HookBuilder hook(final Executable target) {
        return new XposedInterface.HookBuilder() {
            private XposedInterface.ExceptionMode mode = XposedInterface.ExceptionMode.DEFAULT;

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode m) {
                mode = m;
                return this;
            }

            @Override
            public void intercept(XposedInterface.Hooker hooker) {
                HOOKS.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>()).add(new Hook(hooker, mode));
            }
        };
    }

    /** Loads the modules that java_init.list names and starts them in system_server. */
    public static List<XposedModule> load(ClassLoader moduleLoader, final ClassLoader systemServerLoader)
            throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                modules.add((XposedModule) Class.forName(line, true, moduleLoader)
                        .getDeclaredConstructor().newInstance());
            }
        }
        for (XposedModule module : modules) {
            module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
                @Override public String getProcessName() { return "system_server"; }
                @Override public boolean isSystemServer() { return true; }
            });
            module.onSystemServerStarting(() -> systemServerLoader);
        }
        return modules;
    }

    /** Entry of a hookable stand-in method: its hookers, then its original body. */
    public static Object call(Class<?> decl, String name, Object self, Object[] args, Body original) {
        Executable target = null;
        for (Method m : decl.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) target = m;
        }
        return run(target, self, args, original);
    }

    /** Runs the constructor hooks of a stand-in once its constructor body has run. */
    public static void constructed(Class<?> decl, Object self, Object... args) {
        for (Constructor<?> c : decl.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) run(c, self, args, a -> self);
        }
    }

    private static Object run(Executable target, Object self, Object[] args, Body original) {
        List<Hook> hooks = target == null ? null : HOOKS.get(target);
        try {
            return new Link(target, self, hooks == null ? new ArrayList<>() : hooks, 0, original, args)
                    .proceed(args);
        } catch (Throwable t) {
            throw Framework.<RuntimeException>sneaky(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** The part of the chain from one hooker on. */
    private static final class Link implements XposedInterface.Chain {
        private final Executable target;
        private final Object self;
        private final List<Hook> hooks;
        private final int index;
        private final Body original;
        private Object[] args;
        private boolean done;
        private Object result;
        private Throwable thrown;

        Link(Executable target, Object self, List<Hook> hooks, int index, Body original, Object[] args) {
            this.target = target;
            this.self = self;
            this.hooks = hooks;
            this.index = index;
            this.original = original;
            this.args = args;
        }

        @Override public Executable getExecutable() { return target; }
        @Override public Object getThisObject() { return self; }
        @Override public Object[] getArgs() { return args; }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            args = newArgs;
            done = true;
            try {
                if (index == hooks.size()) return result = original.run(newArgs);
                Hook hook = hooks.get(index);
                Link next = new Link(target, self, hooks, index + 1, original, newArgs);
                try {
                    return result = hook.hooker.intercept(next);
                } catch (Throwable t) {
                    // A protective hook that fails on its own does not break the call.
                    if (hook.mode != XposedInterface.ExceptionMode.PROTECTIVE
                            || (next.done && next.thrown == t)) throw t;
                    log("[framework]", "hooker of " + target + " threw " + t);
                    if (!next.done) return result = next.proceed(newArgs);
                    return result = next.result;
                }
            } catch (Throwable t) {
                thrown = t;
                throw t;
            }
        }
    }
}

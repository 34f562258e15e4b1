/*
 * Part of the stand-in framework: a class loader of the stand-in system_server process. The
 * classes under its packages are defined anew from the build's own class files (for system_server:
 * the stand-ins, ahead of the framework jar that holds real classes of the same names; for the
 * module: its classes, fresh for each boot as in a new process); everything else comes from the
 * parent.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public final class ServerLoader extends ClassLoader {
    private final URL root;
    private final String[] packages;

    public ServerLoader(ClassLoader parent, String... packages) throws MalformedURLException {
        super(parent);
        this.packages = packages;
        root = new URL(Framework.class.getResource("Framework.class"), "../");
    }

    private boolean own(String name) {
        for (String p : packages) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && own(name)) {
                try (InputStream in = new URL(root, name.replace('.', '/') + ".class").openStream()) {
                    byte[] b = in.readAllBytes();
                    c = defineClass(name, b, 0, b.length);
                } catch (IOException notAStandIn) {
                    // Not a stand-in: the parent's class serves.
                }
            }
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }
}

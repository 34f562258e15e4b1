/*
 * Part of the stand-in framework: the class loader of the stand-in system_server. Its own classes
 * (com.android.server.*, com.oplus.*) come from the stand-ins in stubs/, ahead of the framework
 * jar that holds real classes of the same names; everything else comes from the parent.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public final class ServerLoader extends ClassLoader {
    private final URL root;

    public ServerLoader(ClassLoader parent) throws MalformedURLException {
        super(parent);
        root = new URL(Framework.class.getResource("Framework.class"), "../");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && (name.startsWith("com.android.server.") || name.startsWith("com.oplus."))) {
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

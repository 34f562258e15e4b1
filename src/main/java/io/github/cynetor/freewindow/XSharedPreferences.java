/*
 * Reads one app's shared preferences XML straight from its data directory into an in-memory map
 * and answers typed lookups from that map. The constructor calls reload, which clears the map and
 * tries the candidate paths in order, stopping at the first file that parses to at least one
 * entry. Values are stored as strings, taken from a value attribute or from trimmed element text.
 * The getters convert them when read and fall back to the default when the key is absent or
 * conversion fails.
 */
package io.github.cynetor.freewindow;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Minimal read-only shared preferences reader.
 *
 * Reads the shared_prefs XML directly with a pull-parser, trying several
 * data locations in order (DE storage first, then /data/data, then
 * /data/user/0) and keeping the first file that yields any values.
 */
public final class XSharedPreferences {

    private final String packageName;
    private final String prefFileName;
    /**
     * Only reload and parse change this map, and parse only ever puts String values in it.
     */
    private final Map<String, Object> values = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    // No-op.
    public void makeWorldReadable() {
    }

    public void reload() {
        // Clearing first means that if no candidate yields entries, the map stays empty and every
        // getter returns its default.
        values.clear();
        for (File f : candidateFiles()) {
            if (parse(f)) {
                return;
            }
        }
    }

    public File getFile() {
        File[] cands = candidateFiles();
        // candidateFiles always returns three entries, so this yields the DE-storage path whether
        // or not that file exists or was the one read.
        return cands.length > 0 ? cands[0]
                : new File("/data/user_de/0/" + packageName + "/shared_prefs/" + prefFileName + ".xml");
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object v = values.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            // parseBoolean is true only for "true" in any case, so another string such as "1"
            // gives false rather than defValue.
            return Boolean.parseBoolean((String) v);
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        Object v = values.get(key);
        // Because parse stores every value as text, a present key of any entry type returns its
        // raw string, e.g. "5" for an int entry.
        return v instanceof String ? (String) v : defValue;
    }

    public int getInt(String key, int defValue) {
        Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                // For example, "42" gives 42, while "abc" or a value beyond int range throws and
                // falls through to defValue.
                return Integer.parseInt((String) v);
            } catch (Throwable ignored) {
            }
        }
        return defValue;
    }

    private File[] candidateFiles() {
        String[] dirs = new String[]{
                "/data/user_de/0/" + packageName + "/shared_prefs/",
                "/data/data/" + packageName + "/shared_prefs/",
                "/data/user/0/" + packageName + "/shared_prefs/"
        };
        File[] out = new File[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            out[i] = new File(dirs[i] + prefFileName + ".xml");
        }
        return out;
    }

    private boolean parse(File file) {
        FileInputStream is = null;
        try {
            // A missing or unreadable file is treated as a miss without logging, and the next
            // location is tried.
            if (!file.canRead()) {
                return false;
            }
            is = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int event = parser.getEventType();
            String currentKey = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Every start tag resets the pending key, so an element with a name but no
                    // value attribute waits for its text content, as a string entry does.
                    currentKey = parser.getAttributeValue(null, "name");
                    // Scalar entries (boolean, int, ...) carry their value as an attribute.
                    String attrValue = parser.getAttributeValue(null, "value");
                    if (currentKey != null && attrValue != null) {
                        values.put(currentKey, attrValue);
                        // Dropping the key keeps any following whitespace text from overwriting
                        // the attribute value.
                        currentKey = null;
                    }
                } else if (event == XmlPullParser.TEXT && currentKey != null) {
                    String text = parser.getText();
                    if (text != null) {
                        // The first text event after a pending named tag wins, stored with
                        // surrounding whitespace removed.
                        values.put(currentKey, text.trim());
                    }
                    currentKey = null;
                }
                event = parser.next();
            }
            // A file with no entries counts as a miss, so reload moves on to the next location.
            return !values.isEmpty();
        } catch (Throwable t) {
            XposedBridge.log("XSharedPreferences read fail: " + file + " -> " + t);
            // A miss keeps none of the entries read before the failure.
            values.clear();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

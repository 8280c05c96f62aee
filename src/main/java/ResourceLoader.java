/*
 * Loads jar resources by number, along with the translated strings for the current language. bytes
 * reads a whole resource into memory and open wraps those bytes in a stream; getImage decodes a
 * resource directly. getString loads the table for the language index in GameState value 2 on
 * first use, and again whenever that value changes, then looks ids up in it; formatString fills
 * %0, %1 and so on into the result. The language list is read once from /lang and then cached.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Resource N is the file /N of the jar (an id with its top bit set names the resource of its low bits);
// strings are in /<language code>, one "id=text" a line, the languages in /lang, one "code name" a line.
public final class ResourceLoader {

    private static String[] codes, labels;
    private static Hashtable strings;
    /**
     * The language the table was read for; a different GameState value 2 makes getString read a
     * new table.
     */
    private static int stringsLanguage = -1;

    private static String name(int id) {
        // Clearing the top bit makes ids 0x80000005 and 5 both name "/5".
        return "/" + (id & 0x7FFFFFFF);
    }

    // Over the whole resource read into memory, so that skip() always skips what it is asked to.
    public static DataInputStream open(int id) {
        byte[] data = bytes(id);
        // Returns null when the resource is missing or cannot be read.
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static byte[] bytes(int id) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(name(id));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A read that returns 0 is treated as the end, just like -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static Image getImage(int id) {
        try {
            return Image.createImage(name(id));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(int id) {
        int language = GameState.getValue(2);
        if (strings == null || stringsLanguage != language) {
            strings = new Hashtable();
            stringsLanguage = language;
            String[] lines = readLines("/" + getLanguageCodes()[language]);
            for (int i = 0; i < lines.length; i++) {
                int split = lines[i].indexOf('=');
                // split > 0 skips lines without '=' and lines whose id is empty; the text before
                // '=' has to be a decimal number.
                if (split > 0) {
                    strings.put(new Integer(Integer.parseInt(lines[i].substring(0, split))), lines[i].substring(split + 1));
                }
            }
        }
        String text = (String) strings.get(new Integer(id));
        // An id that is not in the table gives an empty string rather than null.
        return text == null ? "" : text;
    }

    public static String formatString(int id, String[] args) {
        String text = getString(id);
        for (int i = 0; i < args.length; i++) {
            String key = "%" + i;
            int at = text.indexOf(key);
            // Only the first occurrence of each placeholder is replaced: "%0 and %0" with "x"
            // gives "x and %0".
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    // Frees the string table; it is read again when a string is next asked for.
    public static void release() {
        strings = null;
    }

    public static String[] getLanguageNames() {
        readLanguages();
        return labels;
    }

    public static String[] getLanguageCodes() {
        readLanguages();
        return codes;
    }

    private static void readLanguages() {
        // The file is read only once; later calls reuse the arrays.
        if (codes == null) {
            String[] lines = readLines("/lang");
            codes = new String[lines.length];
            labels = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                int split = lines[i].indexOf(' ');
                codes[i] = lines[i].substring(0, split);
                labels[i] = lines[i].substring(split + 1);
            }
        }
    }

    private static String[] readLines(String file) {
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(ResourceLoader.class.getResourceAsStream(file), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) != -1; ) {
                // '\r' is dropped, so files with CRLF line ends give the same lines.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a newline is still kept, and a trailing newline adds no empty
            // line.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

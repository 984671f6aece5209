/*
 * Static string-joining helpers built on Java concatenation. For example, concatInt("pos", 5)
 * gives "pos5", and a null String argument is rendered as "null".
 */
package app.net;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {

    public static String concatInt(String a, int b) {
        return a + b;
    }

    public static String concatFragment(String a, Fragment b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder, changing it in place, and returns all of its text,
     * including anything it held before.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String msg) {
        builder.append(parser.getPositionDescription());
        builder.append(msg);
        return builder.toString();
    }

    public static StringBuilder startBuilder(String msg) {
        return new StringBuilder().append(msg);
    }
}

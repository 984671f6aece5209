/*
 * Holds one process-wide mutable URL string in a static field, null until set.
 */
package app.endcard;

public class UrlHolder {
    public static String currentUrl;
}

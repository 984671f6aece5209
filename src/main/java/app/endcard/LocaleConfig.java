/*
 * Holds a process-wide language setting, set to "en" when the class loads.
 */
package app.endcard;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocaleConfig {


    public static String language;

    static {
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        language = "en";
    }
}

/*
 * Picks one accessor at class load: UnsafeAccessor on Java 9 or later, LegacyAccessor on older
 * runtimes.
 */
package reflect.access;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class PlatformAccessor {

    public static final PlatformAccessor INSTANCE = JavaVersion.getMajorJavaVersion() >= 9
            ? new UnsafeAccessor()
            : new LegacyAccessor();

    public abstract void makeAccessible(AccessibleObject ao);
}

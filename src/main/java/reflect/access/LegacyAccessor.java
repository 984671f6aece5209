/*
 * Makes reflected members accessible by calling setAccessible(true) directly.
 */
package reflect.access;

import java.lang.reflect.AccessibleObject;

public final class LegacyAccessor extends PlatformAccessor {

    @Override
    public void makeAccessible(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}

package reflect.access;

import com.google.gson.internal.reflect.ReflectionHelper;

import java.lang.reflect.AccessibleObject;

/**
 * Chosen by PlatformAccessor.INSTANCE from major version 9 on; Gson's helper does the work.
 */
public final class UnsafeAccessor extends PlatformAccessor {
    @Override
    public void makeAccessible(AccessibleObject ao) {
        ReflectionHelper.makeAccessible(ao);
    }
}

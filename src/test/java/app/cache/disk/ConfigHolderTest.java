/*
 * Tests that a ConfigHolder's strings and numbers outlive the instance that stored them while an
 * object value does not, and that a later put wins. A fresh store built by open() sees only what
 * an earlier one kept, and each open waits until the store reports its load.
 */
package app.cache.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.glide.transform.ConfigResponse;
import app.util2.AppContext;

@RunWith(RobolectricTestRunner.class)
public class ConfigHolderTest {

    @Before
    public void setUp() {
        // The store reaches the application through AppContext, so it must be set before any store
        // is built.
        AppContext.application = RuntimeEnvironment.getApplication();
    }

    /** Opens a store as a start does, and waits on the main looper until its load is announced. */
    static ConfigHolder open() throws InterruptedException {
        ConfigHolder store = new ConfigHolder();
        final AtomicBoolean loaded = new AtomicBoolean();
        store.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                loaded.set(true);
            }
        });
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each time so a
        // posted notification can run.
        for (int i = 0; i < 500 && !loaded.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("observers are told once the table is loaded", loaded.get());
        return store;
    }

    @Test
    public void stringsAndNumbersSurviveARestartObjectsDoNot() throws Exception {
        ConfigHolder store = open();
        store.put("AppKey", "key-1");
        store.put("flt", 1234L);
        store.put("organic", 1);
        store.put("Config", new ConfigResponse());

        ConfigHolder restarted = open();

        assertEquals("key-1", restarted.getTyped("AppKey", String.class));
        // Asking with long.class still yields a boxed Long equal to 1234.
        assertEquals(Long.valueOf(1234L), restarted.getTyped("flt", long.class));
        assertEquals(Integer.valueOf(1), restarted.getTyped("organic", Integer.class));
        // The ConfigResponse put earlier does not come back in a fresh store.
        assertNull(restarted.get("Config"));
    }

    @Test
    public void aLaterPutReplacesTheKeptValue() throws Exception {
        ConfigHolder store = open();
        store.put("uuid", "first");
        store.put("uuid", "second");

        assertEquals("second", open().getTyped("uuid", String.class));
    }
}

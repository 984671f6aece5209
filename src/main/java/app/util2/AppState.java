/*
 * Shared singleton state: an atomic gate allowing one state check at a time, and the last detected
 * app state, which is -1 until the first check.
 */
package app.util2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AppState {
    //User State, 1: background, 0: foreground
    public AtomicBoolean inProgress = new AtomicBoolean(false);
    public AtomicInteger appState = new AtomicInteger(-1);

    public static final class AppStateHolder {
        public static final AppState instance = new AppState();
    }
}

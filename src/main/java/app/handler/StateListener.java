/*
 * A callback that receives a state together with an integer code from the handlers.
 */
package app.handler;

import org.melrador.downloader.state.State;

public interface StateListener {
    void onStateChanged(State state, int stateCode);
}

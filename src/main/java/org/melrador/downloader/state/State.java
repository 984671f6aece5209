/*
 * Names the channels under which HandlerManager groups its registered Handlers.
 */
package org.melrador.downloader.state;

public enum State {
    NA,
    START,
    ACTIVED,
    FIREBASE_MESSAGE,
    BTSDK,
    DEVICEINFO,
    INSTALL
}

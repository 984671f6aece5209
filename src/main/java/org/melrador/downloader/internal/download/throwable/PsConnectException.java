/*
 * Checked exception that wraps a connection failure's cause together with the download mode in
 * effect and the from/to length values, so a handler can read them back through the getters.
 */
package org.melrador.downloader.internal.download.throwable;

import org.melrador.downloader.internal.download.Downloader;

public class PsConnectException extends Exception {

    private final Downloader.DownloadMode mMode;
    private final int mLengthFrom;
    private final int mLengthTo;

    public PsConnectException(Throwable throwable, Downloader.DownloadMode previousMode, int lengthFrom, int lengthTo) {
        super(throwable);
        mMode = previousMode;
        mLengthFrom = lengthFrom;
        mLengthTo = lengthTo;
    }

    public int getLengthFrom() {
        return mLengthFrom;
    }

    public int getLengthTo() {
        return mLengthTo;
    }

    public Downloader.DownloadMode getPreviousMode() {
        return mMode;
    }
}

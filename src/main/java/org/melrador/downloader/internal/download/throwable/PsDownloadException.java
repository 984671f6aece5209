/*
 * Lets download code signal failure with or without a message; callers must catch or declare it.
 */
package org.melrador.downloader.internal.download.throwable;

/**
 * Checked exception for download failures
 */
public class PsDownloadException extends Exception {

    public PsDownloadException() {
        super();
    }

    public PsDownloadException(String message) {
        super(message);
    }
}

/*
 * Callbacks that a download job fires to report byte progress, and its begin, completion and
 * interruption.
 */
package app.download.task;

import org.melrador.downloader.internal.download.Downloader;

public interface DownloadListener {
    void onProgress(Downloader downloader, int downloaded, int total, int percent);

    void onComplete(Downloader downloader);

    void onBegin(Downloader downloader);

    void onInterrupted(Downloader downloader);
}

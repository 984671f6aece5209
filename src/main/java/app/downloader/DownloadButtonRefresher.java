/*
 * Runnable that only asks DownLoaderView to refresh its button when run.
 */
package app.downloader;

import org.melrador.downloader.activity.DownLoaderView;

public class DownloadButtonRefresher implements Runnable {
    @Override
    public void run() {
        DownLoaderView.refreshButton();
    }
}

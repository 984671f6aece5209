/*
 * Creates and starts loading a web view and JS bridge for every synced end card that the manager
 * does not yet hold. It wires each one the same way as the single-card load task, then calls the
 * callback once after the loop.
 */
package app.torronor;

import android.content.Context;

import app.endcard.EndCardManager;

public class EcPreloadTask implements Runnable {

    public final TorroNorManager manager;
    public final Context context;
    public final TorroNorManager.EcCallback callback;

    public EcPreloadTask(TorroNorManager manager, Context context, TorroNorManager.EcCallback callback) {
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (int ecId : EndCardManager.InstanceHolder.instance.syncedEndCards.keySet()) {
            // Already loaded cards are skipped, so running the preload again only builds views for
            // newly synced ids.
            if (manager.ecWebViews.containsKey(ecId)) {
                continue;
            }

            InterceptWebView webView = new InterceptWebView(context.getApplicationContext());
            webView.setListener(manager.new PosClickListener(ecId));
            webView.setType("ec");
            webView.setEcId(ecId);

            EcMessageDispatcher.DispatcherHolder.instance.registerWebView(ecId, webView);

            JsBridge bridge = new JsBridge();
            bridge.attach(0, 1, webView);
            bridge.listener = new TorroNorManager.EcJsBridgeListener(EndCardManager.InstanceHolder.instance.syncedEndCards.get(ecId).minWidth);
            bridge.setEcId(ecId);

            String htmlUrl = EndCardManager.InstanceHolder.instance.syncedEndCards.get(ecId).url;
            webView.loadUrl(htmlUrl);

            manager.ecWebViews.put(ecId, webView);
            manager.jsBridges.put(ecId, bridge);
        }

        // Called even when no view was created, for example when the synced map is empty or every
        // id is already loaded.
        callback.onComplete();
    }
}

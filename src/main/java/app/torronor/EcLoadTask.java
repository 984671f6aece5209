/*
 * Builds and starts loading the web view and JS bridge for one end card id, unless the manager
 * already holds a view for that id. It signals the callback after either path. The new view is
 * registered with the shared dispatcher before loading, so broadcasts can reach it. It is stored
 * in the manager maps only after its URL load has started.
 */
package app.torronor;

import android.content.Context;

import app.endcard.EndCardManager;

public class EcLoadTask implements Runnable {

    public final TorroNorManager manager;
    public final int ecId;
    public final Context context;
    public final TorroNorManager.EcCallback callback;

    public EcLoadTask(TorroNorManager manager, int ecId, Context context, TorroNorManager.EcCallback callback) {
        this.manager = manager;
        this.ecId = ecId;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // An id that is already loaded counts as success, so callers may request the same id more
        // than once.
        if (manager.ecWebViews.containsKey(ecId)) {
            callback.onComplete();
            return;
        }

        // The application context keeps the cached view from holding an Activity that may later be
        // destroyed.
        InterceptWebView webView = new InterceptWebView(context.getApplicationContext());
        webView.setListener(manager.new PosClickListener(ecId));
        webView.setType("ec");
        webView.setEcId(ecId);

        EcMessageDispatcher.DispatcherHolder.instance.registerWebView(ecId, webView);

        JsBridge bridge = new JsBridge();
        bridge.attach(0, 1, webView);
        bridge.listener = new TorroNorManager.EcJsBridgeListener(EndCardManager.InstanceHolder.instance.getEndCard(ecId).minWidth);
        bridge.setEcId(ecId);

        String htmlUrl = EndCardManager.InstanceHolder.instance.getEndCard(ecId).url;
        webView.loadUrl(htmlUrl);

        manager.ecWebViews.put(ecId, webView);
        manager.jsBridges.put(ecId, bridge);

        callback.onComplete();
    }
}

/*
 * A WebView that, once intercept areas are set, accepts only down and up touches that land inside
 * them. setInterceptAreas stores the block-list and switches interception on or off.
 * dispatchTouchEvent checks the block-list first and then namedAreas. On touch-up it reports the
 * matching key to the listener before passing the event to the WebView. The constructor installs
 * IntentWebViewClient, so app-scheme navigations leave the view. onMeasure clips the height to the
 * visible window, and scrollTo pins scrolling at the origin.
 */
package app.torronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util2.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InterceptWebView extends WebView {
    
    public static final String TAG = InterceptWebView.class.getSimpleName();
    
    /**
     * Block-list areas, replaced as a whole by setInterceptAreas, which also decides from this
     * list whether interception is on.
     */
    public List<InterceptArea> areas;
    
    /**
     * Concurrent map, so entries can change while touches iterate it; its iteration order is
     * unspecified, so when named areas overlap, which key matches is not fixed.
     */
    public Map<String, InterceptArea> namedAreas = new ConcurrentHashMap<>();

    /**
     * Cleared by both load methods; only setLoaded sets it back to true.
     */
    public boolean loaded;

    public int ecId;

    public int posId;

    public String type;

    public int wvId;

    /**
     * True only while areas is non-empty; named areas on their own do not turn interception on.
     */
    public boolean intercepting;

    public InterceptListener listener;

    @SuppressLint("DrawAllocation")
    public Rect bounds = new Rect();

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With interception off, every event goes through normal WebView handling.
        if (!intercepting) {
            return super.dispatchTouchEvent(event);
        }
        // Under interception only DOWN and UP are considered; MOVE, CANCEL and all other actions
        // fall through to return false and never reach the WebView.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.logDebugTag(TAG, String.format("dispatchTouchEvent, %d, %d, %d, %d", posId, wvId, event.getAction(), event.getEventTime()));
            final float currentX = event.getX();
            final float currentY = event.getY();
            String key = null;
            Logger.logDebugTag(TAG, String.format("inBlockList start, %d, %d", posId, wvId));

            // Touches inside a block-list area are passed through under a fixed key
            String blockListKey = null;
            if (areas != null && !areas.isEmpty()) {
                for (InterceptArea interceptArea : areas) {
                    if (interceptArea.contains(currentX, currentY)) {
                        blockListKey = "blockList";
                        break;
                    }
                }
                if (blockListKey == null) {
                    Logger.logDebugTag(TAG,
                            String.format("inBlockList end, size=%d, %d, %d", areas.size(), posId, wvId));
                }
            } else {
                Logger.logDebugTag(TAG, String.format("inBlockList end, size=0, %d, %d", posId, wvId));
            }
            // A block-list hit takes precedence, so the listener receives "blockList" even when a
            // named area also covers the point.
            if (blockListKey != null) {
                key = blockListKey;
            }
            if (key == null) {
                if (namedAreas != null && !namedAreas.isEmpty()) {
                    for (Map.Entry<String, InterceptArea> entry : namedAreas.entrySet()
                    ) {
                        if (entry.getValue().contains(currentX,currentY)) {
                            key = entry.getKey();
                            break;
                        }
                    }
                }
            }
            if (key != null) {
                // The listener fires only on UP, so one tap gives one callback; the DOWN is still
                // dispatched so the WebView sees a complete press.
                if (event.getAction() == MotionEvent.ACTION_UP){
                    Logger.logDebugTag(TAG,
                            String.format("dispatchTouchEven, intercept success, posKey: %s, %d, %d, %d, %d", key, event.getAction(),
                                    posId, wvId, event.getEventTime()));
                    if (listener != null){
                        listener.onIntercept(key, event.getX(), event.getY());
                    }
                }
                boolean dispatched = super.dispatchTouchEvent(event);
                Logger.logDebugTag(TAG,
                        String.format("intercept success, %d, %d, %d, %d, %b", event.getAction(), posId, wvId,
                                event.getEventTime(), dispatched));
                return dispatched;
            }
        }
        // A touch outside every area is dropped without dispatching; for a DOWN, returning false
        // also tells the parent this view will not take the rest of the gesture.
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public InterceptWebView(Context context) {
        super(context);
        WebSettings webViewSettings = this.getSettings();
        final int currentApiVersion = Build.VERSION.SDK_INT;
        // Script access from file URLs is blocked, while plain file and content access are
        // allowed.
        webViewSettings.setAllowFileAccessFromFileURLs(false);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setBlockNetworkImage(false);
        webViewSettings.setBlockNetworkLoads(false);
        webViewSettings.setBuiltInZoomControls(false);
        // This mode does not last; the later call to LOAD_CACHE_ELSE_NETWORK replaces it.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setDatabaseEnabled(false);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowContentAccess(true);

        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setTextZoom(100);
        webViewSettings.setEnableSmoothTransition(false);
        webViewSettings.setGeolocationEnabled(false);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webViewSettings.setJavaScriptEnabled(true); 
        webViewSettings.setLightTouchEnabled(false);
        webViewSettings.setLoadsImagesAutomatically(true); 
        webViewSettings.setMediaPlaybackRequiresUserGesture(false);
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webViewSettings.setNeedInitialFocus(true);
        webViewSettings.setPluginState(WebSettings.PluginState.OFF); 
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        webViewSettings.setSaveFormData(false);
        webViewSettings.setSavePassword(false);
        webViewSettings.setSupportMultipleWindows(false);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setUseWideViewPort(true);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        // A scale of 0 leaves the choice to the WebView; with the wide viewport and overview mode
        // set here, the content is fitted to the view width.
        setInitialScale(0); 
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        webViewSettings.setLoadWithOverviewMode(true);

        this.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        this.setWebViewClient(new IntentWebViewClient(context));
        this.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is limited to the visible part of the window
        getWindowVisibleDisplayFrame(bounds);
        setMeasuredDimension(getMeasuredWidth(), bounds.bottom);
    }

    public int getEcId() {
        return ecId;
    }

    public int getPosId() {
        return posId;
    }

    public String getType() {
        return type;
    }

    public int getWvId() {
        return wvId;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        // Each new load marks the page as not loaded; a caller must use setLoaded(true) once the
        // page is ready.
        loaded = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        loaded = false;
        super.loadUrl(url);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only logs DOWN and UP results; the superclass decision is returned unchanged.
        boolean intercepted = super.onInterceptTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.logDebugTag(TAG, String.format("onInterceptTouchEvent, %d, %d, %d, %d, %b", ev.getAction(), posId,
                    wvId, ev.getEventTime(), intercepted));
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTouch = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.logDebugTag(TAG, String.format("onTouchEvent, %d, %d, %d, %d, %b", event.getAction(), posId, wvId,
                    event.getEventTime(), onTouch));
        }
        return onTouch;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll request is turned into a scroll to the origin, so content drawn through
        // scrollTo never moves.
        super.scrollTo(0, 0);
    }

    public void setEcId(int ecId) {
        this.ecId = ecId;
    }

    public void setInterceptAreas(List<InterceptArea> interceptAreas) {
        // A null or empty list switches interception off and restores normal touch handling;
        // namedAreas is left as it is.
        intercepting = interceptAreas != null && !interceptAreas.isEmpty();
        Logger.logDebugTag(TAG,
                String.format("setInterceptAreas start, size=%d, %d, %d",
                        (areas == null ? 0 : areas.size()), posId, wvId));
        areas = interceptAreas;
        Logger.logDebugTag(TAG,
                String.format("setInterceptAreas end, size=%d, %d, %d",
                        (interceptAreas == null ? 0 : interceptAreas.size()), wvId, posId));
    }

    public void setListener(InterceptListener listener) {
        this.listener = listener;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWvId(int wvId) {
        this.wvId = wvId;
    }


    /**
     * Receives the matched key ("blockList" or a named area's key) and the view-local coordinates
     * of the UP event.
     */
    public static interface InterceptListener {
        void onIntercept(String posKey, float x, float y);
    }
}

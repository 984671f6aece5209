/*
 * Holds a rectangle given in dp and its pixel bounds. computeBounds must run before contains;
 * until then, every bound is zero.
 */
package app.torronor;

import android.content.Context;

import app.util.DeviceUtil;

public class InterceptArea {

    public float x;  // dp
    public float y;  // dp
    public float width;  // dp
    public float height; // dp
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * If dpToPx scales by 2, then x=10 and width=50 give left=20 and right=120.
     */
    public void computeBounds(Context context) {
        left = DeviceUtil.dpToPx(context, x);
        top = DeviceUtil.dpToPx(context, y);
        final float widthPx = DeviceUtil.dpToPx(context, width);
        final float heightPx = DeviceUtil.dpToPx(context, height);
        right = left + widthPx;
        bottom = top + heightPx;
    }

    public boolean contains(float currentX, float currentY) {
        // All four edges are inclusive, so a touch exactly on the border counts as inside.
        return left <= currentX && currentX <= right && top <= currentY && currentY <= bottom;
    }
}

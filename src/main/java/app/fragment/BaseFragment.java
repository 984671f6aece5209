/*
 * A base Fragment whose onCreate only calls the superclass and whose onViewCreated is overridden
 * empty. It also offers popupView, which builds a modal overlay in code: a full-screen tinted
 * FrameLayout with a white, centred panel holding a message and one action button. getContext()
 * returns null when the fragment is detached, so popupView should be called only while the
 * fragment is attached.
 */
package app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * onViewCreated is left empty, so the superclass version never runs.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
    }

    /**
     * A popup's view: a dimmed screen that keeps the touches, with a message and one button.
     */
    public View popupView(CharSequence message, String button, View.OnClickListener onClick) {
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(0xaa000000);
        // A clickable root consumes every touch, so views under the overlay get no taps. A tap
        // outside the panel does nothing and does not dismiss it.
        root.setClickable(true);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        // The padding values are raw pixels, not dp, so the panel looks smaller on denser screens.
        panel.setPadding(48, 48, 48, 48);
        TextView text = new TextView(getContext());
        text.setTextColor(Color.BLACK);
        text.setText(message);
        Button action = new Button(getContext());
        action.setText(button);
        action.setOnClickListener(onClick);
        panel.addView(text);
        panel.addView(action);
        // WRAP_CONTENT with Gravity.CENTER sizes the panel to its text and button and keeps it in
        // the middle of the dimmed root.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}

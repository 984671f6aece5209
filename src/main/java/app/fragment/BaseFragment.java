package app.fragment;

import android.os.Bundle;
import android.view.View;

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
}

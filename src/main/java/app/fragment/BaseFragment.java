package app.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void J(Bundle bundle) {
        super.J(bundle);
    }

    /**
     * Z is left empty, so the superclass version never runs.
     */
    @Override
    public void Z(View view, Bundle bundle) {
    }
}

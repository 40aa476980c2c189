/*
 * Inflates a screen holding one status text view and lets its owner replace that text through
 * showStatusMessage. The text view is looked up in onCreateView, so showStatusMessage only works
 * once the view exists.
 */
package kr.ne.pridania.CallUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class SIPInitFragment extends Fragment {
    private final String TAG = "SIPInitFragment";

    private View mView;

    private TextView status_msg;

    public SIPInitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_sipinit_layout, container, false);

        status_msg = mView.findViewById(R.id.status_msg);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Replaces the whole text with the given value. status_msg is null until onCreateView has run,
     * so calling this earlier throws.
     */
    public void showStatusMessage(String status_value) {
        status_msg.setText(status_value);
    }
}

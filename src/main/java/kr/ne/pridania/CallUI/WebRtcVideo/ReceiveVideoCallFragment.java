/*
 * Incoming video call screen shown inside VideoCallActivity. The accept and deny buttons forward
 * to the activity's acceptCall and rejectCall. Once the view exists, the caller's display name is
 * looked up from the activity's other-party number and shown. Under any other host activity the
 * buttons do nothing and the name is not set.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;

public class ReceiveVideoCallFragment extends Fragment {
    private static final String TAG = "ReceiveVideoCallFragment";
    private View mView;

    public ReceiveVideoCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getArguments();

        mView = inflater.inflate(R.layout.fragment_direct_video_receive, container, false);
        mView.findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof VideoCallActivity) {
                    ((VideoCallActivity) getActivity()).acceptCall();
                }
            }
        });
        mView.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof VideoCallActivity) {
                    ((VideoCallActivity) getActivity()).rejectCall();
                }
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Done in onViewCreated, after onCreateView has stored mView, so the lookup can find
        // opperNumberTxt; the text shown is whatever getCallNumberName returns for getOppNumber().
        if (getActivity() instanceof VideoCallActivity) {
            String oppNumber = ((VideoCallActivity) getActivity()).getOppNumber();
            String opperNumberName = ((VideoCallActivity) getActivity()).getCallNumberName(oppNumber);
            TextView opperNumberTxt = (TextView) mView.findViewById(R.id.opperNumberTxt);
            opperNumberTxt.setText(opperNumberName);
        }
    }
}

/*
 * Shows an administrator message inside a notification display screen. onCreateView inflates the
 * layout and wires the close button. onViewCreated then asks the host to start its awake timer and
 * reads the notification id, recipient and message from the arguments into fields used by the
 * close button and the text view. Closing cancels the matching notification when an id was given
 * and finishes the host activity.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.MainSeverRequest;
import kr.ne.pridania.aar.LogHelper;

/**
 * A simple {@link Fragment} subclass.
 */
public class NotiAdminFragment extends Fragment {
    private static final String TAG = NotiAdminFragment.class.getSimpleName();

    private View mView;
    private TextView adminMessage;
    /**
     * A value of -1 means there is no notification to cancel. The real id is set from the
     * arguments in onViewCreated, which runs before the close button can be pressed.
     */
    private int notiID = -1;
    private String mAdminMessage;

    private ImageButton closeBtn;

    private String user_id;

    public NotiAdminFragment() {
        // Required empty public constructor
    }

    public static NotiAdminFragment getInstance() {
        return new NotiAdminFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_noti_admin, container, false);

        adminMessage = mView.findViewById(R.id.adminMessage);
        closeBtn = mView.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel notification
                if (notiID != -1) {
                    // Removes the notification with the id that was passed in, so closing the
                    // screen also clears that notification.
                    NotificationManagerCompat.from(getActivity().getApplicationContext()).cancel(notiID);
                }
                getActivity().finish();
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.d(TAG, "onViewCreated");
        startEndDeviceAwakeTimer();

        // Arguments must be set before the view is created, because a null bundle would throw on
        // the first containsKey. Missing keys fall back to -1, an empty recipient and the text "no
        // message".
        Bundle bundle = getArguments();
        notiID = bundle.containsKey("param1") ? bundle.getInt("param1") : -1 ;
        user_id = bundle.containsKey("to") ? bundle.getString("to") : "";
        mAdminMessage = bundle.containsKey("message") ? bundle.getString("message") : "no message";
        adminMessage.setText(mAdminMessage);
    }

    /**
     * Builds a GET request with to_user. When the callback delivers a non-empty string, it
     * replaces both the stored message and the shown text; an empty reply keeps the text taken
     * from the arguments.
     */
    private void requestGetAdminMessage(String to_user) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("to_user", to_user);

        MainSeverRequest mainSeverRequest = new MainSeverRequest(getActivity(), MainSeverRequest.REQUEST_GET_ADMIN_MSG, map);
        mainSeverRequest.setGETMethod();
        mainSeverRequest.setAdminMsgInterface(new MainSeverRequest.GetAdminMsgInterface() {
            @Override
            public void notifyAdminMsg(String msg) {
                if (!msg.isEmpty()) {
                    mAdminMessage = msg;
                    adminMessage.setText(msg);
                }
            }
        });
        mainSeverRequest.execute();
    }

    private void startEndDeviceAwakeTimer() {
        // Only a NotiDisplayActivity host gets the call; under any other host this step is
        // skipped.
        if (getActivity() instanceof NotiDisplayActivity) {
            ((NotiDisplayActivity) getActivity()).startEndDeviceAwakeTimer();
        }
    }
}

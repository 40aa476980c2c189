/*
 * Shows a video conference invitation and lets the user join or dismiss it. onCreateView reads the
 * notification id and flags from the arguments, fills in the invite text with the sender's name,
 * and starts a 30-second timer that closes the host activity if nothing happens. Joining happens
 * through the enter button, or right away in onViewCreated when the notification_call_accept
 * argument is true. To join, the fragment broadcasts the room id to AutoStart, cancels the
 * notification, stops the host's ringtone and the timer, and finishes the activity. The close
 * button only cancels the notification and finishes.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MyBR.AutoStart;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class NotiConferenceFragment extends Fragment {
    private static final String TAG = NotiConferenceFragment.class.getSimpleName();

    /**
     * Length of the invitation window in milliseconds. The timer ticks every 1000 ms, but only
     * onFinish does any work.
     */
    private static final long TIME_OUT_30_SEC = 30000; // 30 seconds

    private View mView;
    /**
     * Kept as a field because goConference reads the room id from it long after onCreateView has
     * returned.
     */
    private Bundle mBundle = null;
    boolean fromNoti, notification_call_accept;
    /**
     * A value of -1 means there is no notification to cancel.
     */
    private int notificationId = -1;
    private CountDownTimer countDownTimer;


    public NotiConferenceFragment() {
        // Required empty public constructor
    }

    public static NotiConferenceFragment getInstance() {
        return new NotiConferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_noti_conference, container, false);

        TextView inviteMsg = mView.findViewById(R.id.inviteMsg);
        RelativeLayout closeBtn = mView.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(onClickListener);
        RelativeLayout enterBtn = mView.findViewById(R.id.enterBtn);
        enterBtn.setOnClickListener(onClickListener);

        // getArguments must not return null here. Every later read goes through this bundle,
        // including the room id read in goConference.
        mBundle = getArguments();

        notificationId = mBundle.getInt("param1", -1);
        fromNoti = mBundle.getBoolean("fromNoti", false);
        notification_call_accept = mBundle.getBoolean("notification_call_accept", false);

        String msg = String.format(getString(R.string.video_conference_invite_msg), mBundle.getString("from_name"));
        inviteMsg.setText(msg);

        // The timer starts before onViewCreated, so an auto-accepted invitation can already cancel
        // it in goConference.
        initEndTimer();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flags were read in onCreateView, which runs first. When the invitation was already
        // accepted, joining therefore happens without waiting for a tap.
        if (notification_call_accept) {
            goConference();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

    }

    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()){
                case R.id.closeBtn:
                    // Dismissing does not stop the timer here; onDestroy cancels it when the
                    // activity goes away.
                    if (notificationId != -1) {
                        NotificationManagerCompat.from(getActivity().getApplicationContext()).cancel(notificationId);
                    }
                    getActivity().finish();
                    break;
                case R.id.enterBtn:
                    LogHelper.d(TAG, "NotiConferenceFragment enterBtn");
                    goConference();
                    break;
            }
        }
    };

    private void goConference() {
        Intent mServiceIntent = new Intent(getContext(), AutoStart.class);
        // The action and the extra key are the same string. The broadcast carries the room id from
        // the arguments and this app's package name.
        mServiceIntent.setAction("kr.ne.pridania.push_video_chat_room_key");
        mServiceIntent.putExtra("kr.ne.pridania.push_video_chat_room_key", mBundle.getString("roomid"));
        mServiceIntent.putExtra("packageName", getActivity().getPackageName());
        getActivity().sendBroadcast(mServiceIntent);

        // Cancel notification
        if (notificationId != -1) {
            NotificationManagerCompat.from(getActivity().getApplicationContext()).cancel(notificationId);
        }

        // Ringtone playback belongs to the host, so it is stopped only when the host is a
        // NotiDisplayActivity.
        if (getActivity() instanceof NotiDisplayActivity) {
            ((NotiDisplayActivity) getActivity()).stopPlayRingtone();
        }

        // Cancelling the timer before finish keeps onFinish from closing the activity a second
        // time.
        if (countDownTimer != null) {
            LogHelper.d(TAG, "NotiConferenceFragment countDownTimer calcel");
            countDownTimer.cancel();
        }

        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");

        // Cancels the timer on any exit, such as the close button or the system destroying the
        // screen, so it can't fire after the fragment is gone.
        if (countDownTimer != null) {
            LogHelper.d(TAG, "countDownTimer calcel");
            countDownTimer.cancel();
        }
    }

    private void initEndTimer() {
        countDownTimer = new CountDownTimer(TIME_OUT_30_SEC, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // After 30 seconds with no choice, the activity closes. The field is then cleared,
                // so onDestroy has no timer left to cancel.
                LogHelper.e(TAG, "CountDownTimer onFinish - initEndTimer auto finish");
                getActivity().finish();
                countDownTimer = null;
            }
        }.start();
    }
}

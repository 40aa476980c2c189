/*
 * A control bar for a video call. Its buttons report clicks through an OnVideoControlEvent
 * callback supplied by setCallback. Mute and speaker state are read back from a
 * CallScreenActivity3 host to tint buttons and choose a toast. Camera on/off is the one state kept
 * here, in cameraEnable. The parent VideoCallFragment's call action decides whether the answer
 * button shows. On Android R and later, the other controls stay hidden while an incoming call
 * waits and are shown again by callConnected.
 */
package kr.ne.pridania.CallUI;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class VideoCallControlFragment3 extends Fragment {
    private static final String TAG = "VideoCallControlFragment3";

    /**
     * Each method matches one button. onVideoCameraEnable receives the camera state after the
     * toggle.
     */
    public interface OnVideoControlEvent {
        void onVideoCallReceive();
        void onVideCallHangUp();
        void onVideoCameraSwitch();
        void onVideoCameraEnable(boolean enable);
        void onVideoCallAudioBtnClick();
        void onVideoCallSpeakerBtnClick();
    }

    private OnVideoControlEvent events;

    // components
    private View controlView;

    private ImageButton button_call_receive;
    private ImageButton button_call_disconnect;

    private ImageButton button_call_switch_camera;
    private ImageButton button_camera_enable;

    private ImageButton button_audio_enable;
    private ImageButton button_audio_level;

    /**
     * Starts as true and is flipped only by the camera button. isVideoEnable exposes it to the
     * host.
     */
    private boolean cameraEnable = true;

    /**
     * Keeps the last toast so logAndToast can cancel it before showing a new one.
     */
    private Toast logToast;

    public VideoCallControlFragment3() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.fragment_videocall_control, container, false);

        button_call_receive = controlView.findViewById(R.id.button_call_receive);
        button_call_disconnect = controlView.findViewById(R.id.button_call_disconnect);

        button_call_switch_camera = controlView.findViewById(R.id.button_call_switch_camera);
        button_camera_enable = controlView.findViewById(R.id.button_camera_enable);

        button_audio_enable = controlView.findViewById(R.id.button_audio_enable);
        button_audio_level = controlView.findViewById(R.id.button_audio_level);

        button_call_receive.setOnClickListener(clickListener);
        button_call_disconnect.setOnClickListener(clickListener);
        button_call_switch_camera.setOnClickListener(clickListener);
        button_camera_enable.setOnClickListener(clickListener);
        button_audio_enable.setOnClickListener(clickListener);
        button_audio_level.setOnClickListener(clickListener);

        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // An outgoing call ("send_call") hides the answer button. Otherwise, on R and later, a
        // visible answer button means the other controls are hidden. This runs on every start,
        // followed by a re-tint from current state.
        if (VideoCallFragment.class.isInstance(getParentFragment())) {
            boolean isViewReceiveBtn = ((VideoCallFragment) getParentFragment()).checkCallAction("send_call");
            if (isViewReceiveBtn)
                button_call_receive.setVisibility(View.GONE);
            else {
                // ROS일 경우 수신대기 중 컨트롤 버튼 감춤
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && button_call_receive.getVisibility() == View.VISIBLE)
                    setVisibilityForROS(false);
            }
        }

        updateVideoBtn();
        updateAudioBtn();
        updateSpeakerBtn();
    }

    // ROS일 경우 카메라 전환, 카메라 on/off, 음소거, 스피커 버튼 표시 여부 설정
    private void setVisibilityForROS(boolean isVisible) {
        if (isVisible) {
            button_call_switch_camera.setVisibility(View.VISIBLE);
            button_camera_enable.setVisibility(View.VISIBLE);
            button_audio_enable.setVisibility(View.VISIBLE);
            button_audio_level.setVisibility(View.VISIBLE);
        }
        else {
            button_call_switch_camera.setVisibility(View.GONE);
            button_camera_enable.setVisibility(View.GONE);
            button_audio_enable.setVisibility(View.GONE);
            button_audio_level.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only for incoming ("receive_call") calls: it hides the answer button and, on R and
     * later, restores the controls. Outgoing calls are left unchanged.
     */
    public void callConnected() {
        if (VideoCallFragment.class.isInstance(getParentFragment())) {
            boolean isReceiveState = ((VideoCallFragment) getParentFragment()).checkCallAction("receive_call");
            if (isReceiveState) {
                button_call_receive.setVisibility(View.GONE);

                // ROS일 경우 컨트롤 View 처리
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setVisibilityForROS(true);
                }
            }
        }
    }

    /**
     * Until a callback is set, every button click is ignored.
     */
    public void setCallback(OnVideoControlEvent callback) {
        this.events = callback;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (events == null)
                return;

            int id = v.getId();

            if (id == R.id.button_call_receive)
                events.onVideoCallReceive();
            else if (id == R.id.button_call_disconnect)
                events.onVideCallHangUp();
            else if (id == R.id.button_call_switch_camera)
                events.onVideoCameraSwitch();
            else if (id == R.id.button_camera_enable) {
                // Flipping first means the toast, tint and callback all see the new value. For
                // example, true becomes false, which shows camera_mute, applies the selected tint
                // and reports false.
                cameraEnable = !cameraEnable;

                if (cameraEnable)
                    logAndToast(R.string.call_video_call_camera_unmute);
                else
                    logAndToast(R.string.call_video_call_camera_mute);

                updateVideoBtn();

                events.onVideoCameraEnable(cameraEnable);
            }
            else if (id == R.id.button_audio_enable) {
                // The callback runs before the mute status is read, so the toast reflects whatever
                // the activity reports afterwards. This branch does not re-tint the button;
                // updateAudioBtn does that.
                events.onVideoCallAudioBtnClick();

                if (getAudioMuteStatus())
                    logAndToast(R.string.call_video_call_audio_mute);
                else
                    logAndToast(R.string.call_video_call_audio_unmute);
            }
            else if (id == R.id.button_audio_level) {
                // Same order as the audio branch: toggle via the callback, then read the speaker
                // state back for the toast.
                events.onVideoCallSpeakerBtnClick();

                if (getSpeakerOnStatus())
                    logAndToast(R.string.call_video_call_speaker_on);
                else
                    logAndToast(R.string.call_video_call_speaker_off);
            }
        }
    };

    /**
     * The tint is inverted: the button shows as selected when the camera is off.
     */
    private void updateVideoBtn() {
        if (CallScreenActivity3.class.isInstance(getActivity()))
            ((CallScreenActivity3) getActivity()).setSelectColorFilter(button_camera_enable, !cameraEnable);
    }

    public void updateAudioBtn() {
        boolean isAudioMute = getAudioMuteStatus();

        if (CallScreenActivity3.class.isInstance(getActivity()))
            ((CallScreenActivity3) getActivity()).setSelectColorFilter(button_audio_enable, isAudioMute);
    }

    public void updateSpeakerBtn() {
        boolean isSpeakerOn = getSpeakerOnStatus();

        if (CallScreenActivity3.class.isInstance(getActivity()))
            ((CallScreenActivity3) getActivity()).setSelectColorFilter(button_audio_level, isSpeakerOn);
    }

    public boolean isVideoEnable() {
        return cameraEnable;
    }

    /**
     * Returns false when the host activity is not a CallScreenActivity3, including when
     * getActivity is null.
     */
    private boolean getAudioMuteStatus() {
        boolean isAudioMuted = false;

        if (CallScreenActivity3.class.isInstance(getActivity()))
            isAudioMuted = ((CallScreenActivity3) getActivity()).getAudioMuteStatus();

        LogHelper.d(TAG, "getAudioMuteStatus = " + isAudioMuted);

        return isAudioMuted;
    }

    private boolean getSpeakerOnStatus() {
        boolean isSpeakerOn = false;

        if (CallScreenActivity3.class.isInstance(getActivity()))
            isSpeakerOn = ((CallScreenActivity3) getActivity()).getSpeakerOnStatus();

        LogHelper.d(TAG, "getSpeakerStatus = " + isSpeakerOn);

        return isSpeakerOn;
    }

    /**
     * Cancelling the previous toast lets rapid clicks replace the message instead of queuing
     * several.
     */
    private void logAndToast(int resource) {
        if (logToast != null)
            logToast.cancel();

        logToast = Toast.makeText(getContext(), resource, Toast.LENGTH_SHORT);
        logToast.show();
    }
}

/*
 * Runs the screen of a one-to-one video call. Before connection it goes full screen, shows the
 * other party's name, number and avatar, starts the local camera preview and embeds a child
 * control fragment. After onCallConnected it shrinks the local preview to a corner pane, hands the
 * remote renderer to the engine and reports its audio and video state. Frames from the
 * VoipInterfaceApi engine reach the two SurfaceViewRenderers through ProxyVideoSink objects, whose
 * targets are set during setup and cleared in onDestroyView before the renderers are released. The
 * caller or callee role and most actions (accept, hang up, mute, speaker, fallback to audio) go
 * through the hosting CallScreenActivity3.
 */
package kr.ne.pridania.CallUI;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.VideoConference.CustomView.VideoOpperFrameLayout;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.aar.VoipInterfaceApi;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Expects to be hosted by CallScreenActivity3. Under any other activity, checkCallAction returns
 * false for any non-empty argument, the name falls back to the unknown-caller string, the number
 * and avatar stay null, mute reads as off, and control callbacks guarded by isInstance do nothing.
 */
public class VideoCallFragment extends Fragment {
    private static final String TAG = "VideoCallFragment";
    /**
     * Percentage applied to both the window width and the window height in updateLocalVideoView,
     * so it sets the pane's height as well as its width; e.g. a 1080x2340 window gives a 270x585
     * local pane.
     */
    private static final int VIDEO_CONNECTED_WIDTH = 25;

    // 전면카메라 여부
    private boolean switchCamera = true;
    // 화면 탭 등에 의한 하단 컨트롤 UI 표시 변경
    private boolean callControlFragmentVisible = true;
    // 내화면 렌더러
    private SurfaceViewRenderer localRenderer;
    // 상대방 화면 렌더러
    private SurfaceViewRenderer remoteRenderer;
    // 상대방 제스처 디텍터
    private GestureDetector remoteGestureDetector;

    // 내화면에 대한 webrtc 지원 클래스
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    // 상대방화면에 대한 webrtc 지원 클래스
    private final ProxyVideoSink remoteScreenShareProxyVideoSink = new ProxyVideoSink();

    // 전역 webrtc 기본 클래스
    private EglBase rootEglBase;
    // 접속 정보 UI
    private TextView videoCallStatusOpperInfo;
    // time update 상태
    private TextView videoCallStatusTextView;
    // 상대방 정보
    private RelativeLayout videoCallOpperUserInfoLayout;
    // 상대방 사진
    private ImageView videoChatPhoto;
    // 상대방 이름
    private TextView videoCallOpperName;
    // 상대방 번호
    private TextView videoCallOpperNum;
    // fragment view
    private View mView;

    // Control UI
    private VideoCallControlFragment3 videoControlFragment;

    // remote view layout
    private kr.ne.pridania.MainMenuUI.VideoConference.CustomView.VideoOpperFrameLayout remote_video_layout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself; mView must be set before createComponent, which looks up every child view
        // in it.
        mView = inflater.inflate(R.layout.video_call_fragment, container, false);

        createComponent();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time a view is created, so each new view gets fresh renderers, a new control
        // fragment and the pre-connect texts, matching the release done in onDestroyView.
        showPreConnectCallUI();
    }

    private void createComponent() {
        videoCallStatusOpperInfo = mView.findViewById(R.id.videoCallStatusOpperInfo);
        videoCallStatusTextView = mView.findViewById(R.id.videoCallStatusTextView);
        videoCallOpperUserInfoLayout = mView.findViewById(R.id.videoCallOpperUserInfoLayout);
        videoChatPhoto = mView.findViewById(R.id.videoChatPhoto);
        videoCallOpperName = mView.findViewById(R.id.videoCallOpperName);
        videoCallOpperNum = mView.findViewById(R.id.videoCallOpperNum);
        localRenderer = mView.findViewById(R.id.local_video_view_renderer);
        remote_video_layout = mView.findViewById(R.id.remote_video_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        try {
            // Each resume restarts the engine's camera source and re-enables audio; any exception
            // is only logged, so the screen keeps running even if the source fails to start.
            VoipInterfaceApi.getSharedInstance().startVideoSource();
            VoipInterfaceApi.getSharedInstance().setAudioEnabled(true);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onResume " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        try {
            // Counterpart of onResume: the camera stops and audio is disabled while the fragment
            // is paused.
            VoipInterfaceApi.getSharedInstance().stopVideoSource();
            VoipInterfaceApi.getSharedInstance().setAudioEnabled(false);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPause " + e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");

        // Sink targets are cleared inside releaseVideoResource before the renderers are released,
        // and the window flags set at startup are then restored.
        releaseVideoResource();
        clearVideoScreenSize();
    }

    // 접속 전 화면 보여줌
    // 상대방 프로필 보여줌
    private void showPreConnectCallUI() {
        LogHelper.d(TAG, "showPreConnectCallUI");

        // 비디오 채팅은 full screen
        setVideoScreenSize();

        // 상대방 프로필 보여줌
        showOpperUserInfo();

        // 내화면 보여줌
        initVideo();

        // The role string comes from the host activity; if it is neither "receive_call" nor
        // "send_call", only an error is logged and the status text keeps its layout value.
        if (checkCallAction("receive_call")) {
            showReceivePreConnectCallUI();
        } else if (checkCallAction("send_call")) {
            showSendPreConnectCallUI();
        } else {
            LogHelper.e(TAG, "showPreConnectCallUI abnormal checkCallAction");
        }
    }

    // 접속 전 발신 화면
    private void showSendPreConnectCallUI() {
        LogHelper.d(TAG, "showSendPreConnectCallUI");
        videoCallStatusTextView.setText(R.string.call_send_video_call_desc);
    }

    // 접속 전 화면 수신
    private void showReceivePreConnectCallUI() {
        LogHelper.d(TAG, "showReceivePreConnectCallUI");
        videoCallStatusTextView.setText(R.string.call_receive_video_call_desc);
    }

    private void initVideo() {
        // Both renderers are initialised with the engine's EGL context, so this assignment must
        // come before createRemoteRenderer, which also reads rootEglBase.
        rootEglBase = VoipInterfaceApi.getSharedInstance().getRootEglBase();

        localRenderer.init(rootEglBase.getEglBaseContext(), null);
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCallControlFragmentVisibility();
            }
        });
        // The proxy points at the renderer now, but frames only arrive once setLocalRenderer hands
        // the proxy to the engine.
        localProxyVideoSink.setTarget(localRenderer);

        // Created before createRemoteRenderer because the remote renderer's touch listener
        // forwards every event to this detector.
        remoteGestureDetector = new GestureDetector(getContext(), new RemoteRendererGestureListener());

        createRemoteRenderer();

        // false selects the pre-connect layout: the local preview fills its view with ASPECT_FILL
        // scaling.
        updateLocalVideoView(false);

        // Must run before anything calls toggleCallControlFragmentVisibility, onCallConnected or
        // sendAudioVideoEnable, all of which use videoControlFragment.
        createVideoControlFragment();

        // Below Android 11 both roles start the camera preview at once; on Android 11 and later
        // only the caller does, and the callee starts it in onCallConnected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            setLocalRenderer();
        } else {
            // android 11 이상에서는 발신자만 여기서 카메라를 켜고, 수신자는 접속 후에 켠다.
            if (checkCallAction("send_call")) {
                setLocalRenderer();
            }
        }
    }

    // 내화면 설정
    private void setLocalRenderer() {
        // A false result only logs and shows a toast; the call carries on without a local preview.
        boolean result = VoipInterfaceApi.getSharedInstance().setLocalRenderer(localProxyVideoSink);
        if (result != true) {
            LogHelper.e(TAG, "initVideo Local camera renderer set Error");
            Toast.makeText(getContext(), R.string.call_video_call_do_not_support_camera, Toast.LENGTH_SHORT).show();
        }
    }

    // 상대방 화면 설정
    private void createRemoteRenderer() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to remote_video_layout only at the end, after the
        // renderer inside it is fully configured; the admin control button in this shared layout
        // is hidden.
        View serverScreenShareVideoLayout = inflater.inflate(R.layout.remote_videoview_renderer, null);
        serverScreenShareVideoLayout.findViewById(R.id.adminControlBtn).setVisibility(View.GONE);

        remoteRenderer = serverScreenShareVideoLayout.findViewById(R.id.remote_video_view_renderer);

        // The renderer events are only logged; no layout reacts to the remote resolution.
        remoteRenderer.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                LogHelper.d(TAG, "onFrameResolutionChanged remote resolution videoWidth = " + videoWidth + " , videoHeight = " + videoHeight + " , rotation = " + rotation);
            }
        });
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer.setMirror(false);
        remoteRenderer.setClickable(true);
        // Returns the detector's result, so single taps and long presses on the remote video are
        // handled by RemoteRendererGestureListener.
        remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return remoteGestureDetector.onTouchEvent(event);
            }
        });

        remoteScreenShareProxyVideoSink.setTarget(remoteRenderer);

        remote_video_layout.addView(serverScreenShareVideoLayout);
    }

    // 영상제어 화면 설정
    private void createVideoControlFragment() {
        videoControlFragment = new VideoCallControlFragment3();
        videoControlFragment.setCallback(onVideoControlEvent);

        // Uses the child fragment manager so the control fragment lives inside this fragment;
        // executePendingTransactions runs the commit at once, so the control fragment is added
        // before initVideo returns and callControlFragmentVisible starts as true to match the show
        // here.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.call_control_fragment_container, videoControlFragment);
        fragmentTransaction.show(videoControlFragment);
        fragmentTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Called by the host when speaker state changes; does nothing before
     * createVideoControlFragment has run.
     */
    public void updateSpeakerBtn() {
        if (null != videoControlFragment) {
            videoControlFragment.updateSpeakerBtn();
        }
    }

    public void updateMuteBtn() {
        getAudioMuteStatus();
        if (null != videoControlFragment) {
            videoControlFragment.updateAudioBtn();
        }
    }

    /**
     * A status of 1 means on and any other value off. Both off: mic-muted icon plus the video-off
     * banner; video only: mic-muted icon and no banner; audio only: the audio-only banner; both
     * on: nothing shown. E.g. audioStatus 1, videoStatus 0 takes the third branch.
     */
    public void updateRemoteMuteUI(int audioStatus, int videoStatus) {
        boolean isRemoteVideoOn = 1 == videoStatus;
        boolean isRemoteAudioOn = 1 == audioStatus;

        ImageView audioMuteImage = mView.findViewById(R.id.audioMuteImage);

        ImageView muteExtraImage = mView.findViewById(R.id.muteExtraImage);
        TextView muteExtraText = mView.findViewById(R.id.muteExtraText);
        LinearLayout muteExtraLayout = mView.findViewById(R.id.muteExtraLayout);

        if (false == isRemoteVideoOn && false == isRemoteAudioOn) {
            audioMuteImage.setVisibility(View.VISIBLE);

            muteExtraImage.setBackgroundResource(R.drawable.ic_con_videocam_off_white);
            muteExtraText.setText(R.string.vidoe_chat_video_off);
            muteExtraLayout.setVisibility(View.VISIBLE);
        } else if (true == isRemoteVideoOn && false == isRemoteAudioOn) {
            audioMuteImage.setVisibility(View.VISIBLE);
            muteExtraLayout.setVisibility(View.GONE);
        } else if (false == isRemoteVideoOn && true == isRemoteAudioOn) {
            audioMuteImage.setVisibility(View.GONE);

            muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
            muteExtraText.setText(R.string.vidoe_chat_audio_only);
            muteExtraLayout.setVisibility(View.VISIBLE);
        } else {
            audioMuteImage.setVisibility(View.GONE);
            muteExtraLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the flag so the next tap shows the controls again; unlike the toggle, it does not
     * check isAdded.
     */
    public void hideCallControlFragment() {
        callControlFragmentVisible = false;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.hide(videoControlFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    private void toggleCallControlFragmentVisibility() {
        // Until the control fragment is attached, taps are ignored and the flag is left unchanged,
        // keeping the flag in step with the real visibility.
        if (!videoControlFragment.isAdded()) {
            return;
        }
        // Show/hide call control fragment
        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            fragmentTransaction.show(videoControlFragment);
        } else {
            fragmentTransaction.hide(videoControlFragment);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    private void updateLocalVideoView(boolean iceConnected) {
        LogHelper.d(TAG, "updateLocalVideoView iceConnected = " + iceConnected);
        if (iceConnected) {
            // Margins of 16dp left and 28dp top are converted to pixels for the current screen
            // density.
            int leftPaddingInPixels = (int) CommUtil.convertDpToPixel(16, getContext());
            int topPaddingInPixels = (int) CommUtil.convertDpToPixel(28, getContext());
            RelativeLayout localVideoLayout = mView.findViewById(R.id.local_video_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) localVideoLayout.getLayoutParams();

            layoutParams.setMargins(leftPaddingInPixels, topPaddingInPixels, 0, 0);
            localVideoLayout.setLayoutParams(layoutParams);

            // 내 화면의 크기를 창 크기의 비율로 정한다.
            Point currentWindowMetricsSize = CommUtil.getCurrentWindowMetricsSize(getActivity());
            // Integer arithmetic truncates; e.g. a 1081-pixel width gives 1081*25/100 = 270.
            int iPaneWidth = (currentWindowMetricsSize.x * VIDEO_CONNECTED_WIDTH) / 100;
            int iPaneHeight = (currentWindowMetricsSize.y * VIDEO_CONNECTED_WIDTH) / 100;
            LogHelper.e(TAG, "updateLocalVideoView subWidth = " + iPaneWidth);
            LogHelper.e(TAG, "updateLocalVideoView subHeight = " + iPaneHeight);

            layoutParams = (RelativeLayout.LayoutParams) localRenderer.getLayoutParams();
            layoutParams.width = iPaneWidth;
            layoutParams.height = iPaneHeight;
            localRenderer.setLayoutParams(layoutParams);
            // Passes the new pane size to the renderer directly with a null holder after its
            // layout params change.
            localRenderer.surfaceChanged(null, PixelFormat.RGBA_8888, iPaneWidth, iPaneHeight);
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
            // 접속상태가 아닐때는 꽉찬 상태로 보여준다.
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }
        // switchCamera is true for the front camera, so the preview is mirrored only while the
        // front camera is in use.
        localRenderer.setMirror(switchCamera);
        localRenderer.requestLayout();
    }

    // 전송화면이었는지 수신화면이었는지 체크한다.
    public boolean checkCallAction(String callAction) {
        // Compares against the host's call action, or against "" when the host is not
        // CallScreenActivity3; callAction itself must not be null.
        if (callAction.equals(CallScreenActivity3.class.isInstance(getActivity()) ? ((CallScreenActivity3) getActivity()).getCallAction() : "")) {
            return true;
        }else {
            return  false;
        }
    }

    // 상대방 정보를 보여준다.
    public void showOpperUserInfo() {
        showOpperName();
        showOpperNumber();
        showOpperAvater();
    }

    // 상대방 이름을 보여준다.
    private void showOpperName() {
        videoCallOpperName.setText(getOpperName());
    }

    // 상대방 이름을 가져온다.
    private String getOpperName() {
        // Default shown when the host is not CallScreenActivity3.
        String opperName = getString(R.string.call_unknown_incomming_call);
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            opperName = ((CallScreenActivity3) getActivity()).getOpperName();
        }
        return opperName;
    }

    // 상대방 번호를 보여준다.
    private void showOpperNumber() {
        // The number may be null when the host is not CallScreenActivity3 and is passed to the
        // formatter as is; displayVideoCallOpperInfo later reads the formatted text from this
        // view.
        videoCallOpperNum.setText(CommUtil.changePhoneNumberFormat(getOpperNumber()));
    }

    // 상대방 번호를 가져온다
    private String getOpperNumber() {
        String opperNumber = null;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            opperNumber = ((CallScreenActivity3) getActivity()).getOpperNumber();
        }

        return opperNumber;
    }

    // 상대방 아바타 이미지를 보여준다.
    private void showOpperAvater() {
        displayAvatarImage(getOpperAvatar());
    }

    // 상대방 아바타 이미지를 가져온다.
    private String getOpperAvatar() {
        String avatarUrl = null;
        if (CallScreenActivity3.class.isInstance(getActivity())) {
            avatarUrl = ((CallScreenActivity3) getActivity()).getOpperAvatar();
        }

        return avatarUrl;
    }

    // 상대방 아바타 이미지를 표시한다.
    public void displayAvatarImage(String avatarUrl) {
        // A null or empty URL loads nothing, so the image view keeps whatever its layout defines.
        if (null != avatarUrl && !avatarUrl.isEmpty()) {
            String fullAvatarUrl = ChatUtils.convertThumbFullPath(avatarUrl);

            // Glide.with(this fragment) ties the load to the fragment's lifecycle; dontAnimate
            // shows the image without a transition.
            Glide.with(VideoCallFragment.this)
                    .load(fullAvatarUrl)
                    .dontAnimate()
                    .into(videoChatPhoto);
        }
    }

    // 영상통화 컨트롤 버튼을 누르면 호출되는 콜백
    VideoCallControlFragment3.OnVideoControlEvent onVideoControlEvent = new VideoCallControlFragment3.OnVideoControlEvent() {
        @Override
        public void onVideoCallReceive() {
            LogHelper.d(TAG, "onVideoCallReceive");
            if (CallScreenActivity3.class.isInstance(getActivity()))
                ((CallScreenActivity3) getActivity()).requestCallAccept("onVideoControlEvent");
        }

        @Override
        public void onVideCallHangUp() {
            LogHelper.d(TAG, "onVideCallHangUp");
            if (CallScreenActivity3.class.isInstance(getActivity()))
                ((CallScreenActivity3) getActivity()).onVideCallHangUp();
        }

        @Override
        public void onVideoCameraSwitch() {
            LogHelper.d(TAG, "onVideoCameraSwitch");
            // The switch result is applied inside runOnUiThread because it changes localRenderer,
            // a view; mirroring then follows the camera actually selected.
            VoipInterfaceApi.getSharedInstance().switchCamera(new PridaniaRTC.CameraSwitchInterface() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.d(TAG, "onVideoCameraSwitch " + isFrontCamera);
                            switchCamera = isFrontCamera;
                            localRenderer.setMirror(switchCamera);
                            localRenderer.requestLayout();
                        }
                    });
                }
            });
        }

        @Override
        public void onVideoCameraEnable(boolean b) {
            LogHelper.d(TAG, "onVideoCameraEnable = " + b);
            // The local video-off icon is shown exactly when the camera is disabled, then the
            // engine is updated and the new state is sent to the other side.
            ImageView videoMuteImage = mView.findViewById(R.id.local_videoMuteImage);
            if (b == true) {
                videoMuteImage.setVisibility(View.GONE);
            } else {
                videoMuteImage.setVisibility(View.VISIBLE);
            }
            VoipInterfaceApi.getSharedInstance().setVideoEnabled(b);

            sendAudioVideoEnable();
        }

        @Override
        public void onVideoCallAudioBtnClick() {
            LogHelper.d(TAG, "onVideoCallAudioBtnClick");
            if (CallScreenActivity3.class.isInstance(getActivity())) {
                ((CallScreenActivity3) getActivity()).callMute();
            }

            // Called after callMute so the state it sends is read after the activity has handled
            // the mute request.
            sendAudioVideoEnable();
        }

        @Override
        public void onVideoCallSpeakerBtnClick() {
            LogHelper.d(TAG, "onVideoCallSpeakerBtnClick");
            if (CallScreenActivity3.class.isInstance(getActivity())) {
                ((CallScreenActivity3) getActivity()).callSpeaker();
            }
        }
    };

    // 접속 상태가 되면..
    public void onCallConnected() {
        LogHelper.d(TAG, "onCallConnected");

        // 접속 상태에서는 상대방 정보를 표시하지 않는다.
        videoCallOpperUserInfoLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // android 11 이상에서 수신자는 접속 후에 카메라를 켠다.
            if (checkCallAction("receive_call")) {
                // The callee's camera preview starts here on Android 11 and later, as deferred by
                // initVideo.
                setLocalRenderer();
            }
        }

        // 하단에 접속된 후의 상대방 정보 출력
        displayVideoCallOpperInfo();

        // 내 화면의 위치와 크기를 조정한다.
        updateLocalVideoView(true);

        // 상대방 화면 설정한다.
        setRemoteRenderer();

        // Lets the control fragment switch to its connected state.
        videoControlFragment.callConnected();

        // Sends the current audio and video state once at connection; later camera and mute
        // changes resend it.
        sendAudioVideoEnable();
    }

    // 상대방에게 오디오, 비디오 사용 상태를 보낸다.
    private void sendAudioVideoEnable() {
        // Video state comes from the control fragment and audio from the activity's mute flag,
        // inverted; e.g. not muted with the camera on sends {"audio":"1","video":"1"}.
        boolean isVideo = videoControlFragment.isVideoEnable();
        boolean audioEnable = !getAudioMuteStatus();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("audio", audioEnable ? "1" : "0");
            jsonObject.put("video", isVideo ? "1" : "0");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error sendAudioVideoEnable " + e.getMessage());
        }

        LogHelper.d(TAG, "sendAudioVideoEnable " + jsonObject.toString());
        VoipInterfaceApi.getSharedInstance().pridaNiaSipSendTextInfo(jsonObject.toString());
    }

    // 오디어 mute 값을 가져온다.
    private boolean getAudioMuteStatus() {
        boolean audioMuteStatus = false;
        // Defaults to not muted when the host is not CallScreenActivity3.
        if (CallScreenActivity3.class.isInstance(getActivity()))
            audioMuteStatus = ((CallScreenActivity3) getActivity()).getAudioMuteStatus();
        return audioMuteStatus;
    }

    // 상대방 보여질 화면을 설정한다.
    private void setRemoteRenderer() {
        // If the engine rejects the remote sink, a toast is shown and the host is asked to switch
        // to an audio call.
        if (VoipInterfaceApi.getSharedInstance().setRemoteRenderer(remoteScreenShareProxyVideoSink)) {
            LogHelper.e(TAG, "setRemoteRenderer ok");
        } else {
            LogHelper.e(TAG, "setRemoteRenderer failed.. change audio call screen");
            Toast.makeText(getContext(), R.string.call_video_call_change_voice_call, Toast.LENGTH_LONG).show();
            // 상대방 화면 설정에 실패하면 음성통화로 변경한다.
            if (CallScreenActivity3.class.isInstance(getActivity())) {
                ((CallScreenActivity3) getActivity()).changeAudioCall();
            }
        }
    }

    // 비디오 화면 크기를 전체화면으로 설정한다.
    private void setVideoScreenSize() {
        // Hides the status and navigation bars in sticky immersive mode for the whole activity
        // window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // 비디오 화면 Full Size를 해제한다.
    private void clearVideoScreenSize() {
        // Drops the full-screen flags so the status bar returns, while navigation stays hidden in
        // sticky immersive mode.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // 본 Fragment의 하단에 접속된 후의 상대방 정보 출력하도록 한다.
    private void displayVideoCallOpperInfo() {
        String opperInfo;
        // Reads the texts set by showOpperUserInfo, so it must run after them; e.g. name "A" and
        // number "123" give "A(123)", and an empty number gives just "A".
        if (videoCallOpperNum.getText().toString().isEmpty()) {
            opperInfo = videoCallOpperName.getText().toString();
        } else {
            opperInfo = videoCallOpperName.getText().toString() + "(" + videoCallOpperNum.getText().toString() + ")";
        }
        videoCallStatusOpperInfo.setText(opperInfo);
        videoCallStatusOpperInfo.setVisibility(View.VISIBLE);
    }

    // 접속 시간을 표시한다.
    public void updateCallDuration(String msg) {
        // Called by the host with preformatted text; after connection it replaces the pre-connect
        // description in the same view.
        videoCallStatusTextView.setText(msg);
    }

    // 화면을 위한 resource를 release 한다.
    private void releaseVideoResource() {
        // Each proxy target is cleared before its renderer is released; setTarget and onFrame
        // share a lock, so a frame already being delivered finishes first and later frames are
        // dropped. Nulling the fields makes a second call do nothing.
        localProxyVideoSink.setTarget(null);
        if (null != localRenderer) {
            localRenderer.release();
            localRenderer = null;
        }

        remoteScreenShareProxyVideoSink.setTarget(null);
        if (null != remoteRenderer) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
    }

    /**
     * 상대방 화면 탭(컨트롤 UI 표시 변경)과 길게 누르기(크기 변경) 처리
     */
    private class RemoteRendererGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            LogHelper.d(TAG, "onSingleTapConfirmed");
            toggleCallControlFragmentVisibility();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            LogHelper.d(TAG, "onLongPress");

            // Toggles both dimensions between MATCH_PARENT and WRAP_CONTENT; any width other than
            // MATCH_PARENT, including a fixed size, switches to MATCH_PARENT.
            ViewGroup.LayoutParams params = remoteRenderer.getLayoutParams();

            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                LogHelper.d(TAG, "change MATCH_PARENT -> WRAP_CONTENT");
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                Toast.makeText(getContext(), R.string.video_conference_zoom_out, Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.d(TAG, "change WRAP_CONTENT -> MATCH_PARENT");
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                Toast.makeText(getContext(), R.string.video_conference_zoom_in, Toast.LENGTH_SHORT).show();
            }

            remoteRenderer.setLayoutParams(params);
            remoteRenderer.requestLayout();
        }
    }

    /**
     * Provides a level of indirection for dynamically setting the target of a {@code VideoSink}.
     */
    static private class ProxyVideoSink implements VideoSink {
        /**
         * Written by setTarget and read by onFrame, which can run on different threads; both are
         * synchronized on the proxy instance.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // A null target means setup has not finished or the renderer has been released; such
            // frames are logged and dropped.
            if (target == null) {
                LogHelper.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
}

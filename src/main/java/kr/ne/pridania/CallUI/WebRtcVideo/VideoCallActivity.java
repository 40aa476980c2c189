/*
 * Runs a one-to-one WebRTC video call screen that either places a call ("send_call") or answers
 * one ("receive_call"). Signaling runs over a socket.io helper that joins a room and relays SDP
 * and ICE, while PeerConnectionClient feeds local and remote SurfaceViewRenderers. onCreate reads
 * the intent and user record, binds a call-screen service, and for an outgoing or accepted call
 * runs createVideoCallResource. That builds the EGL context, capturer, peer client, audio manager,
 * control fragment and finally the socket, whose connect event starts joinRoom. Most callbacks
 * post to the UI thread and stop once isError is set; disconnect tears everything down in a fixed
 * order.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.AudioManager.AppRTCAudioManager;
import kr.ne.pridania.CallUI.VideoCallSettingsActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceCallControlFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.CustomView.PercentFrameLayout;
import kr.ne.pridania.MainMenuUI.VideoConference.CustomView.VideoOpperFrameLayout;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionClient;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionEvents;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionParameters;
import kr.ne.pridania.MainMenuUI.VideoConference.ProxyVideoSink;
import kr.ne.pridania.MainMenuUI.VideoConference.RemoteViewRender;
import kr.ne.pridania.MainMenuUI.VideoConference.Util.UnhandledExceptionHandler;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.ContactSearcher;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Owns every call resource for one room. The fields below are shared by the lifecycle methods, the
 * peer and signaling callbacks, and the invite dialogs, so most handlers post their work to the UI
 * thread before reading or writing them.
 */
public class VideoCallActivity extends BaseAppCompatActivity {
    static final String TAG = "VideoCallActivity";

    /**
     * Fallbacks used when the capture-size or fps preference strings cannot be split into two
     * parts or parsed as integers.
     */
    private static final int DEFAULT_VIDEO_FPS = 30;
    private static final int DEFAULT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT = 720;

    /**
     * Id of a placeholder renderer that tmpAddPeer registers before any remote user exists. It
     * stays in remoteRendererHashMap, which is why onIceDisconnected treats a size of 1 as meaning
     * that no real remote user is left.
     */
    private static final String TEMP_VIEW = "tempView";

    /**
     * One RemoteViewRender per peer id: a signaling socket id, or TEMP_VIEW. Entries are created
     * lazily by getRemoteRender. Visible order is taken from remote_video_layout's children, not
     * from this map, so requestChangeTopPosition leaves the map untouched.
     */
    private LinkedHashMap<String, RemoteViewRender> remoteRendererHashMap = new LinkedHashMap<>();

    private PeerConnectionParameters peerConnectionParameters;
    private EglBase rootEglBase;
    private PeerConnectionClient peerConnectionClient;
    private SurfaceViewRenderer localRender;
    private ConferenceCallControlFragment videoControlFragment;
    private PercentFrameLayout localVideoLayout;
    private VideoOpperFrameLayout remote_video_layout;
    private AppRTCAudioManager appRTCAudioManager = null;
    private UserInfo userInfo;
    /**
     * True between onResume and onPause and cleared by disconnect. disconnectWithErrorMessage uses
     * it to choose between showing a dialog and tearing down at once, and onConfigurationChanged
     * only records the new orientation while it is true.
     */
    private boolean activityRunning;
    private boolean callControlFragmentVisible = true;
    /**
     * Chooses the local preview layout in updateLocalVideoView: false shows the preview full-size
     * while connecting, true shrinks it into a corner once a peer's ICE connects.
     */
    private boolean iceConnected;
    /**
     * One-way latch set by reportError. Every signaling and peer callback checks it and drops its
     * work after the first error, so nothing is sent while the error dialog or teardown is
     * pending.
     */
    private boolean isError;
    /**
     * Starts true in initValue and becomes false only when the camera permission is missing. It
     * then disables video in PeerConnectionParameters, so no capturer is created, and onPause and
     * onResume skip starting and stopping the video source.
     */
    private boolean videoSupport;
    /**
     * Mirror flag for the local preview. It starts true because createCameraCapturer prefers the
     * front camera, and it is overwritten with the reported facing in onCameraSwitchDone.
     */
    private boolean switchCamera = true;
    private RendererCommon.ScalingType scalingType;
    private AlertDialog errorDialog;
    private int mCurOrientation;
    private SocketIOWebRtcSignalProcess socketIoWebRtcSignalProcess;
    /**
     * All of these are filled from intent extras in initIntentValue. A missing extra leaves the
     * field null, and that also replaces the "call" default of inviteType.
     */
    private String call_Action = null;
    private String oppNumber = null;
    private String mRoomKey = null;
    private String inviteType = "call";
    private String share_message = null;

    public static final int REQ_CALL_SCREEN_SERVICE_HANGUP = 500;

    private Toast mLocalMsgToast = null;

    /**
     * Position and size handed to localVideoLayout.setPosition. The connecting set fills the
     * layout at 0,0 with 100 by 100. The connected set shrinks it to 25 by 25 at 5,5 in portrait,
     * or at 1,10 in landscape.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 5;
    private static final int LOCAL_Y_CONNECTED = 5;
    private static final int LOCAL_X_CONNECTED_LAND = 1;
    private static final int LOCAL_Y_CONNECTED_LAND = 10;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private static final int LOCAL_WIDTH_CONNECTED_LAND = 25;
    private static final int LOCAL_HEIGHT_CONNECTED_LAND = 25;

    /**
     * Sits between the capturer and localRender so the renderer can be detached (setTarget(null))
     * in disconnect before it is released.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();

    /**
     * Extras from the notification that opened the activity. "fullscreen" shows the incoming-call
     * fragment; "accept" builds resources and joins the room at once.
     */
    private boolean notification_call_fullscreen = false;
    private boolean notification_call_accept = false;
    /**
     * Passed unchanged to VideoCallUtil.rejectCall; it is overwritten from the intent and may be
     * null.
     */
    private String isInviteCall = "N";

    /**
     * Phone number to display name, filled from the intent, from server lookups and from
     * onContactList. Dialogs and remote name labels fall back to the raw number when a key is
     * absent.
     */
    private Map<String, String> nameMap = new HashMap<>();

    /**
     * 초대할 연락처 목록(메신저 사용자 검색)
     */
    private List<VideoCallContactInfo> videoCallContactInfoList = new ArrayList<>();
    /**
     * Set once the first peer's ICE connects. After that, playRingBackTone does nothing, so a late
     * join ack cannot restart the ringback.
     */
    private boolean isConnectOtherUser = false;

    /**
     * Only an incoming call has a notification to clear, keyed by the room key; outgoing calls
     * skip this.
     */
    private void removeCallNotification() {
        if ("receive_call".equals(call_Action)) {
            VideoCallUtil.removeCallNotification(this, mRoomKey);
        }
    }

    private ImageView audioMuteImage;
    private TextView dataGuideText;
    private TextView waitingText;
    private LinearLayout muteExtraLayout;
    private ImageView muteExtraImage;
    private TextView muteExtraText;

    /**
     * Order matters here: flags and the user record are loaded first, the layout must be set
     * before setComponent looks up views, and the call-screen service is started before any call
     * resources exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setOwnerActivity(this);

        LogHelper.d(TAG, "DirectVideoCallActivity onCreate");

        // Registers a callback that swallows the back button, so leaving the call requires the
        // hang-up control.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Marks the call screen as active in the application object; disconnect clears it.
        setRunningCallActivity(true);

        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);


        initValue();
        initIntentValue();
        initBroadcastReceiver();
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // the activity is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Must precede setComponent and every findViewById below.
        setContentView(R.layout.activity_webrtc_video_call);

        setComponent();
        // Binding through mConnection leads to onServiceConnected, which hands the service this
        // activity's Messenger; onDestroy unbinds only if mBound was set.
        VideoCallScreenService.startCallScreenService(this, mConnection);

        // An outgoing call builds resources now. An incoming call may show the ringing fragment,
        // build resources, or both, depending on the two notification flags. With neither flag
        // set, nothing is built until acceptCall runs.
        if ("send_call".equals(call_Action)) {
            createVideoCallResource();
        } else if ("receive_call".equals(call_Action)) {
            if (notification_call_fullscreen) {
                // 수신 화면 보여주기
                showReceiveVideoCallFragment();
            }

            if (notification_call_accept) {
                createVideoCallResource();
            }
        } else {
            // Any other or missing call_action cannot be handled, so the notification is cleared
            // and the activity closes.
            LogHelper.e(TAG, "finish by wrong call action type");
            removeCallNotification();
            finish();
        }
    }

    /**
     * 영상통화 초기 단계 해야할 작업 처리
     */
    private void createVideoCallResource() {
        // Called once per call, either from onCreate or from acceptCall when peerConnectionClient
        // is still null.
        LogHelper.d(TAG, "createVideoCallResource");

        // Answering or placing the call makes the incoming-call notification obsolete.
        removeCallNotification();

        // Missing camera permission does not abort the call: videoSupport is cleared before
        // PeerConnectionParameters is built, so the call proceeds audio-only and the permission
        // hint view is shown.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 카메라 권한 없음
                LogHelper.e(TAG, "startActionIDialCall permission not granted - android.permission.CAMERA");
                Toast.makeText(this, R.string.video_call_no_camera_permission, Toast.LENGTH_SHORT).show();
                videoSupport = false;
                // 권한이 미허용됬음을 표시
                findViewById(R.id.cameraPermission).setVisibility(View.VISIBLE);
            }
        }

        // Capture size and fps come from shared preferences, and the bitrate is the raw
        // VIDEO_BITRATE extra string, which onLocalDescription parses later.
        peerConnectionParameters =
                new PeerConnectionParameters(videoSupport, getCameraCaptureSizeWidth(), getCameraCaptureSizeHeight(), getCameraFps(),
                        getIntent().getStringExtra("VIDEO_BITRATE"), "VP8");

        // One EGL context shared by localRender and every remote renderer, so it must exist before
        // tmpAddPeer calls getRemoteRender; onDestroy releases it only after disconnect has
        // released the renderers.
        rootEglBase = EglBase.create();
        localRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setZOrderMediaOverlay(true);
        localRender.setOnClickListener(clickScreenListener);

        // Frames reach the screen only once the proxy has a target; updateLocalVideoView then
        // applies the connecting layout because iceConnected is still false.
        localProxyVideoSink.setTarget(localRender);
        updateLocalVideoView();

        // Create peer connection client.
        peerConnectionClient =
                new PeerConnectionClient(VideoCallActivity.this.getApplicationContext(), rootEglBase, localProxyVideoSink, peerConnectionParameters,
                        peerConnectionEvents, false);

        peerConnectionClient.setTagName(TAG);

        // The factory must exist before createInternalResource. The capturer is attached between
        // the two and stays null when video is disabled or no camera could be opened.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);

        VideoCapturer videoCapturer = null;
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }
        peerConnectionClient.setVideoCapturer(videoCapturer);

        peerConnectionClient.createInternalResource();

        // Posts creation of the placeholder peer and its renderer to the UI thread.
        tmpAddPeer(TEMP_VIEW);

        initAudio();

        // The control fragment must exist before updateLocalMuteUI, which reads its camera and
        // audio state.
        createUIFragment();

        updateLocalMuteUI();

        // The socket is created last so that its connect event, which leads to joinRoom, finds the
        // peer client, renderers and audio manager ready.
        createIOSocketResource();
    }

    /**
     * Any exception from initSocket tears down resources through disconnect(true), which does not
     * call finish.
     */
    private void createIOSocketResource() {

        // Create socket.io signaling resource
        socketIoWebRtcSignalProcess = new SocketIOWebRtcSignalProcess(VideoCallActivity.this, ioSignalingEvents);
        socketIoWebRtcSignalProcess.setTagName(TAG);


        try {
            socketIoWebRtcSignalProcess.initSocket(mRoomKey, userInfo.user_sip_id);
        } catch (Exception e) {
            e.printStackTrace();
            disconnect(true);
        }
    }

    /**
     * Restores per-call flags and loads the stored user record; userInfo.user_sip_id is later used
     * for the socket, callConnect, joinRoom logging and native SMS invites.
     */
    private void initValue() {
        isError = false;
        iceConnected = false;
        switchCamera = true;
        videoSupport = true;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        userInfo = DBManager.getInstance(VideoCallActivity.this).selectUserInfo();
    }

    /**
     * Reads routing and display extras. When displayName is absent, an asynchronous lookup fills
     * nameMap later, so a name shown before it finishes falls back to the number.
     */
    private void initIntentValue() {
        Intent intentValue = getIntent();
        call_Action = intentValue.getStringExtra("call_action");
        oppNumber = intentValue.getStringExtra("oppNumber");

        mRoomKey = intentValue.getStringExtra("roomKey");
        inviteType = intentValue.getStringExtra("inviteType");
        share_message = intentValue.getStringExtra("share_message");

        LogHelper.d(TAG, "initIntentValue call_Action[" + call_Action + "], oppNumber[" + oppNumber + "], mRoomKey[" + mRoomKey + "]");
        notification_call_accept = intentValue.getBooleanExtra("notification_call_accept", false);
        notification_call_fullscreen = intentValue.getBooleanExtra("notification_call_fullscreen", false);

        isInviteCall = intentValue.getStringExtra("isInviteCall");

        LogHelper.d(TAG, "call_fullscreen[" + notification_call_fullscreen + "], call_accept[" + notification_call_accept + "]");

        String displayName = intentValue.getStringExtra("displayName");
        if (displayName == null) {
            // 수신 상대 이름 찾기
            findAndSaveCallNumberName(oppNumber);
        } else {
            nameMap.put(oppNumber, displayName);
        }
    }

    /**
     * 부재중통화 타입 발생
     */
    private BroadcastReceiver mVideoCallMissedBroadcast = new BroadcastReceiver() {
        // Closes the activity when a missed-call broadcast arrives for this room while the
        // incoming-call screen is still showing. A missed call for another room, or one arriving
        // after the call was answered, is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String roomKey = intent.getStringExtra("roomKey");
            String from_number = intent.getStringExtra("from_number");

            LogHelper.d(TAG, "mVoipEventSessionInProgress roomKey[" + roomKey + "], from_number[" + from_number + "]");

            FrameLayout receiveCallLayout = findViewById(R.id.receive_videocall_fragement_container);

            if (mRoomKey.equals(roomKey) && (receiveCallLayout.getVisibility() == View.VISIBLE)) {
                // 걸려온 부재는 현재 수신 전화이니..
                LogHelper.d(TAG, "now receive full screen.. so finish activity");
                finish();
            }
        }
    };

    /**
     * Registered with the local broadcast manager in onCreate and removed in onDestroy.
     */
    private void initBroadcastReceiver() {
        // 부재중 통화 등록
        LocalBroadcastManager.getInstance(this).registerReceiver(mVideoCallMissedBroadcast, new IntentFilter("missed_video_call"));
    }

    private void unRegisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoCallMissedBroadcast);
    }

    /**
     * Attached to localRender so a tap on the local preview shows or hides the call controls.
     */
    View.OnClickListener clickScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogHelper.d(TAG, "clickScreenListener");
            toggleCallControlFragmentVisibility();
        }
    };

    /**
     * Resolves views and gives remote_video_layout the current orientation so it can arrange
     * remote tiles.
     */
    private void setComponent() {
        localVideoLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
        localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view_renderer);

        remote_video_layout = (VideoOpperFrameLayout) findViewById(R.id.remote_video_layout);

        mCurOrientation = getCurOrientation();
        if (mCurOrientation == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.d(TAG, "ORIENTATION_PORTRAIT");
        } else if (mCurOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogHelper.d(TAG, "ORIENTATION_LANDSCAPE");
        }
        remote_video_layout.setOrientation(mCurOrientation);

        muteExtraLayout = findViewById(R.id.muteExtraLayout);
        muteExtraImage = findViewById(R.id.muteExtraImage);
        muteExtraText = findViewById(R.id.muteExtraText);

        audioMuteImage = findViewById(R.id.audioMuteImage);

        waitingText = findViewById(R.id.waitingText);
        dataGuideText = findViewById(R.id.dataGuideText);
    }

    /**
     * Replaces whatever fragment is in the receive container and makes the container visible;
     * mVideoCallMissedBroadcast tests that visibility to decide whether the call is still ringing.
     */
    private void showReceiveVideoCallFragment() {
        LogHelper.d(TAG, "createReceiveVideoCallFragment");

        ReceiveVideoCallFragment receiveVideoCallFragment = new ReceiveVideoCallFragment();
        receiveVideoCallFragment.setArguments(new Bundle());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.receive_videocall_fragement_container, receiveVideoCallFragment);
        fragmentTransaction.commit();

        FrameLayout fragement_container = findViewById(R.id.receive_videocall_fragement_container);
        fragement_container.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden after a successful join, so a later missed-call broadcast no longer closes the
     * activity.
     */
    private void hideReceiveVideoCallFragment() {
        FrameLayout fragement_container = findViewById(R.id.receive_videocall_fragement_container);
        fragement_container.setVisibility(View.GONE);
    }

    /**
     * Picks the Camera2 or Camera1 enumerator. If no camera opens, it reports an error, which sets
     * isError and starts the error dialog or teardown, and returns null.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2()) {
            LogHelper.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            LogHelper.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * The preference defaults to the camera2 string, so without a stored choice Camera2 is used
     * whenever the device supports it. A stored value other than that string forces Camera1.
     */
    private boolean useCamera2() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String camera2 = getString(R.string.camera2);
        String camera2KeyValue = sharedPreferences.getString("pref_video_call_camera_key", camera2);

        return Camera2Enumerator.isSupported(this) && TextUtils.equals(camera2KeyValue, camera2);
    }

    /**
     * Makes two passes over the device names: front-facing cameras first, then any other. The
     * first capturer that is created wins, and an empty list or all-null results give null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        LogHelper.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                LogHelper.d(TAG, "Creating front facing camera capturer. deviceName = " + deviceName);
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        LogHelper.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                LogHelper.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Stops sending video and mutes the local microphone while the activity is not visible.
     * localAudioEnable also refreshes the mute UI.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        activityRunning = false;
        if (peerConnectionClient != null) {
            if (videoSupport) {
                peerConnectionClient.stopVideoSource();
            }
            peerConnectionClient.setAudioEnabled(false);
            // Ensure mixer not receiving stream when activity is paused.
            localAudioEnable(false);
        }
    }

    /**
     * Restarts video and re-enables the microphone only if the control fragment still shows audio
     * as on, so a user mute survives pause and resume. isClickSettingBtn is cleared here because
     * returning from settings ends that exemption.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        activityRunning = true;
        isClickSettingBtn = false;

        if (peerConnectionClient != null) {
            if (videoSupport) {
                peerConnectionClient.startVideoSource();
            }
            boolean localAudioEnable = videoControlFragment.isAudioEnable();
            if (localAudioEnable) {
                // 마이크 작동
                peerConnectionClient.setAudioEnabled(true);
                localAudioEnable(true);
            }
        }

        // When the activity is visible again, the service's floating window is hidden.
        hideCallServiceWindow();
    }

    /**
     * Leaving the screen asks the service to show its floating call window, subject to the checks
     * in showCallServiceWindow.
     */
    @Override
    protected void onStop() {
        super.onStop();
        showCallServiceWindow();
    }

    /**
     * Repositions the local preview for the new orientation and tells the remote layout. Errors
     * are only logged so a rotation cannot crash the call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            LogHelper.d(TAG, "onConfigurationChanged");
            updateLocalVideoView();

            remote_video_layout.setOrientation(newConfig.orientation);

            if (activityRunning) {
                mCurOrientation = newConfig.orientation;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onConfigurationChanged " + e.getMessage());
        }
    }

    private int getCurOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private void createUIFragment() {
        createVideoControlFragment();
    }

    /**
     * 하단 동작 버튼들 fragment 생성
     */
    private void createVideoControlFragment() {
        // The fragment receives this activity's intent extras as arguments and starts shown or
        // hidden according to callControlFragmentVisible.
        videoControlFragment = new ConferenceCallControlFragment();
        videoControlFragment.setCallback(videoControlEvent);
        videoControlFragment.setArguments(getIntent().getExtras());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.call_control_fragment_container, videoControlFragment);
        if (callControlFragmentVisible) {
            fragmentTransaction.show(videoControlFragment);
        } else {
            fragmentTransaction.hide(videoControlFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * 영상 통화 초대
     */
    private void showInviteVideoCallDialogFragment() {
        // Opens the invite dialog; it can use getContactSearchList and the invite methods below.
        LogHelper.d(TAG, "showInviteVideoCallDialogFragment");

        inviteVideoCallDialogFragment webrtcVideoCallFragment = new inviteVideoCallDialogFragment();
        webrtcVideoCallFragment.show(getSupportFragmentManager(), "WebrtcVideoCallFragment");
    }

    /**
     * 화면 Toast 메시지 보여주기
     *
     * @param msgId
     */
    private void showLocalToast(int msgId) {
        try {
            String localMsg = getString(msgId);
            showLocalToast(localMsg);
        } catch (Exception e) {
            LogHelper.e(TAG, "showLocalToast " + e.getMessage());
        }
    }

    /**
     * Cancels any earlier toast first so quick repeats replace each other instead of queuing. A
     * null message does nothing, and an empty one only cancels.
     */
    private void showLocalToast(String localMsg) {
        if (localMsg == null) {
            return;
        }

        if (mLocalMsgToast != null) {
            mLocalMsgToast.cancel();
        }

        if (!localMsg.isEmpty()) {
            mLocalMsgToast = Toast.makeText(VideoCallActivity.this, localMsg, Toast.LENGTH_SHORT);
            mLocalMsgToast.show();
        }
    }

    /**
     * 동작 fragment보여줄지 결정
     */
    private void toggleCallControlFragmentVisibility() {
        // Ignored until the fragment is attached. If the fragment's admin menu is open, a tap
        // closes that menu and leaves the fragment's visibility unchanged.
        LogHelper.d(TAG, "toggleCallControlFragmentVisibility = " + callControlFragmentVisible);
        if (!videoControlFragment.isAdded()) {
            return;
        }

        if (videoControlFragment.isAdminMenuShowing()) {
            videoControlFragment.hideAdminOptonMenu();
            return;
        }

        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            fragmentTransaction.show(videoControlFragment);
        } else {
            fragmentTransaction.hide(videoControlFragment);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Audio 매니져 초기화 & 스피커 사용 설정, 헤드폰 및 블루투스 자동 인식 설정
     */
    private void initAudio() {
        LogHelper.d(TAG, "Initializing the audio manager...");
        // Builds the audio manager for this call direction; start must follow
        // setAudioEventCallback so that early events reach the callback.
        appRTCAudioManager = AppRTCAudioManager.create(this, "false", call_Action);
        appRTCAudioManager.setAudioEventCallback(audioEventCallback);
        // Start AppRTCAudioManager.
        appRTCAudioManager.start(null);
    }

    /**
     * Only logs the event; the three recognised events have empty branches.
     */
    AppRTCAudioManager.AudioEventCallback audioEventCallback = new AppRTCAudioManager.AudioEventCallback() {
        @Override
        public void notifyAudioEvent(AppRTCAudioManager.AudioEvent audioEvent) {
            LogHelper.d(TAG, "audioEventCallback = " + audioEvent);
            if (audioEvent == AppRTCAudioManager.AudioEvent.BT_CONNECTED) {
            } else if (audioEvent == AppRTCAudioManager.AudioEvent.WIRED_CONNECTED) {
            } else if (audioEvent == AppRTCAudioManager.AudioEvent.BT_SCO_DISCONNECT) {
            }
        }
    };

    /**
     * Posted to the UI thread because getRemoteRender creates views and initialises renderers.
     */
    private void tmpAddPeer(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.addPeer(id, true, getRemoteRender(id));
            }
        });
    }

    /**
     * Before ICE connects, the preview fills the layout using scalingType (aspect fill). After
     * that, it becomes a 25 by 25 inset with aspect fit, placed by the current orientation. For
     * example, landscape gives setPosition(1, 10, 25, 25).
     */
    private void updateLocalVideoView() {
        try {
            if (iceConnected) {
                int cur_ori = getCurOrientation();

                int start_x = (cur_ori == Configuration.ORIENTATION_PORTRAIT) ? LOCAL_X_CONNECTED : LOCAL_X_CONNECTED_LAND;
                int start_y = (cur_ori == Configuration.ORIENTATION_PORTRAIT) ? LOCAL_Y_CONNECTED : LOCAL_Y_CONNECTED_LAND;

                localVideoLayout.setPosition(start_x, start_y, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
                localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                localVideoLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            }

            // Applies the mirror flag in both states and forces a relayout so the new position
            // takes effect.
            localRender.setMirror(switchCamera);
            localRender.requestLayout();
        } catch (Exception e) {
            LogHelper.e(TAG, "error updateLocalVideoView " + e.getMessage());
        }
    }

    /**
     * Callers must ensure peerConnectionClient is non-null; onPause and the control callback check
     * before calling.
     */
    private void localAudioEnable(boolean isEnabled) {
        peerConnectionClient.setAudioEnabled(isEnabled);
        updateLocalMuteUI();
    }

    /**
     * Informs both the media track and the signaling side, each only if it exists, then redraws
     * the local mute indicators.
     */
    private void localVideoEnable(boolean isVideoEnabled) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(isVideoEnabled);
        }
        if (socketIoWebRtcSignalProcess != null) {
            socketIoWebRtcSignalProcess.setVideoEnabled(isVideoEnabled);
        }

        updateLocalMuteUI();
    }

    /**
     * Reads camera and audio state from the control fragment. Without video support, only the
     * microphone icon changes and the "audio only" banner always shows. With video, the four
     * on/off combinations choose the mic icon, the banner text and icon, and whether localRender
     * is visible.
     */
    private void updateLocalMuteUI() {
        boolean isVideoEnabled = videoControlFragment.isCameraEnable();
        boolean isAudioEnabled = videoControlFragment.isAudioEnable();

        if (!videoSupport) {
            if (isAudioEnabled) {
                // 음성만 사용, 마이크작동정지 아이콘 감춤
                audioMuteImage.setVisibility(View.GONE);

                muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
                muteExtraText.setText(R.string.vidoe_chat_audio_only);
                muteExtraLayout.setVisibility(View.VISIBLE);
            } else {
                audioMuteImage.setVisibility(View.VISIBLE);

                muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
                muteExtraText.setText(R.string.vidoe_chat_audio_only);
                muteExtraLayout.setVisibility(View.VISIBLE);
            }

            return;
        }

        if (!isVideoEnabled && !isAudioEnabled)   // 전부끔
        {
            audioMuteImage.setVisibility(View.VISIBLE);

            muteExtraImage.setBackgroundResource(R.drawable.ic_con_videocam_off_white);
            muteExtraText.setText(R.string.vidoe_chat_video_off);
            muteExtraLayout.setVisibility(View.VISIBLE);

            localRender.setVisibility(View.INVISIBLE);

        } else if (isVideoEnabled && !isAudioEnabled) //오디오 끔
        {
            audioMuteImage.setVisibility(View.VISIBLE);
            muteExtraLayout.setVisibility(View.GONE);

            localRender.setVisibility(View.VISIBLE);
        } else if (!isVideoEnabled && isAudioEnabled) //비디오 끔
        {
            audioMuteImage.setVisibility(View.GONE);

            muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
            muteExtraText.setText(R.string.vidoe_chat_audio_only);
            muteExtraLayout.setVisibility(View.VISIBLE);

            localRender.setVisibility(View.INVISIBLE);
        } else // 전부 작동
        {
            audioMuteImage.setVisibility(View.GONE);
            muteExtraLayout.setVisibility(View.GONE);

            localRender.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both mute overlays on a remote tile; used when that peer starts screen sharing.
     * Unknown ids are logged and ignored.
     */
    private void updateRemoteMuteUI(String id) {
        if (!remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "no remote user = " + id);
            return;
        }

        RemoteViewRender remoteRender = remoteRendererHashMap.get(id);
        remoteRender.audioMuteImage.setVisibility(View.GONE);
        remoteRender.muteExtraLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up an existing entry only and never creates one.
     */
    private RemoteViewRender getScreenShareRemoteRender(final String id) {
        if (remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "getScreenShareRemoteRender id " + id);
            return remoteRendererHashMap.get(id);
        }

        return null;
    }

    /**
     * Creates the tile on first request and returns the cached one afterwards. Both the camera and
     * screen-share renderers of a tile are initialised on the shared EGL context and feed touches
     * to the same gesture detector, so taps behave the same in either mode.
     */
    private RemoteViewRender getRemoteRender(final String id) {

        if (!remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "create remote render = " + id);
            RemoteViewRender remoteRender = new RemoteViewRender(VideoCallActivity.this, new GestureListener(id));

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View remote_view = inflater.inflate(R.layout.remote_videoview_renderer, null);

            // The admin control in the shared tile layout is hidden for one-to-one calls.
            remote_view.findViewById(R.id.adminControlBtn).setVisibility(View.GONE);

            SurfaceViewRenderer tmpRemoteRenderer = (SurfaceViewRenderer) remote_view.findViewById(R.id.remote_video_view_renderer);
            tmpRemoteRenderer.init(rootEglBase.getEglBaseContext(), null);
            tmpRemoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            tmpRemoteRenderer.setMirror(false);
            tmpRemoteRenderer.setClickable(true);
            tmpRemoteRenderer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return remoteRender.gestureDetector.onTouchEvent(event);
                }
            });

            SurfaceViewRenderer tmpScreenShareRenderer = (SurfaceViewRenderer) remote_view.findViewById(R.id.remote_screen_share_video_view_renderer);
            tmpScreenShareRenderer.init(rootEglBase.getEglBaseContext(), null);
            tmpScreenShareRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            tmpScreenShareRenderer.setMirror(false);
            tmpScreenShareRenderer.setClickable(true);
            tmpScreenShareRenderer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return remoteRender.gestureDetector.onTouchEvent(event);
                }
            });

            ImageView audioMuteImage = remote_view.findViewById(R.id.audioMuteImage);
            TextView remoteNameTextView = remote_view.findViewById(R.id.remoteName);

            LinearLayout muteExtraLayout = remote_view.findViewById(R.id.muteExtraLayout);
            ImageView muteExtraImage = remote_view.findViewById(R.id.muteExtraImage);
            TextView muteExtraText = remote_view.findViewById(R.id.muteExtraText);

            remoteRender.id = id;
            remoteRender.view = remote_view;
            remoteRender.remoteRenderer = tmpRemoteRenderer;
            remoteRender.remoteScreenShareRenderer = tmpScreenShareRenderer;
            // Remote frames flow through the tile's proxy sinks to these renderers; disconnect
            // detaches the sinks before releasing the renderers.
            remoteRender.remoteProxyVideoSink.setTarget(tmpRemoteRenderer);
            remoteRender.remoteScreenShareProxyVideoSink.setTarget(tmpScreenShareRenderer);

            remoteRender.audioMuteImage = audioMuteImage;
            remoteRender.remoteNameTextView = remoteNameTextView;
            // The name starts blank and is filled in addRemoteVideoView once the peer's number is
            // known.
            remoteRender.remoteNameTextView.setText("");

            remoteRender.muteExtraLayout = muteExtraLayout;
            remoteRender.muteExtraImage = muteExtraImage;
            remoteRender.muteExtraText = muteExtraText;

            remoteRendererHashMap.put(id, remoteRender);
        }

        return remoteRendererHashMap.get(id);
    }

    /**
     * When the settings screen returns RESULT_OK, capture size and fps are re-read from
     * preferences and applied to the running capturer; other results change nothing.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() != RESULT_OK) {
                return;
            }

            LogHelper.d(TAG, "onActivityResult REQUEST_SETTINGS");
            setCameraCaptureSize();
        }
    });

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            //do nothing
        }
    };

    // Peer connection events.
    PeerConnectionEvents peerConnectionEvents = new PeerConnectionEvents() {
        // Sends the local SDP as an offer when this side initiated with the peer, otherwise as an
        // answer. It then caps the video bitrate for that peer.
        @Override
        public void onLocalDescription(final SessionDescription sdp, final String targetId, final boolean initiator,
                                       final boolean isScreenShare) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (socketIoWebRtcSignalProcess != null) {
                        PeerConnectionClient.Peer peer = peerConnectionClient.getPeerInfo(targetId);

                        if (peer != null) {
                            LogHelper.d(TAG, "onLocalDescription peer.user_number[" + peer.user_number + "]");
                        }

                        if (initiator) {
                            socketIoWebRtcSignalProcess.sendOfferSdp(sdp, targetId);
                        } else {
                            socketIoWebRtcSignalProcess.sendAnswerSdp(sdp, targetId);
                        }
                    }

                    // A null, empty or "Default" VIDEO_BITRATE leaves the bitrate untouched. For
                    // example, "800" caps it at 800, while "0" or a negative number is parsed and
                    // skipped.
                    if (!TextUtils.isEmpty(peerConnectionParameters.videoBitrate) && !peerConnectionParameters.videoBitrate.equalsIgnoreCase("Default")) {
                        int maxBitrate = Integer.parseInt(peerConnectionParameters.videoBitrate);
                        if (maxBitrate > 0) {
                            LogHelper.d(TAG, "Set video maximum bitrate: " + maxBitrate);
                            peerConnectionClient.setVideoMaxBitrate(targetId, maxBitrate);
                        }
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate, final String targetId, final boolean isScreenShare) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (socketIoWebRtcSignalProcess != null) {
                        socketIoWebRtcSignalProcess.sendLocalIceCandidate(candidate, targetId);
                    }
                }
            });
        }

        @Override
        public void onIceConnected(final String targetId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onIceConnected id = " + targetId);

                    iceConnected = true;
                    isConnectOtherUser = true;


                    updateLocalVideoView();

                    addRemoteVideoView(targetId);

                    // 보낸 상대 전화번호
                    PeerConnectionClient.Peer peer = peerConnectionClient.getPeerInfo(targetId);

                    socketIoWebRtcSignalProcess.callConnect(userInfo.user_sip_id, peer.user_number);

                    stopRingBackTone();

                    waitingText.setVisibility(View.INVISIBLE);

                    // 마이크 및 벨 제어
                    if (appRTCAudioManager != null) {
                        appRTCAudioManager.setCallInCommunication();
                    }
                }
            });
        }

        @Override
        public void onScreenShareIceConnected(final String targetId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onScreenShareIceConnected id = " + targetId);

                    if (remoteRendererHashMap.containsKey(targetId)) {
                        remoteRendererHashMap.get(targetId).setScreenShareMode(true);
                        updateScreenShareMode();
                        updateRemoteMuteUI(targetId);
                    }
                }
            });
        }

        @Override
        public void onIceDisconnected(final String targetId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onIceDisconnected id = " + targetId);

                    if (remoteRendererHashMap.containsKey(targetId)) {
                        removeRemoteVideoView(targetId);
                    }

                    // 1명만 있는 경우 로컬 화면 크게 보여지도록 updateLocalVideoView호출
                    if (remoteRendererHashMap.size() == 1) {
                        iceConnected = false;
                        updateLocalVideoView();
                    }
                }
            });
        }

        @Override
        public void onScreenShareIceDisconnected(final String targetId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onScreenShareIceDisconnected id = " + targetId);
                    if (remoteRendererHashMap.containsKey(targetId)) {
                        remoteRendererHashMap.get(targetId).setScreenShareMode(false);
                        updateScreenShareMode();
                    }
                }
            });
        }

        @Override
        public void onPeerConnectionError(final String description) {
            reportError(description);
        }

        @Override
        public void onCameraSwitchDone(boolean frontCamera) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switchCamera = frontCamera;
                    localRender.setMirror(switchCamera);
                    localRender.requestLayout();
                }
            });
        }
    };

    // 영상통화 초기화 이벤트
    SocketIOWebRtcSignalProcess.IOSignalingEvents ioSignalingEvents = new SocketIOWebRtcSignalProcess.IOSignalingEvents() {
        @Override
        public void onSocketConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDirectVideoCallAction();
                }
            });
        }

        @Override
        public void onCreateOfferPeerConnection(String socket_id, String user_number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (peerConnectionClient != null) {
                        LogHelper.i(TAG, "onCreateOfferPeerConnection socket_id[" + socket_id + "], user_number[" + user_number + "]");
                        peerConnectionClient.addPeer(socket_id, user_number, true, getRemoteRender(socket_id));

                        peerConnectionClient.createOffer(socket_id);
                    }
                }
            });
        }

        @Override
        public void onCreateAnswerPeerConnection(String socket_id, String user_number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (peerConnectionClient != null) {
                        LogHelper.i(TAG, "onCreateAnswerPeerConnection socket_id[" + socket_id + "], user_number[" + user_number + "]");
                        peerConnectionClient.addPeer(socket_id, user_number, false, getRemoteRender(socket_id));
                    }
                }
            });
        }

        @Override
        public void onRemoteDescription(final SessionDescription sdp, final String targetId, boolean initiator) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (peerConnectionClient != null) {
                        LogHelper.d(TAG, "onRemoteDescription initiator = " + initiator);

                        peerConnectionClient.setRemoteDescription(sdp, targetId);
                        if (!initiator) {
                            peerConnectionClient.createAnswer(targetId);
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoteIceCandidate(final IceCandidate candidate, final String targetId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        LogHelper.d(TAG, "now isError true");
                        return;
                    }

                    if (peerConnectionClient != null) {
                        peerConnectionClient.addRemoteIceCandidate(candidate, targetId);
                    }
                }
            });
        }

        @Override
        public void onConnectError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoCallActivity.this, R.string.alert_dialog_message_check_server, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onInvaildUser() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.e(TAG, "onInvaildUser FAIL");
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(R.string.login_bridge_auth_failed);
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VideoCallActivity.this.finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onAllreadyCallEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(R.string.video_call_already_end_call);
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VideoCallActivity.this.finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onDisconnectingOtherUser(String _socketId, String _socketNum) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onDupLogin() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRingBackTone();

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(R.string.alert_dialog_message_another_device_login);
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VideoCallActivity.this.finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onHangup(String from) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(R.string.video_call_end);
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VideoCallActivity.this.finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onRejectCall(String user_number, String from_number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRingBackTone();

                    final String displayName = getCallNumberName(user_number);

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(displayName + " 님이 영상통화를 거절하였습니다.");
                    builder.setCancelable(true);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onHangupFromOtherUser(final String user_number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoCallActivity.this, user_number + " 님이 통화를 종료하였습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * 연락처 수신...
         *
         * @param nums
         */
        @Override
        public void onContactList(JSONArray nums) {
            // Runs on the thread that delivered the event, not on the UI thread. It rebuilds the
            // invite list from scratch and also fills nameMap.
            videoCallContactInfoList.clear();

            for (int i = 0; i < nums.length(); i++) {
                try {
                    JSONObject tmpJson = nums.getJSONObject(i);

                    String username = "";
                    String phonenums = "";

                    // Items without "username" or without "nums" are skipped.
                    if (tmpJson.has("username")) {
                        username = tmpJson.getString("username");
                    } else continue;

                    if (tmpJson.has("nums")) {
                        try {
                            // "nums" is itself a JSON array encoded as a string. For example,
                            // {"username":"Kim","nums":"[{\"nums\":\"111\"},{\"nums\":\"222\"}]"}
                            // yields two list entries, Kim/111 and Kim/222. An inner object
                            // without "nums" still adds an entry with an empty number.
                            phonenums = tmpJson.getString("nums");

                            JSONArray phones = new JSONArray(phonenums);

                            for (int j = 0; j < phones.length(); j++) {
                                String nums_tmp = "";

                                JSONObject tmp = phones.getJSONObject(j);

                                if (tmp.has("nums")) {
                                    nums_tmp = tmp.getString("nums");
                                }

                                VideoCallContactInfo videoCallContactInfo = new VideoCallContactInfo();
                                videoCallContactInfo.username = username;
                                videoCallContactInfo.number = nums_tmp;

                                videoCallContactInfoList.add(videoCallContactInfo);

                                nameMap.put(nums_tmp, username);

                            }
                        } catch (Exception e) {
                            // A malformed inner array stops that user's remaining numbers, but
                            // entries already added for that user are kept.
                            LogHelper.e(TAG, "error getContactUserInfo " + e.getMessage() + " , username = " + username);
                        }
                    } else continue;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBusyCall(String user_number, String from_number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRingBackTone();

                    final String displayName = getCallNumberName(user_number);

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this, R.style.AlertDialogeTheme);

                    builder.setTitle(getText(R.string.common_confirm));
                    builder.setMessage(displayName + " 님은 현재 통화중입니다.");
                    builder.setCancelable(true);

                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });

        }

    };

    ConferenceCallControlFragment.OnVideoControlEvent videoControlEvent = new ConferenceCallControlFragment.OnVideoControlEvent() {
        @Override
        public void onCallHangUp() {
            LogHelper.d(TAG, "onCallHangUp");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    socketIoWebRtcSignalProcess.hangup();

                    disconnect(false); // 종료후 끝내기 처리
                }
            });
        }

        @Override
        public void onCameraSwitch() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peerConnectionClient != null) {
                        LogHelper.d(TAG, "onCameraSwitch");
                        peerConnectionClient.switchCamera();
                    }
                }
            });
        }

        @Override
        public void onCameraEnable(final boolean isEnable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peerConnectionClient != null) {
                        LogHelper.d(TAG, "onCameraEnable " + isEnable);
                        localVideoEnable(isEnable);
                    }
                }
            });
        }

        @Override
        public void onAudioEnable(final boolean isEnable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peerConnectionClient != null) {
                        LogHelper.d(TAG, "onAudioEnable " + isEnable);
                        localAudioEnable(isEnable);
                    }
                }
            });
        }

        @Override
        public void onSpeakerSet(final boolean isEnable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appRTCAudioManager != null) {
                        appRTCAudioManager.setSpeakerAction(isEnable);
                    }
                }
            });
        }

        @Override
        public void onChatDisplay() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onChatDisplay");
                    toggleCallControlFragmentVisibility();
                }
            });
        }

        @Override
        public void onAddChatMember() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "onAddChatMember");
                    showInviteVideoCallDialogFragment();
                }
            });
        }

        @Override
        public void onSettings() {
            LogHelper.d(TAG, "onSettings");

            isClickSettingBtn = true;

            // 영상통화 설정 화면 호출
            int curWidth = peerConnectionClient.getCameraCaptureWdith();
            int curHeight = peerConnectionClient.getCameraCaptureHeight();
            int curfps = peerConnectionClient.getCameraFps();

            Intent videocall_settings = new Intent(VideoCallActivity.this, VideoCallSettingsActivity.class);
            videocall_settings.putExtra("roomKey", mRoomKey);
            videocall_settings.putExtra("curWidth", curWidth);
            videocall_settings.putExtra("curHeight", curHeight);
            videocall_settings.putExtra("curFps", curfps);

            videocall_settings.addFlags(0x10000);

            launcher.launch(videocall_settings);
        }
    };

    /**
     * Parses a preference like "1280 x 720" by splitting on runs of spaces and 'x', giving
     * ["1280", "720"], and returns the first part. Anything that does not split into exactly two
     * parts, or fails to parse, yields 1280.
     */
    private int getCameraCaptureSizeWidth() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String resolution = sharedPreferences.getString("pref_video_call_resolution_key", "1280 x 720");

        // Parse the resolution string, it must be like below 640 x 480
        String[] dimensions = resolution.split("[ x]+");
        int cameraCaptureWidth = DEFAULT_VIDEO_WIDTH;

        if (dimensions.length == 2) {
            try {
                cameraCaptureWidth = Integer.parseInt(dimensions[0]);
            } catch (NumberFormatException e) {
                cameraCaptureWidth = DEFAULT_VIDEO_WIDTH;
                LogHelper.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }

        LogHelper.d(TAG, "getCameraCaptureSizeWidth " + cameraCaptureWidth);
        return cameraCaptureWidth;
    }

    /**
     * Same split as the width; "640 x 480" returns 480, and malformed values yield 720.
     */
    private int getCameraCaptureSizeHeight() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String resolution = sharedPreferences.getString("pref_video_call_resolution_key", "1280 x 720");

        // Parse the resolution string, it must be like below 640 x 480
        String[] dimensions = resolution.split("[ x]+");
        int cameraCaptureHeight = DEFAULT_VIDEO_HEIGHT;

        if (dimensions.length == 2) {
            try {
                cameraCaptureHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                cameraCaptureHeight = DEFAULT_VIDEO_HEIGHT;
                LogHelper.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }

        LogHelper.d(TAG, "getCameraCaptureSizeHeight " + cameraCaptureHeight);
        return cameraCaptureHeight;
    }

    /**
     * Reuses the same split, so "30 fps" becomes ["30", "fps"] and returns 30. A value such as
     * "30" alone has one part and yields the default 30.
     */
    private int getCameraFps() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String resolution = sharedPreferences.getString("pref_video_call_fps_key", "30 fps");

        // Parse the fps string, it must be like below 30 fps
        String[] dimensions = resolution.split("[ x]+");
        int cameraFps = DEFAULT_VIDEO_FPS;

        if (dimensions.length == 2) {
            try {
                cameraFps = Integer.parseInt(dimensions[0]);
            } catch (NumberFormatException e) {
                cameraFps = DEFAULT_VIDEO_FPS;
                LogHelper.e(TAG, "Wrong camera fps setting: " + resolution);
            }
        }

        LogHelper.d(TAG, "setCameraCaptureSize cameraFps = " + cameraFps);
        return cameraFps;
    }

    /**
     * Applies the current preferences to the live peer client; peerConnectionClient must still
     * exist.
     */
    private void setCameraCaptureSize() {
        final int cameraCaptureWidth = getCameraCaptureSizeWidth();
        final int cameraCaptureHeight = getCameraCaptureSizeHeight();
        final int cameraFps = getCameraFps();

        peerConnectionClient.setCameraCaptureSize(cameraCaptureWidth, cameraCaptureHeight, cameraFps);
    }

    /**
     * Maps a preset label to a size: HD 1280x720, HIGH 640x480, MEDIUM 320x240, LOW 176x144,
     * anything else 640x480. An fps string that does not parse keeps 24. Any other exception is
     * logged and nothing is applied.
     */
    private void setCameraCaptureSize(String resolutionWidth, String resolutionFps) {
        try {
            int cameraCaptureWidth;
            int cameraCaptureHeight;

            if (resolutionWidth.equals("HD")) {
                cameraCaptureWidth = 1280;
                cameraCaptureHeight = 720;
            } else if (resolutionWidth.equals("HIGH")) {
                cameraCaptureWidth = 640;
                cameraCaptureHeight = 480;
            } else if (resolutionWidth.equals("MEDIUM")) {
                cameraCaptureWidth = 320;
                cameraCaptureHeight = 240;
            } else if (resolutionWidth.equals("LOW")) {
                cameraCaptureWidth = 176;
                cameraCaptureHeight = 144;
            } else {
                cameraCaptureWidth = 640;
                cameraCaptureHeight = 480;
            }

            LogHelper.d(TAG, "setCameraCaptureSize " + cameraCaptureHeight + "x" + cameraCaptureWidth);

            int cameraFps = 24;

            try {
                cameraFps = Integer.parseInt(resolutionFps);
            } catch (NumberFormatException e) {
                LogHelper.e(TAG, "error setCameraCaptureSize fps " + e.getMessage());
            }

            LogHelper.d(TAG, "setCameraCaptureSize cameraFps = " + cameraFps);

            peerConnectionClient.setCameraCaptureSize(cameraCaptureWidth, cameraCaptureHeight, cameraFps);
        } catch (Exception e) {
            LogHelper.e(TAG, "error setCameraCaptureSize " + e.getMessage());
        }
    }

    /**
     * Posted to the UI thread and guarded by isError, so errors arriving together produce one
     * dialog or teardown.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * When the screen is not in the foreground, it tears down at once without a dialog. Otherwise
     * it replaces any open error dialog with a non-cancelable one whose button tears down and
     * finishes.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        LogHelper.e(TAG, "disconnectWithErrorMessage : " + errorMessage);
        if (!activityRunning) {
            disconnect(false);
        } else {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

            builder.setTitle(getText(R.string.video_conference_connect_error));
            builder.setMessage(errorMessage);
            builder.setCancelable(false);

            builder.setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    disconnect(false);
                }
            });

            errorDialog = builder.create();
            errorDialog.show();
        }
    }

    /**
     * Stops the ringback while the audio manager still exists and closes the peer client before
     * releasing renderers. Each proxy sink is detached before its renderer is released. Fields set
     * to null make a second call skip those steps. isDestroy true suppresses finish, for calls
     * from onDestroy or a failed socket setup.
     */
    private void disconnect(boolean isDestroy) {

        LogHelper.d(TAG, "disconnect ==> START " + mRoomKey);
        activityRunning = false;
        stopRingBackTone();

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        localProxyVideoSink.setTarget(null);

        // 로컬 랜더러를 release 처리함
        if (localRender != null) {
            localRender.release();
            localRender = null;
        }

        // 원격 랜더러를 release 처리함
        for (RemoteViewRender remoteViewRender : remoteRendererHashMap.values()) {
            remoteViewRender.remoteProxyVideoSink.setTarget(null);
            remoteViewRender.remoteScreenShareProxyVideoSink.setTarget(null);
            remoteViewRender.remoteRenderer.release();
            remoteViewRender.remoteScreenShareRenderer.release();
        }

        if (appRTCAudioManager != null) {
            appRTCAudioManager.stop();
            appRTCAudioManager = null;
        }

        if (socketIoWebRtcSignalProcess != null) {
            socketIoWebRtcSignalProcess.releaseSocket();
        }

        setRunningCallActivity(false);

        LogHelper.d(TAG, "disconnect ==> END");

        if (!isDestroy) {
            finish();
        }
    }

    /**
     * disconnect runs before the EGL context is released because the renderers were created on it.
     * The missed-call log broadcast and service unbinding follow, and super.onDestroy comes last.
     */
    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "DirectVideoCallActivity onDestroy START");

        disconnect(true);

        // 부재중 로그 업데이트
        VideoCallUtil.sendUpdateVideoCallLogBR(this);

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        unRegisterBroadcastReceiver();

        if (mBound) {
            VideoCallScreenService.stopCallScreenService(this, mConnection);
            mBound = false;
        }

        LogHelper.d(TAG, "DirectVideoCallActivity onDestroy END");

        super.onDestroy();
    }

    // 화면 공유 모드에 따라 일반 랜더러와 화면 공유 랜더러 표시 전환
    private void updateScreenShareMode() {
        // Only tiles currently attached to remote_video_layout are updated. Each shows exactly one
        // of its two renderers, chosen by isScreenShareMode.
        for (int i = 0; i < remote_video_layout.getChildCount(); i++) {
            for (RemoteViewRender remoteViewRender : remoteRendererHashMap.values()) {
                if (remote_video_layout.getChildAt(i) == remoteViewRender.view) {
                    if (remoteViewRender.isScreenShareMode) {
                        remoteViewRender.remoteRenderer.setVisibility(View.GONE);
                        remoteViewRender.remoteScreenShareRenderer.setVisibility(View.VISIBLE);
                    } else {
                        remoteViewRender.remoteRenderer.setVisibility(View.VISIBLE);
                        remoteViewRender.remoteScreenShareRenderer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Attaches the peer's tile to the layout. The label first shows the peer's number, then the
     * name from nameMap, or the name from an asynchronous lookup, which falls back to the number
     * when the result is null. Ids without a tile are only logged.
     */
    private void addRemoteVideoView(String id) {
        try {
            if (remoteRendererHashMap.containsKey(id)) {
                LogHelper.d(TAG, "addRemoteVideoView " + id);

                final RemoteViewRender remoteRender = remoteRendererHashMap.get(id);

                if (peerConnectionClient != null) {
                    final PeerConnectionClient.Peer peer = peerConnectionClient.getPeerInfo(id);
                    remoteRender.remoteNameTextView.setText(peer.user_number);

                    if (peer != null && !TextUtils.isEmpty(peer.user_number)) {
                        // update 상대방 이름 변경
                        if (nameMap.containsKey(peer.user_number)) {
                            remoteRender.remoteNameTextView.setText(nameMap.get(peer.user_number));
                        } else {
                            RequestUtils.findCallNumberName(VideoCallActivity.this, peer.user_number, FirebaseTokenManager.getInstance().getACCESS_TOKEN()).done(new DoneCallback<String>() {

                                @Override
                                public void onDone(final String result) {
                                    String name;
                                    if (result != null) {
                                        name = result;
                                    } else {
                                        name = peer.user_number;
                                    }
                                    remoteRender.remoteNameTextView.setText(name);
                                }
                            });
                        }
                    }
                }

                remote_video_layout.addView(remoteRender.view);
            } else {
                LogHelper.d(TAG, "addRemoteVideoView no existed remoteRander id = " + id);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "addRemoteVideoView " + e.getMessage());
        }
    }

    /**
     * 최상단 화면으로 위치 변경 요청
     *
     * @param id
     */
    private void requestChangeTopPosition(String id) {
        // Collects the tiles in their on-screen order and swaps the tapped one with the first. It
        // then re-adds all views and reapplies screen-share visibility. For example, [A, B, C]
        // with C double-tapped becomes [C, B, A]. An id that is already first, or not on screen,
        // leaves the layout untouched.
        if (remoteRendererHashMap.containsKey(id)) {
            List<RemoteViewRender> remoteViewList = new ArrayList<>();

            for (int i = 0; i < remote_video_layout.getChildCount(); i++) {
                for (RemoteViewRender remoteViewRender : remoteRendererHashMap.values()) {
                    if (remote_video_layout.getChildAt(i) == remoteViewRender.view) {
                        remoteViewList.add(remoteViewRender);
                        break;
                    }
                }
            }

            RemoteViewRender changeTarget = remoteRendererHashMap.get(id);

            int find = -1;

            for (int i = 0; i < remoteViewList.size(); i++) {
                if (remoteViewList.get(i).view == changeTarget.view) {
                    find = i;
                    break;
                }
            }

            LogHelper.d(TAG, "requestChangeTopPosition id = " + id + " find = " + find);

            if (find == -1) {
                return;
            }

            if (find == 0) {
                return;
            }

            Collections.swap(remoteViewList, 0, find);

            remote_video_layout.removeAllViews();

            for (int i = 0; i < remoteViewList.size(); i++) {
                remote_video_layout.addView(remoteViewList.get(i).view);
            }

            updateScreenShareMode();
        } else {
            LogHelper.e(TAG, "Error requestChangeTopPosition id = " + id + " no existed...");
        }
    }

    /**
     * Rings back only for an outgoing call of type "call" that no peer has answered yet; any
     * ringtone playing is stopped first.
     */
    private void playRingBackTone() {
        if ("call".equals(inviteType)) {
            if (appRTCAudioManager != null && "send_call".equals(call_Action)) {
                if (isConnectOtherUser) return;

                appRTCAudioManager.stopPlayRingtone();
                appRTCAudioManager.playRingBackTone();
            }
        }
    }

    /**
     * Only outgoing calls ring back, so incoming calls skip this.
     */
    private void stopRingBackTone() {
        if (appRTCAudioManager != null && "send_call".equals(call_Action)) {
            appRTCAudioManager.stopPlayRingtone();
        }
    }

    /**
     * Public so the socket-connect handler and other holders of the activity can start the call. A
     * receive_call without notification acceptance waits for acceptCall.
     */
    public void startDirectVideoCallAction() {
        LogHelper.d(TAG, "startDirectVideoCallAction call_Action[" + call_Action + "]");
        if ("send_call".equals(call_Action)) {
            joinRoom();
        } else if ("receive_call".equals(call_Action)) {
            if (notification_call_accept) {
                acceptCall();
            }
        }
    }

    /**
     * The ack arrives off the UI thread and is re-posted; its first argument is an int status. 200
     * shows the waiting text and a data-usage hint for 3000 ms, hides the ringing fragment, starts
     * ringback and, for a "share" invite with a message, shares it. 480 means the room is full;
     * any other code closes the screen.
     */
    private void joinRoom() {
        LogHelper.d(TAG, "joinRoom myNumber[" + userInfo.user_sip_id + "], mRoomKey[" + mRoomKey + "]");

        socketIoWebRtcSignalProcess.joinRoom(mRoomKey, new Ack() {
            @Override
            public void call(Object... args) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int code = (int) args[0];

                        LogHelper.d(TAG, "joinRoom ack code = " + code);

                        if (code == 200) {
                            waitingText.setVisibility(View.VISIBLE);
                            dataGuideText.setVisibility(View.VISIBLE);

                            dataGuideText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dataGuideText.setVisibility(View.GONE);
                                }
                            }, 3000);

                            hideReceiveVideoCallFragment();

                            playRingBackTone();

                            if (share_message != null && "share".equals(inviteType)) {
                                VideoCallUtil.sendShareVideoCall(VideoCallActivity.this, share_message);
                            }
                        } else if (code == 480) {
                            // 최대 접속인원 수 초과
                            Toast.makeText(VideoCallActivity.this, R.string.video_call_max_join_room, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(VideoCallActivity.this, R.string.login_failed_unknown, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds resources only if they do not exist yet, then joins the room. When resources were
     * built here, the socket created by createVideoCallResource will also fire onSocketConnect
     * later.
     */
    public void acceptCall() {
        LogHelper.d(TAG, "acceptCall");

        if (peerConnectionClient == null) {
            createVideoCallResource();
        }

        joinRoom();
    }

    /**
     * Tells the caller side about the rejection, then closes without building any call resources.
     */
    public void rejectCall() {
        LogHelper.d(TAG, "rejectCall mRoomKey[" + mRoomKey + "], oppNumber[" + oppNumber + "], isInviteCall[" + isInviteCall + "]");

        removeCallNotification();

        VideoCallUtil.rejectCall(VideoCallActivity.this, mRoomKey, oppNumber, isInviteCall);

        finish();
    }

    /**
     * An empty or null query returns an empty list. Each contact is matched on username first and
     * on number only if the name does not match, so it appears at most once, in the order of
     * videoCallContactInfoList.
     */
    public List<VideoCallContactInfo> getContactSearchList(String strWord) {
        List<VideoCallContactInfo> searchResultList = new ArrayList<>();

        if (TextUtils.isEmpty(strWord)) {
            return searchResultList;
        }

        for (int i = 0; i < videoCallContactInfoList.size(); i++) {
            int searchIndex = ContactSearcher.matchStringIndex(videoCallContactInfoList.get(i).username, strWord);
            if (searchIndex != -1) {
                searchResultList.add(videoCallContactInfoList.get(i));
            } else {
                searchIndex = ContactSearcher.matchStringIndex(videoCallContactInfoList.get(i).number, strWord);
                if (searchIndex != -1) {
                    searchResultList.add(videoCallContactInfoList.get(i));
                }
            }
        }

        return searchResultList;
    }

    /**
     * Confirms with "name(number)" when the number is known, or the bare number otherwise. It then
     * sends the invite and maps the ack code: 200 confirms with a toast; 410, 403, 480 and 490
     * show specific messages; anything else shows a generic error.
     */
    public void inviteByCall(final String to_number) {

        String displayName = to_number;

        if (nameMap.containsKey(to_number)) {
            displayName = nameMap.get(to_number) + "(" + to_number + ")";
        }

        String msg = displayName + "님을 영상 통화에 초대를 하시겠습니까?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_confirm);
        builder.setMessage(msg);

        builder.setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                socketIoWebRtcSignalProcess.inviteCall(to_number, new Ack() {
                    @Override
                    public void call(Object... args) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final int code = (int) args[0];
                                LogHelper.d(TAG, "inviteCall code" + code);
                                if (code == 200) {
                                    // 초대 완료
                                    Toast.makeText(VideoCallActivity.this, R.string.video_conference_invited, Toast.LENGTH_SHORT).show();
                                } else if (code == 410) {
                                    showInveteErrorPopup(getString(R.string.video_call_no_atalk_number));
                                } else if (code == 403) {
                                    showInveteErrorPopup(getString(R.string.video_call_error_403));
                                } else if (code == 480) {
                                    showInveteErrorPopup(getString(R.string.video_call_opper_busy));
                                } else if (code == 490) {
                                    showInveteErrorPopup(getString(R.string.video_call_max_invite_room));
                                } else {
                                    showInveteErrorPopup("알 수 없는 오류");
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void inviteBySms(String to_number) {
        inviteBySms(to_number, false);
    }

    /**
     * Same confirm flow for an SMS invite. 447, 403 and 490 have their own messages. On 200 a
     * toast is shown, and when isNativeSms is true the device's own SMS path is used as well, with
     * the user's id and the room key.
     */
    public void inviteBySms(final String to_number, final boolean isNativeSms) {

        String displayName = to_number;

        if (nameMap.containsKey(to_number)) {
            displayName = nameMap.get(to_number) + "(" + to_number + ")";
        }

        String msg = displayName + "님에게 영상 통화 초대 SMS URL을 전송 하시겠습니까?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_confirm);
        builder.setMessage(msg);

        builder.setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                socketIoWebRtcSignalProcess.inviteCallBySms(to_number, new Ack() {
                    @Override
                    public void call(Object... args) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final int code = (int) args[0];
                                LogHelper.d(TAG, "inviteCallBySms code" + code);
                                if (code == 200) {
                                    // 전송 완료
                                    Toast.makeText(VideoCallActivity.this, R.string.video_call_send_sms, Toast.LENGTH_SHORT).show();

                                    if (isNativeSms) {
                                        VideoCallUtil.sendInviteSMS_NativeSMS(VideoCallActivity.this, userInfo.user_sip_id, to_number, mRoomKey);
                                    }
                                } else if (code == 447) {
                                    showInveteErrorPopup(getString(R.string.sms_sendable_count_0));
                                } else if (code == 403) {
                                    showInveteErrorPopup(getString(R.string.video_call_error_403));
                                } else if (code == 490) {
                                    showInveteErrorPopup(getString(R.string.video_call_max_invite_room));
                                } else {
                                    showInveteErrorPopup("알 수 없는 오류");
                                }


                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On 200 the ack's second argument is the share text, passed to
     * VideoCallUtil.sendShareVideoCall. 447, 403 and 490 share the SMS messages, and any other
     * code shows the "try again shortly" message rather than a generic error.
     */
    public void inviteByShare(String to_number) {

        String displayName = to_number;

        if (nameMap.containsKey(to_number)) {
            displayName = nameMap.get(to_number) + "(" + to_number + ")";
        }

        String msg = displayName + "님을 영상 통화에 초대를 하시겠습니까?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_confirm);
        builder.setMessage(msg);

        builder.setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                socketIoWebRtcSignalProcess.inviteCallByShare(to_number, new Ack() {
                    @Override
                    public void call(Object... args) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final int code = (int) args[0];
                                LogHelper.d(TAG, "inviteCallBySms code" + code);
                                if (code == 200) {
                                    // 공유 처리
                                    final String message = (String) args[1];

                                    VideoCallUtil.sendShareVideoCall(VideoCallActivity.this, message);
                                } else if (code == 447) {
                                    showInveteErrorPopup(getString(R.string.sms_sendable_count_0));
                                } else if (code == 403) {
                                    showInveteErrorPopup(getString(R.string.video_call_error_403));
                                } else if (code == 490) {
                                    showInveteErrorPopup(getString(R.string.video_call_max_invite_room));
                                } else {
                                    showInveteErrorPopup(getString(R.string.sms_cant_using_a_second));
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showInveteErrorPopup(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_confirm);
        builder.setMessage(msg);

        builder.setNeutralButton(R.string.common_confirm, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Detaches the tile and forgets its id; looking up an unknown id does nothing.
     */
    private void removeRemoteVideoView(String id) {
        LogHelper.d(TAG, "removeRemoteVideoView = " + id);

        RemoteViewRender remoteViewRender = remoteRendererHashMap.get(id);

        if (remoteViewRender == null) {
            return;
        }

        // Release Video Renderer View
        remote_video_layout.removeView(remoteViewRender.view);
        remoteViewRender.remoteRenderer.release();
        remoteRendererHashMap.remove(id);
    }

    /**
     * Stores the flag on the application object so other parts of the app can tell that a call
     * screen is open.
     */
    public void setRunningCallActivity(boolean isRunning) {
        ((PridaniaRTCApplication) getApplication()).setCallScreen(isRunning);
    }

    /**
     * mMessenger is the service's side and is non-null only while mBound is true.
     */
    private Messenger mMessenger = null;
    private boolean mBound;
    /**
     * Set by onSettings and cleared in onResume; while set, onStop does not show the floating
     * window.
     */
    private boolean isClickSettingBtn = false;

    /**
     * On connect, it keeps the service's Messenger and immediately sends this activity's Messenger
     * so the service can send messages back.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.i(TAG, "mConnection onServiceConnected");
            mMessenger = new Messenger(service);
            mBound = true;
            sendMyActivityMessenger();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogHelper.i(TAG, "mConnection onServiceDisconnected");
            mMessenger = null;
            mBound = false;
        }
    };


    /**
     * Runs on the main looper; every message reaches the default branch and is ignored.
     */
    private Messenger messenger_with_callscreen_service = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default: {
                    break;
                }
            }
        }
    });

    /**
     * Sends message code 99 with this activity's Messenger under the "messenger" key; a
     * RemoteException is only printed.
     */
    private void sendMyActivityMessenger() {
        // Create and send a message to the service, using a supported 'what' value
        Message msg = Message.obtain(null, 99, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("messenger", messenger_with_callscreen_service);
        msg.setData(bundle);

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener per tile, bound to that tile's id.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final String id;

        private GestureListener(String id) {
            this.id = id;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LogHelper.d(TAG, "onDoubleTap id = " + id);
            requestChangeTopPosition(id);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogHelper.d(TAG, "onSingleTapConfirmed id = " + id);
            toggleCallControlFragmentVisibility();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            LogHelper.d(TAG, "onLongPress = " + id);

            final RemoteViewRender remoteRender = remoteRendererHashMap.get(id);

            if (remoteRender != null) {
                ViewGroup.LayoutParams param = remoteRender.remoteRenderer.getLayoutParams();

                if (param.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    //최대 사이즈 -> 최소 사이즈
                    LogHelper.d(TAG, "change MATCH_PARENT -> WRAP_CONTENT");

                    param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    param.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    showLocalToast(R.string.video_conference_zoom_out);
                } else {
                    // 최소 사이즈 -> 최대 사이즈
                    LogHelper.d(TAG, "change WRAP_CONTENT -> MATCH_PARENT");

                    param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    param.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    showLocalToast(R.string.video_conference_zoom_in);
                }

                remoteRender.remoteRenderer.setLayoutParams(param);
                remoteRender.remoteRenderer.requestLayout();

                remoteRender.remoteScreenShareRenderer.setLayoutParams(param);
                remoteRender.remoteScreenShareRenderer.requestLayout();
            }
        }
    }

    /**
     * Returns the stored name, or the number itself when none is known yet.
     */
    public String getCallNumberName(String to_number) {
        String displayName;
        if (nameMap.containsKey(to_number)) {
            displayName = nameMap.get(to_number);
        } else {
            displayName = to_number;
        }

        return displayName;
    }

    public String getOppNumber() {
        return oppNumber;
    }

    /**
     * Asynchronous server lookup. A null result stores the number as its own name, so later checks
     * find a key either way.
     */
    private void findAndSaveCallNumberName(final String oppNumber) {
        RequestUtils.findCallNumberName(VideoCallActivity.this, oppNumber, FirebaseTokenManager.getInstance().getACCESS_TOKEN()).done(new DoneCallback<String>() {

            @Override
            public void onDone(final String result) {
                String strDisplayName = result;

                if (strDisplayName == null) {
                    // 검색 결과 없음..
                    strDisplayName = oppNumber;
                }

                nameMap.put(oppNumber, strDisplayName);
            }
        });
    }

    /**
     * Shown only on API 23 and above, with overlay permission granted, when the screen was not
     * left for settings and the service is bound. It sends message code 101; a send failure is
     * only printed.
     */
    private void showCallServiceWindow() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                // 허용 안함..
                return;
            }

            if(isClickSettingBtn) {
                // 영상통화 설정 화면으로 이동한 경우 표시하지 않음
                return;
            }

            if (!mBound) {
                // 서비스에 접속되지 않음..
                return;
            }

            // 동작시작
            Message msg = Message.obtain(null, 101, 0, 0);

            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of showCallServiceWindow with the same permission and binding checks but no
     * settings check; it sends message code 102.
     */
    private void hideCallServiceWindow() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                // 허용 안함..
                return;
            }

            if (!mBound) {
                // 서비스에 접속되지 않음..
                return;
            }

            // 동작시작
            Message msg = Message.obtain(null, 102, 0, 0);

            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

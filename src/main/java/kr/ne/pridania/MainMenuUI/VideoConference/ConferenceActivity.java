/*
 * Runs a multi-party WebRTC conference screen whose media side (PeerConnectionClient) and
 * signaling side (FirebaseVideoSignalServer) talk to each other only through this activity's
 * callbacks, most of which are re-posted to the UI thread. Signaling events create a peer and a
 * renderer per member id and feed remote SDP and ICE candidates into the client; client events
 * send local SDP and candidates back out and add or remove that member's view once ICE connects or
 * disconnects. Firebase listeners on the room's admin, admin_control and pages nodes keep the
 * admin id, per-user restrictions and the shared drawing-page list current, and each admin_control
 * change is applied to the local camera, microphone, capture size and board. Call-control, chat,
 * voice-only and drawing-board fragments are layered over the video. disconnect() releases media,
 * signaling and renderers, and onDestroy then also removes listeners and the shared EGL context.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.FirebaseVideoSignalServer;
import kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.RemoteVideoChatMember;
import kr.ne.pridania.MainMenuUI.VideoConference.CustomView.PercentFrameLayout;
import kr.ne.pridania.MainMenuUI.VideoConference.CustomView.VideoOpperFrameLayout;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingBoradFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingPageInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionClient;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionEvents;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionParameters;
import kr.ne.pridania.MainMenuUI.VideoConference.Util.ConferenceAudioManager;
import kr.ne.pridania.MainMenuUI.VideoConference.Util.UnhandledExceptionHandler;
import kr.ne.pridania.ParseChat.Conference.ParseConferenceChatFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncFirebaseSeverRequest;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Listens to three sources at once: signaling events from the Firebase signal server, media events
 * from the peer connection client, and button events from the call-control fragment.
 */
public class ConferenceActivity extends BaseAppCompatActivity
        implements FirebaseVideoSignalServer.SignalingEvents,
        PeerConnectionEvents,
        ConferenceCallControlFragment.OnVideoControlEvent {
    private static final String TAG = "ConferenceActivity";
    /**
     * The LOCAL_* values are the x, y, width and height passed to localVideoLayout.setPosition by
     * updateLocalVideoView: the CONNECTING set fills the layout from 0,0 at 100 by 100, and the
     * CONNECTED sets shrink the preview to a 25 by 25 inset whose offset depends on orientation.
     */
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    private static final int LOCAL_X_CONNECTED = 5;
    private static final int LOCAL_Y_CONNECTED = 5;
    private static final int LOCAL_WIDTH_CONNECTED_LAND = 25;
    private static final int LOCAL_HEIGHT_CONNECTED_LAND = 25;
    private static final int LOCAL_X_CONNECTED_LAND = 1;
    private static final int LOCAL_Y_CONNECTED_LAND = 10;
    /**
     * Becomes true on the first onIceConnected of any member and false again in onIceDisconnected
     * once only the placeholder renderer is left; updateLocalVideoView reads it to choose the
     * full-size or inset preview.
     */
    private boolean iceConnected;

    /**
     * Set once by reportError; while true, the signaling and peer callbacks return early so events
     * after the first error go nowhere.
     */
    private boolean isError;
    private PercentFrameLayout localVideoLayout;
    private SurfaceViewRenderer localRender;
    /**
     * Scaling used for the local preview only while it fills the screen; once connected the
     * preview switches to aspect-fit.
     */
    private RendererCommon.ScalingType scalingType;
    /**
     * Member id to renderer bundle, kept in insertion order. It also holds the TEMP_VIEW
     * placeholder created in onCreate, which is why a size of 1 means no real remote member is
     * left.
     */
    private LinkedHashMap<String, RemoteViewRender> remoteRendererHashMap = new LinkedHashMap<>();

    /**
     * Holds the views of members whose ICE connection is up; a renderer exists in the map before
     * its view is added here.
     */
    private VideoOpperFrameLayout remote_video_layout;
    private LinearLayout muteExtraLayout;
    private ImageView muteExtraImage;
    private TextView muteExtraText;
    private ImageView audioMuteImage;
    private ImageView adminImg;

    /**
     * Set to null by disconnect, which is what most callbacks check before touching media.
     */
    private PeerConnectionClient peerConnectionClient;

    /**
     * Single EGL context shared by the local renderer and every remote renderer; it is released in
     * onDestroy only after disconnect has released those renderers.
     */
    private EglBase rootEglBase;
    private ConferenceAudioManager audioManager = null;
    private AlertDialog errorDialog;
    /**
     * Tracks whether the control fragment is shown; flipped by toggleCallControlFragmentVisibility
     * and read once when the fragment is first created.
     */
    private boolean callControlFragmentVisible = true;
    private ConferenceCallControlFragment videoControlFragment;
    private FrameLayout chat_fragment_container;
    private FrameLayout audio_only_fragment_container;
    private FrameLayout drawing_fragement_container;

    private Fragment videoChatFragment;
    private VoiceChatOnlyFragment voiceChatOnlyFragment;

    private DrawingBoradFragment drawingBoradFragment;

    /**
     * Mirror flag for the local preview, true while the front camera is in use; starts true
     * because createCameraCapturer tries front-facing cameras first, and onCameraSwitchDone
     * updates it.
     */
    private boolean switchCamera = true;
    private PeerConnectionParameters peerConnectionParameters;
    private boolean activityRunning;
    /**
     * Becomes true when the room-deleted receiver is registered; its value is saved under "init"
     * in onSaveInstanceState, and unregisterVideoReceiver only unregisters when it is set.
     */
    private boolean mRegisterReceiver = false;
    private String roomKey = "";
    /**
     * onlyVoiceChat forces videoSupport to false in onCreate; videoSupport then gates camera start
     * and stop, the media_type sent with admin requests, and the audio-only overlay.
     */
    private boolean onlyVoiceChat;
    private boolean videoSupport;

    private FirebaseVideoSignalServer firebaseVideoServer;

    private String myID = "";
    private int mCurOrientation;
    /**
     * Room size limit from the launching intent, defaulting to 16 for voice-only and 8 for video;
     * checked before and after picking new members to invite.
     */
    private int mMaxChatMemberCnt = 0;

    /**
     * Drawing pages known for this room in the order Firebase reported them; the list object is
     * also the lock that the Firebase callbacks and the public page getters synchronize on.
     */
    private ArrayList<DrawingPageInfo> drawingPageInfoList = new ArrayList<>();
    /**
     * Set by createFirebaseDrawingPage together with createdPageKey so that onChildAdded opens the
     * board automatically when the page this user just created arrives, and only that page.
     */
    boolean isCreateFirstDrawingBoardAndGo = false;
    private String createdPageKey = "";

    private Toast mMsgToast = null;
    private Toast mLocalMsgToast = null;
    /**
     * True for two seconds after the first back press; a second press while it is set ends the
     * call.
     */
    private boolean mFinish_cnd = false;
    private Timer mTimer = new Timer();
    private Firebase adminRef = null;
    private ValueEventListener adminValueEventListener = null;
    private Firebase adminControlRef = null;
    private ValueEventListener adminControlValueEventListener = null;
    /**
     * Restrictions per user id as read from admin_control; each flag is a string, and "1" means
     * the feature is restricted for that user.
     */
    private HashMap<String, AdminControlInfo> adminControlInfoHashMap = new HashMap<>();
    /**
     * Id of the placeholder peer and renderer added in onCreate before any real member joins.
     */
    private static final String TEMP_VIEW = "tempView";
    private String mAdminID = "";
    private AlertDialog adminChangeAlertDialog;
    private AlertDialog adminControlAlertDialog;
    /**
     * Last resolution value that localVideoResolutonControlFromAdmin applied; starting at "0", the
     * same default used when the node has no resolution field, means an entry without a resolution
     * causes no camera restart at first.
     */
    private String beforeResValue = "0";
    private Firebase boardRef;
    private ChildEventListener board_EventListener;
    private AlertDialog alertNewBoardDlg;
    /**
     * Edge flags for admin mute and camera restrictions, so that the pause or resume runs once per
     * change rather than on every admin_control snapshot.
     */
    private boolean isAdminAudioChanged = false;
    private boolean isAdminVideoChanged = false;

    /**
     * Working state of the admin control dialog: reset each time the dialog opens, updated by the
     * switch listeners, and read when the confirm button builds the request.
     */
    private boolean b_video_switch = false;
    private boolean b_audio_switch = false;
    private boolean b_screen_share_switch = false;
    private boolean b_shared_board_switch = false;
    private boolean b_shared_write_switch = false;
    private String s_resolutionSpinner = "DEFAULT";

    /**
     * Local frames go through this sink; onCreate points it at localRender, and disconnect clears
     * the target before the renderer is released.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();

    /**
     * Callbacks from whichever chat fragment was created: a tap on the message list closes chat
     * and brings back the controls, and a message that arrives while chat is hidden is shown as a
     * toast.
     */
    ConferenceUtils.ChatUIInterface chatUIInterface = new ConferenceUtils.ChatUIInterface() {
        @Override
        public void onClickListView() {
            LogHelper.d(TAG, "videoChatFragment onClickListView");
            // Hiding chat first and then toggling matches onChatDisplay, which toggled the control
            // fragment away when chat was opened.
            hideChatFragmentVisibility();
            toggleCallControlFragmentVisibility();
        }

        @Override
        public void onChatMsgReceived(String name, String msg) { //메세지 팝업 Toast
            // Only pops a toast when the chat panel is hidden, since an open chat already shows
            // the message.
            if (!videoChatFragment.isVisible())
                showChatMsg(name, msg);
        }

        @Override
        public void onChangedMyUnreadCnt() {
            showMyUnreadMsgCnt();
        }
    };

    /**
     * Tap handler for the local preview; remote renderers reach the same toggle through
     * GestureListener.onSingleTapConfirmed.
     */
    View.OnClickListener clickScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogHelper.d(TAG, "clickScreenListener");
            toggleCallControlFragmentVisibility();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "ConferenceActivity onCreate");

        // Registered before the possible early finish below so back presses are routed through
        // onBackPressedCallback in every case.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // onSaveInstanceState writes "init" unconditionally, so any restored bundle contains the
        // key and the recreated activity closes instead of building a second call.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("init")) {
                LogHelper.e(TAG, "ConferenceActivity is re-created.. so finish");
                finish();
                return;
            }
        }

        // Routes uncaught exceptions from any thread to UnhandledExceptionHandler for the rest of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));

        // Set window styles for fullscreen-window size. Needs to be done before
        // adding content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Immersive sticky mode hides the navigation and status bars; showChatFragmentVisibility
        // and hideChatFragmentVisibility change these same flags while chat is open.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_call);

        isError = false;
        iceConnected = false;
        switchCamera = true;
        mRegisterReceiver = false;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        // The local user id read from the database is used to recognise this user in admin,
        // admin_control, page owner and member-list checks throughout.
        myID = DBManager.getInstance(this).selectUserInfo().user_id;

        registerVideoReceiver();

        localVideoLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
        localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view_renderer);
        remote_video_layout = (VideoOpperFrameLayout) findViewById(R.id.remote_video_layout);

        // The starting orientation is stored so that onResume can notice a rotation that happened
        // while onConfigurationChanged skipped recording it.
        mCurOrientation = getCurOrientation();
        if(mCurOrientation == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.d(TAG, "ORIENTATION_PORTRAIT");
        } else if(mCurOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogHelper.d(TAG, "ORIENTATION_LANDSCAPE");
        }
        remote_video_layout.setOrientation(mCurOrientation);
        muteExtraLayout = (LinearLayout) findViewById(R.id.muteExtraLayout);
        muteExtraImage = (ImageView) findViewById(R.id.muteExtraImage);
        muteExtraText = (TextView) findViewById(R.id.muteExtraText);
        audioMuteImage = (ImageView) findViewById(R.id.audioMuteImage);
        adminImg = (ImageView) findViewById(R.id.adminImg);

        // Get Intent parameters.
        final Intent intent = getIntent();
        // VIDEO_CALL_ENABLE defaults to true, but ONLY_VOICE_CALL overrides it: a voice-only call
        // turns video off and hides both video layouts.
        videoSupport = intent.getBooleanExtra("VIDEO_CALL_ENABLE", true);
        onlyVoiceChat = intent.getBooleanExtra("ONLY_VOICE_CALL", false);

        if (onlyVoiceChat) {
            LogHelper.d(TAG, "onlyVoiceChat");
            videoSupport = false;

            localVideoLayout.setVisibility(View.GONE);
            remote_video_layout.setVisibility(View.GONE);

            mMaxChatMemberCnt = intent.getIntExtra("maxChatCnt", 16);
        } else {
            mMaxChatMemberCnt = intent.getIntExtra("maxChatCnt", 8);
        }

        // A missing or empty roomKey ends the activity here, before any renderer, client or
        // listener is created.
        roomKey = intent.getStringExtra("roomKey");
        if (roomKey == null || roomKey.isEmpty()) {
            LogHelper.e(TAG, "video roomKey is null");
            finish();
            return;
        }

        // Capture width and height default to 0 and fps to 30 when absent; the bitrate string is
        // later compared with "Default" in onLocalDescription, and the codec is fixed to H264
        // Baseline.
        peerConnectionParameters =
                new PeerConnectionParameters(
                        videoSupport,
                        intent.getIntExtra("VIDEO_WIDTH", 0),
                        intent.getIntExtra("VIDEO_HEIGHT", 0),
                        intent.getIntExtra("VIDEO_FPS", 30),
                        intent.getStringExtra("VIDEO_BITRATE"),
                        "H264 Baseline");

        // Create video renderers.
        rootEglBase = EglBase.create();
        // The local renderer must be initialised on the shared EGL context before frames reach it
        // through localProxyVideoSink.
        localRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setZOrderMediaOverlay(true);
        localRender.setOnClickListener(clickScreenListener);
        localProxyVideoSink.setTarget(localRender);

        // iceConnected is still false here, so the preview starts at full size with
        // SCALE_ASPECT_FILL.
        updateLocalVideoView();

        peerConnectionClient =
                new PeerConnectionClient(getApplicationContext(),
                        rootEglBase,
                        localProxyVideoSink,
                        peerConnectionParameters,
                        this,
                        true);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // The factory, the capturer and the internal resources are set up in this order; the
        // capturer stays null in voice-only calls or when no camera can be opened.
        peerConnectionClient.createPeerConnectionFactory(options);
        VideoCapturer videoCapturer = null;
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }
        peerConnectionClient.setVideoCapturer(videoCapturer);
        peerConnectionClient.createInternalResource();

        // onCreate runs on the UI thread, so runOnUiThread inside tmpAddPeer executes at once and
        // the TEMP_VIEW renderer is in remoteRendererHashMap before the next line.
        tmpAddPeer(TEMP_VIEW);

        initAudio();

        // The control fragment has to exist before updateLocalMuteUI reads its camera and audio
        // toggles on the next line.
        createUIFragment();

        updateLocalMuteUI();
        // Admin id from the cached room info, used until the admin listener delivers the live
        // value; notifyAdminChanged applies it to the views created so far.
        mAdminID = FirebaseChatManager.getInstance(this).video_getChatRoomInfo(roomKey).getAdmin();
        LogHelper.e(TAG, "mAdminID = " + mAdminID);
        notifyAdminChanged();
        setAdminListener();
        setAdminControlListener();

        // Created after the peer client, renderers and fragments that its callbacks use;
        // setLoginPresence then announces this user in the room.
        firebaseVideoServer = new FirebaseVideoSignalServer(this, roomKey, this, intent.getExtras());
        firebaseVideoServer.setLoginPresence();

        // Starts listening to the room's pages so existing drawing pages are loaded into
        // drawingPageInfoList.
        checkExistBoardKey();
    }

    /**
     * Uses the Camera2 enumerator when the device supports it and the Camera1 one otherwise; if
     * neither yields a capturer, reportError ends the call through the error path and null is
     * returned.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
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

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this);
    }

    /**
     * Tries every front-facing device first and then every other device, returning the first
     * capturer that is created. For names ["0", "1"] where "1" is front-facing, "1" is tried
     * before "0"; with no devices, or when every createCapturer returns null, the result is null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        LogHelper.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                LogHelper.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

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
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogHelper.d(TAG, "onSaveInstanceState");
        // The value is not what matters here: onCreate only tests whether the key is present.
        savedInstanceState.putBoolean("init", mRegisterReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        activityRunning = false;
        if (peerConnectionClient != null) {
            if (videoSupport)
                peerConnectionClient.stopVideoSource();
            peerConnectionClient.setAudioEnabled(false);
            localAudioEnable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        activityRunning = true;
        if (peerConnectionClient != null) {
            if (videoSupport)
                peerConnectionClient.startVideoSource();

            if (videoControlFragment.isAudioEnable()) {
                peerConnectionClient.setAudioEnabled(true);
                localAudioEnable(true);
            }
        }

        showMyUnreadMsgCnt();

        // onConfigurationChanged does not record the new orientation while the activity is paused,
        // so a rotation during the pause shows up here and the voice-only fragment is rebuilt for
        // it.
        if(mCurOrientation != getCurOrientation()) {
            LogHelper.d(TAG, "onResume different Orientation.. so need to re-create fragment");
            if(onlyVoiceChat) {
                createVoiceConferenceFragment();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            LogHelper.d(TAG, "onConfigurationChanged");
            updateLocalVideoView();
            remote_video_layout.setOrientation(newConfig.orientation);
            if (activityRunning) {
                mCurOrientation = newConfig.orientation;
                if (onlyVoiceChat) {
                    createVoiceConferenceFragment();
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onConfigurationChanged " + e.getMessage());
        }
    }

    private int getCurOrientation() {
        Resources mResources = getResources();
        Configuration mConfiguration = mResources.getConfiguration();
        return mConfiguration.orientation;
    }

    /**
     * The control fragment is created first because both later steps and updateLocalMuteUI depend
     * on videoControlFragment.
     */
    private void createUIFragment() {
        createVideoControlFragment();
        createChatFragment();
        createVoiceConferenceFragment();
    }

    /**
     * Uses replace so only one control fragment sits in the container, and applies the current
     * visibility flag in the same transaction.
     */
    private void createVideoControlFragment() {
        videoControlFragment = new ConferenceCallControlFragment();
        videoControlFragment.setCallback(this);
        videoControlFragment.setArguments(getIntent().getExtras());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.call_control_fragment_container, videoControlFragment);
        if (callControlFragmentVisible) {
            transaction.show(videoControlFragment);
        } else {
            transaction.hide(videoControlFragment);
        }
        transaction.commit();
    }

    /**
     * MainMenu2.isSupportParseConference chooses between two chat fragment classes; both offer the
     * same calls but share no type here, which is why every use casts by instanceof. The fragment
     * is added hidden and its container starts GONE.
     */
    private void createChatFragment() {
        chat_fragment_container = (FrameLayout) findViewById(R.id.chat_fragment_container);
        chat_fragment_container.setVisibility(View.GONE);

        if(MainMenu2.isSupportParseConference(this)) {
            videoChatFragment = new ParseConferenceChatFragment();
        } else {
            videoChatFragment = new ConferenceChatFragment();
        }
        videoChatFragment.setArguments(getIntent().getExtras());

        if(videoChatFragment instanceof ParseConferenceChatFragment) {
            ((ParseConferenceChatFragment) videoChatFragment).setUICallBack(chatUIInterface);
        } else {
            ((ConferenceChatFragment) videoChatFragment).setUICallBack(chatUIInterface);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.chat_fragment_container, videoChatFragment);
        transaction.hide(videoChatFragment);
        transaction.commit();
    }

    /**
     * Builds a new voice-only fragment each time it is called, including after a rotation. When
     * one existed before, the new fragment is filled with the members the signal server currently
     * knows, since it starts empty; on the first call from onCreate firebaseVideoServer is still
     * null, and the hadFragment check keeps it from being used. In video calls the container is
     * just hidden.
     */
    private void createVoiceConferenceFragment() {
        audio_only_fragment_container = (FrameLayout) findViewById(R.id.audio_only_fragment_container);

        if (onlyVoiceChat) {
            boolean hadFragment = voiceChatOnlyFragment != null;
            voiceChatOnlyFragment = new VoiceChatOnlyFragment();
            voiceChatOnlyFragment.setArguments(getIntent().getExtras());
            voiceChatOnlyFragment.setUiCallback(new VoiceChatOnlyFragment.VoiceChatUIInterface() {
                @Override
                public void onClickVoiceScreen() {
                    LogHelper.d(TAG, "voiceChatOnlyFragment onClickVoiceScreen");
                    toggleCallControlFragmentVisibility();
                }
            });

            if (hadFragment) {
                for (RemoteVideoChatMember member : firebaseVideoServer.getAllRemoteMembers().values()) {
                    voiceChatOnlyFragment.addJoinMember(member);
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.audio_only_fragment_container, voiceChatOnlyFragment);
            transaction.commit();

            audio_only_fragment_container.setVisibility(View.VISIBLE);
        } else {
            audio_only_fragment_container.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the string resource and forwards it; a failed lookup is logged instead of thrown.
     */
    private void showLocalToast(int resId) {
        try {
            showLocalToast(getString(resId));
        } catch (Exception e) {
            LogHelper.e(TAG, "showLocalToast " + e.getMessage());
        }
    }

    /**
     * Cancels the previous local toast before showing a new one so messages don't queue up. An
     * empty string only cancels, which checkExit uses to remove its prompt.
     */
    private void showLocalToast(String msg) {
        if (msg == null)
            return;

        if (mLocalMsgToast != null)
            mLocalMsgToast.cancel();

        if (!msg.isEmpty()) {
            mLocalMsgToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mLocalMsgToast.show();
        }
    }

    /**
     * Builds "From : name" plus the message on a second line. Messages longer than 50 characters
     * are cut to their first 49 characters followed by "...", so a 60-character message shows 49
     * characters and the ellipsis.
     */
    private void showChatMsg(String name, String msg) {
        if (msg == null)
            return;

        if (!msg.isEmpty()) {
            if (mMsgToast != null)
                mMsgToast.cancel();

            String showMsg;
            if (msg.length() > 50) {
                showMsg = "From : " + name + "\n" + msg.substring(0, 49) + "...";
            } else {
                showMsg = "From : " + name + "\n" + msg;
            }

            mMsgToast = Toast.makeText(this, showMsg, Toast.LENGTH_SHORT);
            mMsgToast.show();
        }
    }

    /**
     * Returns early if the control fragment is not attached yet. Open per-member option menus are
     * closed first, and if the admin menu is open, the tap only closes that menu and leaves
     * visibility unchanged. Showing the controls also refreshes the unread-message badge.
     */
    private void toggleCallControlFragmentVisibility() {
        LogHelper.d(TAG, "toggleCallControlFragmentVisibility = " + callControlFragmentVisible);
        if (!videoControlFragment.isAdded())
            return;

        hideControlOptionLayout();

        if (videoControlFragment.isAdminMenuShowing()) {
            videoControlFragment.hideAdminOptonMenu();
            return;
        }

        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (callControlFragmentVisible) {
            showMyUnreadMsgCnt();
            transaction.show(videoControlFragment);
        } else {
            transaction.hide(videoControlFragment);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Reads the unread count from the cached room info; does nothing if the room info or the
     * control fragment is missing.
     */
    private void showMyUnreadMsgCnt() {
        RoomListInfo roomListInfo = FirebaseChatManager.getInstance(this).video_getChatRoomInfo(roomKey);
        if (roomListInfo != null && videoControlFragment != null) {
            int myUnreadMsgCnt = roomListInfo.getMyUnreadMsgCnt();
            videoControlFragment.showMyUnreadMsgCnt(myUnreadMsgCnt);
        }
    }

    /**
     * Drops FLAG_FULLSCREEN while keeping the navigation bar hidden, then shows the chat container
     * and fragment; hideChatFragmentVisibility restores both flags.
     */
    private void showChatFragmentVisibility() {
        LogHelper.d(TAG, "showChatFragmentVisibility");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        chat_fragment_container.setVisibility(View.VISIBLE);

        if(videoChatFragment instanceof ParseConferenceChatFragment) {
            ((ParseConferenceChatFragment) videoChatFragment).setUserVisible(true);
        } else {
            ((ConferenceChatFragment) videoChatFragment).setUserVisible(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(videoChatFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Does nothing when chat is already hidden, so the back handler and the list-click callback
     * can call it without checking first.
     */
    private void hideChatFragmentVisibility() {
        if (videoChatFragment.isVisible()) {
            LogHelper.d(TAG, "hideChatFragmentVisibility");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            chat_fragment_container.setVisibility(View.GONE);

            if(videoChatFragment instanceof ParseConferenceChatFragment) {
                ((ParseConferenceChatFragment) videoChatFragment).setUserVisible(false);
            } else {
                ((ConferenceChatFragment) videoChatFragment).setUserVisible(false);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(videoChatFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    private void initAudio() {
        // The Runnable given to ConferenceAudioManager.create does nothing; init() is then called
        // on the new manager.
        audioManager = ConferenceAudioManager.create(this, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        LogHelper.d(TAG, "Initializing the audio manager...");
        audioManager.init();
    }

    // Adds a placeholder peer under the given id.
    private void tmpAddPeer(String id) {
        // getRemoteRender creates and stores the renderer for this id before addPeer receives it,
        // so the peer has its sinks from the start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.addPeer(id, true, getRemoteRender(id));
            }
        });
    }

    /**
     * Connected: the preview becomes the 25 by 25 inset at 5,5 in portrait or 1,10 in landscape
     * with aspect-fit scaling. Not connected: it fills the layout with scalingType. Mirroring
     * follows switchCamera. Any exception is logged, since this also runs from rotation and ICE
     * callbacks.
     */
    private void updateLocalVideoView() {
        try {
            if (iceConnected) {
                int orientation = getCurOrientation();
                int x = orientation == Configuration.ORIENTATION_PORTRAIT ? LOCAL_X_CONNECTED : LOCAL_X_CONNECTED_LAND;
                int y = orientation == Configuration.ORIENTATION_PORTRAIT ? LOCAL_Y_CONNECTED : LOCAL_Y_CONNECTED_LAND;
                int w = LOCAL_WIDTH_CONNECTED;
                int h = LOCAL_HEIGHT_CONNECTED;
                localVideoLayout.setPosition(x, y, w, h);
                localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                localVideoLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            }
            localRender.setMirror(switchCamera);
            localRender.requestLayout();
        } catch (Exception e) {
            LogHelper.e(TAG, "error updateLocalVideoView " + e.getMessage());
        }
    }

    /**
     * Applies the microphone state to the media client, publishes it through the signal server,
     * and refreshes both the local overlay and this user's entry in the voice-only list. Both the
     * client and the server are used without null checks, so callers make sure the call is still
     * active.
     */
    private void localAudioEnable(boolean isAudioEnable) {
        peerConnectionClient.setAudioEnabled(isAudioEnable);
        firebaseVideoServer.setAudioEnabled(isAudioEnable);

        updateLocalMuteUI();
        updateVoiceChatMuteUI(myID, isAudioEnable);
    }

    /**
     * Camera counterpart of localAudioEnable with null guards on both client and server; the
     * voice-only list is not touched because it shows no video.
     */
    private void localVideoEnable(boolean isVideoEnable) {
        if (peerConnectionClient != null)
            peerConnectionClient.setVideoEnabled(isVideoEnable);

        if (firebaseVideoServer != null)
            firebaseVideoServer.setVideoEnabled(isVideoEnable);

        updateLocalMuteUI();
    }

    /**
     * Effective state is the fragment's toggle overridden by admin_control: a "1" in video_disable
     * or mute_disable forces that side off even if the toggle is on. Voice-only calls always show
     * the audio-only banner and only switch the mute icon. In video calls there are four cases;
     * for example camera on, video_disable "1" and mic on lands in the audio-only branch, hiding
     * the local renderer.
     */
    private void updateLocalMuteUI() {
        boolean isVideoEnable = videoControlFragment.isCameraEnable();
        boolean isAudioEnable = videoControlFragment.isAudioEnable();

        AdminControlInfo adminControlInfo = adminControlInfoHashMap.get(myID);
        if (adminControlInfo != null && adminControlInfo.video_disable.equals("1")) {
            isVideoEnable = false;
        }
        if (adminControlInfo != null && adminControlInfo.mute_disable.equals("1")) {
            isAudioEnable = false;
        }

        if (!videoSupport) {
            if (isAudioEnable) {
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
        if (isVideoEnable && isAudioEnable) { //모두 가능
            audioMuteImage.setVisibility(View.GONE);
            muteExtraLayout.setVisibility(View.GONE);
            localRender.setVisibility(View.VISIBLE);
        } else if (!isVideoEnable && !isAudioEnable) { //모두 불가능
            audioMuteImage.setVisibility(View.VISIBLE);
            muteExtraImage.setBackgroundResource(R.drawable.ic_con_videocam_off_white);
            muteExtraText.setText(R.string.vidoe_chat_video_off);
            muteExtraLayout.setVisibility(View.VISIBLE);
            localRender.setVisibility(View.INVISIBLE);
        } else if (isVideoEnable && !isAudioEnable) { //비디오만
            audioMuteImage.setVisibility(View.VISIBLE);
            muteExtraLayout.setVisibility(View.GONE);
            localRender.setVisibility(View.VISIBLE);
        } else if (!isVideoEnable && isAudioEnable) { //오디오만
            audioMuteImage.setVisibility(View.GONE);
            muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
            muteExtraText.setText(R.string.vidoe_chat_audio_only);
            muteExtraLayout.setVisibility(View.VISIBLE);
            localRender.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the member's audio and video flags from the signal server and picks one of four
     * overlays. When the member is sharing a screen, the video-off or audio-only banner stays
     * hidden so it doesn't cover the shared screen. Ids without a renderer are ignored.
     */
    private void updateRemoteMuteUI(String id) {
        if (!remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "no remote user = " + id);
            return;
        }

        boolean isVideoEnable = firebaseVideoServer.isRemoteVideoEnable(id);
        boolean isAudioEnable = firebaseVideoServer.isRemoteAudioEnable(id);

        RemoteViewRender remoteViewRender = remoteRendererHashMap.get(id);
        if (isVideoEnable && isAudioEnable) {
            remoteViewRender.audioMuteImage.setVisibility(View.GONE);
            remoteViewRender.muteExtraLayout.setVisibility(View.GONE);
        } else if (!isVideoEnable && !isAudioEnable) {
            remoteViewRender.audioMuteImage.setVisibility(View.VISIBLE);
            if (remoteViewRender.isScreenShareMode) {
                remoteViewRender.muteExtraLayout.setVisibility(View.GONE);
            } else {
                remoteViewRender.muteExtraImage.setBackgroundResource(R.drawable.ic_con_videocam_off_white);
                remoteViewRender.muteExtraText.setText(R.string.vidoe_chat_video_off);
                remoteViewRender.muteExtraLayout.setVisibility(View.VISIBLE);
            }
        } else if (isVideoEnable && !isAudioEnable) {
            remoteViewRender.audioMuteImage.setVisibility(View.VISIBLE);
            remoteViewRender.muteExtraLayout.setVisibility(View.GONE);
        } else if (!isVideoEnable && isAudioEnable) {
            remoteViewRender.audioMuteImage.setVisibility(View.GONE);
            if (remoteViewRender.isScreenShareMode) {
                remoteViewRender.muteExtraLayout.setVisibility(View.GONE);
            } else {
                remoteViewRender.muteExtraImage.setBackgroundResource(R.drawable.ic_con_mic_white);
                remoteViewRender.muteExtraText.setText(R.string.vidoe_chat_audio_only);
                remoteViewRender.muteExtraLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only voice-only calls keep a member list with mute state; in video calls this does nothing.
     */
    private void updateVoiceChatMuteUI(String id, boolean isAudioEnable) {
        if (onlyVoiceChat) {
            voiceChatOnlyFragment.updateVoiceChatMuteUI(id, isAudioEnable);
        }
    }

    /**
     * Unlike getRemoteRender this never creates a renderer, so a screen-share peer is only
     * attached to a member whose camera peer already has one.
     */
    private RemoteViewRender getScreenShareRemoteRender(String id) {
        if (remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "getScreenShareRemoteRender id " + id);
            return remoteRendererHashMap.get(id);
        }

        return null;
    }

    /**
     * Creates the renderer bundle for an id on first use and returns the stored one afterwards.
     * Each member gets a camera renderer and a screen-share renderer on the shared EGL context,
     * both aspect-fit and unmirrored, with touches routed to the bundle's gesture detector. The
     * view is only inflated here; it joins remote_video_layout later in addRemoteVideoView.
     */
    private RemoteViewRender getRemoteRender(String id) {
        if (!remoteRendererHashMap.containsKey(id)) {
            LogHelper.d(TAG, "create remote render = " + id);

            final RemoteViewRender addLayout;
            addLayout = new RemoteViewRender(this, new GestureListener(id));

            LayoutInflater inflater;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.remote_videoview_renderer, null);

            SurfaceViewRenderer remoteRenderer = (SurfaceViewRenderer) view.findViewById(R.id.remote_video_view_renderer);
            remoteRenderer.init(rootEglBase.getEglBaseContext(), null);
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteRenderer.setMirror(false);
            remoteRenderer.setClickable(true);
            // Returning the detector's result lets single taps, double taps and long presses on
            // either renderer reach GestureListener for this id.
            remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return addLayout.gestureDetector.onTouchEvent(motionEvent);
                }
            });

            SurfaceViewRenderer remoteScreenShareRenderer = (SurfaceViewRenderer) view.findViewById(R.id.remote_screen_share_video_view_renderer);
            remoteScreenShareRenderer.init(rootEglBase.getEglBaseContext(), null);
            remoteScreenShareRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteScreenShareRenderer.setMirror(false);
            remoteScreenShareRenderer.setClickable(true);
            remoteScreenShareRenderer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return addLayout.gestureDetector.onTouchEvent(motionEvent);
                }
            });

            ImageView audioMuteImage = (ImageView) view.findViewById(R.id.audioMuteImage);
            TextView remoteName = (TextView) view.findViewById(R.id.remoteName);
            // The label shows the contact name looked up for the id.
            String name = ManageAllContactInfo.getInstance(this).getUserNameByID(id);
            LinearLayout muteExtraLayout = view.findViewById(R.id.muteExtraLayout);
            ImageView muteExtraImage = view.findViewById(R.id.muteExtraImage);
            TextView muteExtraText = view.findViewById(R.id.muteExtraText);

            addLayout.id = id;
            addLayout.view = view;
            addLayout.remoteRenderer = remoteRenderer;
            addLayout.remoteScreenShareRenderer = remoteScreenShareRenderer;
            // Proxy sinks are pointed at the renderers here and cleared again in
            // removeRemoteVideoView and disconnect before the renderers are released.
            addLayout.remoteProxyVideoSink.setTarget(remoteRenderer);
            addLayout.remoteScreenShareProxyVideoSink.setTarget(remoteScreenShareRenderer);
            addLayout.audioMuteImage = audioMuteImage;
            addLayout.remoteNameTextView = remoteName;
            addLayout.remoteNameTextView.setText(name);
            addLayout.muteExtraLayout = muteExtraLayout;
            addLayout.muteExtraImage = muteExtraImage;
            addLayout.muteExtraText = muteExtraText;

            // The member id is stored in the tag, and the click handler looks the bundle up again
            // by that id, so a button whose member is already gone finds nothing and does nothing.
            RelativeLayout adminControlBtn = (RelativeLayout) view.findViewById(R.id.adminControlBtn);
            adminControlBtn.setTag(id);
            adminControlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String clickId = (String)view.getTag();
                    LogHelper.d(TAG, "adminControlBtn onClickId = " + clickId);

                    RemoteViewRender render = remoteRendererHashMap.get(clickId);
                    if (render != null) {
                        if (render.optionMenu.getVisibility() == View.VISIBLE) {
                            render.optionMenu.setVisibility(View.GONE);
                        } else {
                            render.optionMenu.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            addLayout.adminControlBtn = adminControlBtn;

            addLayout.optionMenu = (LinearLayout) view.findViewById(R.id.optionMenu);

            LinearLayout controlMenu = (LinearLayout) view.findViewById(R.id.controlMenu);
            controlMenu.setTag(id);
            // Closes every option menu and opens the admin control dialog for this single member.
            controlMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String clickId = (String)view.getTag();
                    LogHelper.d(TAG, "controlMenu onClickId = "  + clickId);
                    hideControlOptionLayout();

                    showAdminControlOptionPopup(clickId, false);
                }
            });

            LinearLayout banMenu = (LinearLayout) view.findViewById(R.id.banMenu);
            banMenu.setTag(id);
            // Closes every option menu and asks for confirmation before banning this member.
            banMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String clickId = (String)view.getTag();
                    LogHelper.d(TAG, "banMenu onClickId = "  + clickId);
                    hideControlOptionLayout();

                    showCheckBannedPopup(clickId);
                }
            });

            addLayout.adminImg = (ImageView) view.findViewById(R.id.adminImg);

            // Stored before notifyAdminChanged runs so that the loop there also sets the new
            // bundle's admin button and badge for the current admin.
            remoteRendererHashMap.put(id, addLayout);

            notifyAdminChanged();
        }

        return remoteRendererHashMap.get(id);
    }

    /**
     * Adds the already-created view of a member to the remote layout; an id without a renderer is
     * only logged, and exceptions from addView are logged.
     */
    private void addRemoteVideoView(String id) {
        try {
            if (remoteRendererHashMap.containsKey(id)) {
                LogHelper.d(TAG, "addRemoteVideoView " + id);
                RemoteViewRender render = remoteRendererHashMap.get(id);
                remote_video_layout.addView(render.view);
            } else {
                LogHelper.d(TAG, "addRemoteVideoView no existed remoteRander id = " + id);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "addRemoteVideoView " + e.getMessage());
        }
    }

    /**
     * Removes the view, clears both proxy sinks before releasing the renderers so no frame is
     * delivered to a released renderer, and finally drops the map entry. An unknown id is ignored.
     */
    private void removeRemoteVideoView(String id) {
        LogHelper.d(TAG, "removeRemoteVideoView = " + id);

        RemoteViewRender render = remoteRendererHashMap.get(id);
        if(render == null)
            return;

        remote_video_layout.removeView(render.view);
        render.remoteProxyVideoSink.setTarget(null);
        render.remoteScreenShareProxyVideoSink.setTarget(null);
        render.remoteRenderer.release();
        render.remoteScreenShareRenderer.release();

        remoteRendererHashMap.remove(id);
    }

    /**
     * Adds the member from the signal server's member list to the voice-only fragment; video calls
     * skip this.
     */
    private void addVoiceChatMember(String id) {
        if (onlyVoiceChat) {
            RemoteVideoChatMember remoteVideoChatMember = firebaseVideoServer.getRemoteMember(id);
            voiceChatOnlyFragment.addJoinMemberAndUpdate(remoteVideoChatMember);
        }
    }

    private void removeVoiceChatMember(String id) {
        if (onlyVoiceChat) {
            voiceChatOnlyFragment.setRemoveMember(id);
        }
    }

    /**
     * Sends the ids of everyone already in the chat as exclude_member so the picker only offers
     * new people, along with the size limit and room key; an empty or null member list opens
     * nothing. The result comes back to launcher_add_member.
     */
    private void goAddMemberActivity(ArrayList<ChattingMemberInfo> members) {
        if(members == null || members.size() == 0) {
            LogHelper.e(TAG, "goAddMemberActivity members is 0");
            return;
        }
        ArrayList<String> exclude_member_id = new ArrayList<>();
        for(ChattingMemberInfo member : members) {
            exclude_member_id.add(member.userid);
        }
        Intent intent = new Intent(this, ChatAddMemberActivity2.class);
        intent.putStringArrayListExtra("exclude_member", exclude_member_id);
        intent.putExtra("max_chat_cnt", mMaxChatMemberCnt);
        intent.putExtra("roomKey", roomKey);
        launcher_add_member.launch(intent);
    }

    /**
     * Maps the setting name to a capture size: HD 1280x720, HIGH 640x480, MEDIUM 320x240, LOW
     * 176x144, anything else 640x480. An fps that doesn't parse, including null, becomes 24, so
     * "MEDIUM" with "15" gives 320x240 at 15 and "LOW" with null gives 176x144 at 24. A null
     * resolution throws inside the outer try, and nothing is changed.
     */
    private void setCameraCaptureSize(String resolution, String fps) {
        try {
            int width, height, cameraFps;
            if (resolution.equals("HD")) {
                width = 1280;
                height = 720;
            } else if (resolution.equals("HIGH")) {
                width = 640;
                height = 480;
            } else if (resolution.equals("MEDIUM")) {
                width = 320;
                height = 240;
            } else if (resolution.equals("LOW")) {
                width = 176;
                height = 144;
            } else {
                width = 640;
                height = 480;
            }
            LogHelper.d(TAG, "setCameraCaptureSize " + height + "x" + width);
            try {
                cameraFps = Integer.parseInt(fps);
            } catch (NumberFormatException e) {
                cameraFps = 24;
                LogHelper.e(TAG, "error setCameraCaptureSize fps " + e.getMessage());
            }
            LogHelper.d(TAG, "setCameraCaptureSize cameraFps = " + cameraFps);
            peerConnectionClient.setCameraCaptureSize(width, height, cameraFps);
        } catch (Exception e) {
            LogHelper.e(TAG, "error setCameraCaptureSize " + e.getMessage());
        }
    }

    /**
     * The string resource takes the room limit as its format argument.
     */
    private void toastNowMaxChatMember() {
        String msg = String.format(getString(R.string.video_conference_reach_max_member), mMaxChatMemberCnt);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts to the UI thread and lets only the first error through; isError is never reset here,
     * so later errors in the same call are dropped.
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
     * When the activity is not in the foreground it disconnects at once. Otherwise it replaces any
     * open error dialog with a non-cancelable one whose only button disconnects and finishes.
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

            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
            builder.setTitle(getText(R.string.video_conference_connect_error));
            builder.setMessage(errorMessage);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.common_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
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
     * Two back presses within two seconds end the call. First press: a timer resets the flag after
     * 2000 ms and a prompt is shown. Second press while the flag is set: the timer is cancelled,
     * the prompt is removed and disconnect(false) finishes the activity, so the cancelled Timer is
     * not scheduled again.
     */
    private void checkExit() {
        if (!mFinish_cnd) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 시간 지난후 flag를 원위치로 바꿈.
                    mFinish_cnd = false;
                }
            }, 2000);

            showLocalToast(R.string.video_conference_message_exit_check);

            mFinish_cnd = true;
        } else {
            mTimer.cancel();
            showLocalToast("");

            disconnect(false);
        }
    }

    /**
     * Tears down in the order client, signal server, local sink and renderer, remote sinks and
     * renderers, audio manager; each step is guarded or nulled, so a second call does little.
     * Remote bundles stay in the map with released renderers. activityRunning is cleared first, so
     * a later error goes straight here instead of showing a dialog. taskSwitching true, used by
     * onDestroy, skips finish().
     */
    private void disconnect(boolean taskSwitching) {
        LogHelper.d(TAG, "disconnect ==> START");
        activityRunning = false;

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        if (firebaseVideoServer != null) {
            firebaseVideoServer.close();
            firebaseVideoServer = null;
        }

        localProxyVideoSink.setTarget(null);
        if (localRender != null) {
            localRender.release();
            localRender = null;
        }

        for (RemoteViewRender render : remoteRendererHashMap.values()) {
            render.remoteProxyVideoSink.setTarget(null);
            render.remoteScreenShareProxyVideoSink.setTarget(null);
            render.remoteRenderer.release();
            render.remoteScreenShareRenderer.release();
        }

        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        LogHelper.d(TAG, "disconnect ==> END");
        if (!taskSwitching)
            finish();
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "ConferenceActivity onDestroy START");
        disconnect(true);

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        if (videoChatFragment != null) {
            if(videoChatFragment instanceof ParseConferenceChatFragment) {
                ((ParseConferenceChatFragment) videoChatFragment).onClose();
            } else {
                ((ConferenceChatFragment) videoChatFragment).onClose();
            }
            videoChatFragment = null;
        }

        unregisterVideoReceiver();
        releaseAdminListener();
        releaseBorardListener();

        LogHelper.d(TAG, "ConferenceActivity onDestroy END");
        super.onDestroy();
    }

    // FirebaseVideoSignalServer.SignalingEvents interface
    @Override
    public void onCreateOfferPeerConnection(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    LogHelper.d(TAG, "onCreateOfferPeerConnection id = " + id);
                    peerConnectionClient.addPeer(id, true, getRemoteRender(id)); //view먼저 생성
                    peerConnectionClient.createOffer(id);
                    firebaseVideoServer.setListenOpperAudioAndVideoEnable(id);
                }
            }
        });
    }

    @Override
    public void onCreateAnswerPeerConnection(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    LogHelper.d(TAG, "onCreateAnswerPeerConnection id = " + id);
                    peerConnectionClient.addPeer(id, false, getRemoteRender(id)); //view먼저 생성
                    firebaseVideoServer.setListenOpperAudioAndVideoEnable(id);
                }
            }
        });
    }

    @Override
    public void onCreateScreenShareAnswerPeerConnection(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    LogHelper.d(TAG, "onCreateScreenShareAnswerPeerConnection id = " + id);
                    RemoteViewRender viewRender = getScreenShareRemoteRender(id);
                    if (viewRender == null) {
                        LogHelper.d(TAG, "onCreateScreenShareAnswerPeerConnection viewRenderer is null");
                        return;
                    }

                    peerConnectionClient.addScreenSharePeer(id, viewRender);
                }
            }
        });
    }

    @Override
    public void onFirebaseError(String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (description != null && !description.isEmpty())
                    Toast.makeText(ConferenceActivity.this, description, Toast.LENGTH_SHORT).show();
                disconnect(false);
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp, final String id, final boolean initiator) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    LogHelper.d(TAG, "onRemoteDescription initiator = " + initiator);
                    peerConnectionClient.setRemoteDescription(sdp, id);
                    if (!initiator) {
                        peerConnectionClient.createAnswer(id);
                    }
                }
            }
        });
    }

    @Override
    public void onRemoteScreenShareDescription(SessionDescription sdp, String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    LogHelper.d(TAG, "onRemoteScreenShareDescription initiator = false");
                    peerConnectionClient.setRemoteScreenShareDescription(sdp, id);
                    peerConnectionClient.createScreenShareAnswer(id);
                }
            }
        });

    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate, final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    peerConnectionClient.addRemoteIceCandidate(candidate, id);
                }
            }
        });
    }

    @Override
    public void onRemoteScreenShareIceCandidate(final IceCandidate candidate, final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (peerConnectionClient != null) {
                    peerConnectionClient.addRemoteScreenShareIceCandidate(candidate, id);
                }
            }
        });

    }

    @Override
    public void onRemoteDisconnect(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) {
                    peerConnectionClient.onRemoteDisconnect(id);
                }
            }
        });
    }

    @Override
    public void onRemoteScreenDisconnect(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) {
                    peerConnectionClient.removeScreenSharePeer(id);
                    onScreenShareIceDisconnected(id);
                }
            }
        });
    }

    @Override
    public void onOpperAudioEnable(final String id, final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRemoteMuteUI(id);
                updateVoiceChatMuteUI(id, isEnable);
            }
        });
    }

    @Override
    public void onOpperVideoEnable(final String id, final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRemoteMuteUI(id);
            }
        });
    }

    // PeerConnectionEvents
    // Callbacks for binding local PeerConnection to the signaling server.
    @Override
    public void onLocalDescription(final SessionDescription sdp, final String id, final boolean initiator, final boolean isScreenShareAnswer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (firebaseVideoServer != null) {
                    if (initiator) {
                        firebaseVideoServer.sendOfferSdp(sdp, id);
                    } else {
                        if (isScreenShareAnswer)
                            firebaseVideoServer.sendScreenShareAnswerSdp(sdp, id);
                        else
                            firebaseVideoServer.sendAnswerSdp(sdp, id);
                    }
                }

                if (!peerConnectionParameters.videoBitrate.equalsIgnoreCase("Default")) {
                    final int videoMaxBitrate = Integer.parseInt(peerConnectionParameters.videoBitrate);

                    if (videoMaxBitrate > 0) {
                        LogHelper.d(TAG, "Set video maximum bitrate: " + videoMaxBitrate);
                        peerConnectionClient.setVideoMaxBitrate(id, videoMaxBitrate);
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate, final String id, final boolean isScreenShareCandidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    LogHelper.d(TAG, "now isError true");
                    return;
                }

                if (firebaseVideoServer != null) {
                    if (isScreenShareCandidate)
                        firebaseVideoServer.sendScreenShareLocalIceCandidate(candidate, id);
                    else
                        firebaseVideoServer.sendLocalIceCandidate(candidate, id);
                }
            }
        });
    }

    @Override
    public void onIceConnected(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "onIceConnected id = " + id);
                ConferenceActivity.this.iceConnected = true;
                updateLocalVideoView();
                addRemoteVideoView(id);
                addVoiceChatMember(id);
                firebaseVideoServer.onIceConnected(id);
            }
        });
    }

    @Override
    public void onScreenShareIceConnected(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "onScreenShareIceConnected id = " + id);

                if (remoteRendererHashMap.containsKey(id)) {
                    remoteRendererHashMap.get(id).setScreenShareMode(true);
                    updateScreenShareMode();
                    updateRemoteMuteUI(id);
                }
            }
        });

    }

    @Override
    public void onIceDisconnected(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "onIceDisconnected id = " + id);
                if (remoteRendererHashMap.containsKey(id)) {
                    removeRemoteVideoView(id);
                    if(firebaseVideoServer != null){
                        firebaseVideoServer.onRemoveMember(id);
                    }
                    removeVoiceChatMember(id);
                }

                if (remoteRendererHashMap.size() == 1) {
                    iceConnected = false;
                    updateLocalVideoView();
                }

                hideAdminControlPopup();
            }
        });
    }

    @Override
    public void onScreenShareIceDisconnected(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "onScreenShareIceDisconnected id = " + id);

                if (remoteRendererHashMap.containsKey(id)) {
                    remoteRendererHashMap.get(id).setScreenShareMode(false);
                    updateScreenShareMode();
                }

                hideAdminControlPopup();
            }
        });
    }

    @Override
    public void onPeerConnectionError(String description) {
        reportError(description);
    }

    @Override
    public void onCameraSwitchDone(final boolean isFrontCamera) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchCamera = isFrontCamera;
                localRender.setMirror(switchCamera);
                localRender.requestLayout();
            }
        });

    }

    // ConferenceCallControlFragment.OnVideoControlEvent interface implementation.
    @Override
    public void onCallHangUp() {
        LogHelper.d(TAG, "onCallHangUp");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect(false);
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
                if (audioManager != null)
                    audioManager.setSpeakerMode(isEnable);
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
                showChatFragmentVisibility();
            }
        });
    }

    @Override
    public void onAddChatMember() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "onAddChatMember");
                int curMemberCnt;
                if(videoChatFragment instanceof ParseConferenceChatFragment) {
                    curMemberCnt = ((ParseConferenceChatFragment) videoChatFragment).getChatMemberCnt();
                } else {
                    curMemberCnt = ((ConferenceChatFragment) videoChatFragment).getChatMemberCnt();
                }
                if (curMemberCnt >= mMaxChatMemberCnt) {
                    toastNowMaxChatMember();
                } else {
                    ArrayList<ChattingMemberInfo> curMember;
                    if(videoChatFragment instanceof ParseConferenceChatFragment) {
                        curMember = ((ParseConferenceChatFragment) videoChatFragment).getAllChatMembers();
                    } else {
                        curMember = ((ConferenceChatFragment) videoChatFragment).getAllChatMembers();
                    }
                    goAddMemberActivity(curMember);
                }
            }
        });
    }

    @Override
    public void onSettings() {
        LogHelper.d(TAG, "onSettings");

        AdminControlInfo adminControlInfo = adminControlInfoHashMap.get(myID);
        int curWidth = peerConnectionClient.getCameraCaptureWdith();
        int curHeight = peerConnectionClient.getCameraCaptureHeight();
        int curFps = peerConnectionClient.getCameraFps();

        Intent intent = new Intent(this, ConferenceSettingActivity.class);
        intent.putExtra("adminId", mAdminID);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("adminControl", adminControlInfo);
        intent.putExtra("curWidth", curWidth);
        intent.putExtra("curHeight", curHeight);
        intent.putExtra("curFps", curFps);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launcher_settings.launch(intent);
    }

    /**
     * On RESULT_OK, returnRes and returnFps are applied with setCameraCaptureSize; a cancelled
     * screen changes nothing.
     */
    ActivityResultLauncher<Intent> launcher_settings = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher_settings");
                        Intent data = result.getData();
                        if (data != null) {
                            String resolution = data.getStringExtra("returnRes");
                            String fps = data.getStringExtra("returnFps");
                            setCameraCaptureSize(resolution, fps);
                        }
                    }
                }
            });

    /**
     * The picked members are added to the current chat count, and only a total above the limit is
     * refused: with a limit of 8 and 6 members, 2 new members give 8 and are invited, while 3 give
     * 9 and only show the limit toast.
     */
    ActivityResultLauncher<Intent> launcher_add_member = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            ArrayList<String> newMembers = data.getStringArrayListExtra("result_add_member");

                            int curMemberCnt;
                            if(videoChatFragment instanceof ParseConferenceChatFragment) {
                                curMemberCnt = ((ParseConferenceChatFragment) videoChatFragment).getChatMemberCnt();
                                curMemberCnt += newMembers.size();
                            } else {
                                curMemberCnt = ((ConferenceChatFragment) videoChatFragment).getChatMemberCnt();
                                curMemberCnt += newMembers.size();
                            }
                            if (mMaxChatMemberCnt < curMemberCnt) {
                                toastNowMaxChatMember();
                            } else {
                                FirebaseChatManager.getInstance(ConferenceActivity.this).execInviteVideoChat(roomKey, newMembers);
                                Toast.makeText(ConferenceActivity.this, R.string.video_conference_invited, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

    /**
     * Handles back in priority order: an open chat first (the fragment may consume the press,
     * otherwise chat closes and the controls toggle back), then an open admin menu, then a visible
     * drawing board, and finally the two-press exit check.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            LogHelper.d(TAG, "onBackPressedCallback");
            if(videoChatFragment.isVisible()) {
                boolean isEaten;
                if(videoChatFragment instanceof ParseConferenceChatFragment) {
                    isEaten = ((ParseConferenceChatFragment) videoChatFragment).onBackPressed();
                } else {
                    isEaten = ((ConferenceChatFragment) videoChatFragment).onBackPressed();
                }
                if(!isEaten) {
                    hideChatFragmentVisibility();
                    toggleCallControlFragmentVisibility();
                }
            } else if (videoControlFragment.isAdminMenuShowing()) {
                videoControlFragment.hideAdminOptonMenu();
            } else if (drawing_fragement_container != null && drawing_fragement_container.getVisibility() == View.VISIBLE) {
                if(drawingBoradFragment != null) {
                    drawingBoradFragment.backPress();
                }
            } else {
                checkExit();
            }
        }
    };

    /**
     * Attached to each page's isControllerWatching node, so the parent of the snapshot's ref is
     * the page and its key is matched against pageKey. The value is stored as a string, and a
     * missing value becomes "null".
     */
    ValueEventListener isControllerWatchingListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String uri = snapshot.getRef().getParent().getKey();
            String isControllerWatching = ""+snapshot.getValue();
            synchronized (drawingPageInfoList) {
                for (int i = 0; i < drawingPageInfoList.size(); i++) {
                    DrawingPageInfo info = drawingPageInfoList.get(i);
                    if (uri.equals(info.pageKey)) {
                        info.isControllerWatching = isControllerWatching;
                    }
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError error) {

        }
    };

    /**
     * One detector listener per remote member id: a double tap moves that member to the first
     * position, a single tap toggles the controls, and a long press toggles between filling the
     * cell and wrapping content.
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
            // Both renderers are given the same LayoutParams object, so the camera and
            // screen-share views change size together; the toast tells which way it went.
            RemoteViewRender render = remoteRendererHashMap.get(id);
            if(render != null) {
                ViewGroup.LayoutParams lp = render.remoteRenderer.getLayoutParams();
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    LogHelper.d(TAG, "change MATCH_PARENT -> WRAP_CONTENT");
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    showLocalToast(R.string.video_conference_zoom_out);
                } else {
                    LogHelper.d(TAG, "change WRAP_CONTENT -> MATCH_PARENT");
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    showLocalToast(R.string.video_conference_zoom_in);
                }
                render.remoteRenderer.setLayoutParams(lp);
                render.remoteRenderer.requestLayout();
                render.remoteScreenShareRenderer.setLayoutParams(lp);
                render.remoteScreenShareRenderer.requestLayout();
            }
        }
    }

    /**
     * Listens for local broadcasts announcing that a room was deleted; the flag set here decides
     * whether onDestroy unregisters.
     */
    private void registerVideoReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted,
                new IntentFilter("local_br_msg_room_delete"));
        mRegisterReceiver = true;
    }

    private void unregisterVideoReceiver() {
        if (mRegisterReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
    }

    /**
     * PARAM1 carries the deleted room's key and is compared ignoring case; a match ends this call
     * on the UI thread, and other rooms are ignored.
     */
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("PARAM1");
            if (roomKey == null || !roomKey.equalsIgnoreCase(key))
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "mRoomDeleted " + roomKey);
                    disconnect(false);
                }
            });
        }
    };

    /**
     * For every view currently in the remote layout, shows the screen-share renderer in
     * screen-share mode and the camera renderer otherwise; bundles whose view is not in the layout
     * are left untouched.
     */
    private void updateScreenShareMode() {
        for (int i = 0; i < remote_video_layout.getChildCount(); i++) {
            for (RemoteViewRender render : remoteRendererHashMap.values()) {
                if (remote_video_layout.getChildAt(i) == render.view) {
                    if (render.isScreenShareMode) {
                        render.remoteRenderer.setVisibility(View.GONE);
                        render.remoteScreenShareRenderer.setVisibility(View.VISIBLE);
                    } else {
                        render.remoteRenderer.setVisibility(View.VISIBLE);
                        render.remoteScreenShareRenderer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the bundles in the layout's child order, finds the tapped one, swaps it with the
     * first and re-adds all views. For children A, B, C a double tap on C gives C, B, A: it is a
     * swap, not a move. An id whose view is not in the layout, or that is already first, changes
     * nothing.
     */
    private void requestChangeTopPosition(String id) {
        if (remoteRendererHashMap.containsKey(id)) {
            ArrayList<RemoteViewRender> curRendererList = new ArrayList<>();
            int i, findPos = 0;
            for (i = 0; i < remote_video_layout.getChildCount(); i++) {
                for (RemoteViewRender render : remoteRendererHashMap.values()) {
                    if (remote_video_layout.getChildAt(i) == render.view) {
                        curRendererList.add(render);
                        break;
                    }
                }
            }

            RemoteViewRender changeRender = remoteRendererHashMap.get(id);
            for (i = 0; i < curRendererList.size(); i++) {
                if (curRendererList.get(i).view == changeRender.view) {
                    findPos = i;
                    break;
                }
            }

            // The search loop leaves i equal to the list size only when the view was not found,
            // which is turned into -1 here.
            findPos = i == curRendererList.size() ? -1 : findPos;

            LogHelper.d(TAG, "requestChangeTopPosition id = " + id + " find = " + findPos);
            if(findPos == -1)
                return;

            if (findPos == 0) //첫번째 요소일때
                return;

            Collections.swap(curRendererList, 0, findPos);
            remote_video_layout.removeAllViews();
            for (i = 0; i < curRendererList.size(); i++) {
                remote_video_layout.addView(curRendererList.get(i).view);
            }

            updateScreenShareMode();
        } else {
            LogHelper.e(TAG, "Error requestChangeTopPosition id = " + id + " no existed...");
        }
    }

    /**
     * Lists every room member except this user in a spinner; confirming sends a change-admin
     * request for the selected id. With no other members the selection is null and no request is
     * made. Any exception while building the dialog is logged and no dialog is shown.
     */
    public void onClickAdminChangeOptionmenu() {
        try {
            LayoutInflater customtitleInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View titleView = customtitleInflater.inflate(R.layout.layout_custom_context_menu_title2, null);
            TextView textTitle = (TextView) titleView.findViewById(R.id.chat_context_title);
            textTitle.setText(R.string.video_conference_change_admin);

            View adminInflatView = customtitleInflater.inflate(R.layout.layout_conference_admin_change_popup, null);
            final Spinner membersSpinner = (Spinner) adminInflatView.findViewById(R.id.membersSpinner);
            List<String> members = new ArrayList<>();

            RoomListInfo roomListInfo = FirebaseChatManager.getInstance(this).video_getChatRoomInfo(roomKey);
            ArrayList<ChattingMemberInfo> chatMember = roomListInfo.getMembers();
            for (ChattingMemberInfo member : chatMember) {
                if(myID.equals(member.userid))
                    continue;
                members.add(member.userid);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, members);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            membersSpinner.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
            builder.setCustomTitle(titleView);
            builder.setView(adminInflatView);
            builder.setCancelable(true);

            //Mouse Click에 대한 choice Action 정의
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adminChangeAlertDialog = null;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    adminChangeAlertDialog = null;
                }
            });

            builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Object selectedItem = membersSpinner.getSelectedItem();
                    if(selectedItem instanceof String) {
                        String newAdmin = (String) selectedItem;
                        LogHelper.d(TAG, "onClickAdminChangeOptionmenu onClick = " + newAdmin);
                        requestChangeAdmin(newAdmin);
                    }
                    dialog.dismiss();
                    adminChangeAlertDialog = null;
                }
            });

            adminChangeAlertDialog = builder.create();
            adminChangeAlertDialog.show();
        } catch (Exception e) {
            LogHelper.e(TAG, "error onClickAdminChangeOptionmenu " + e.getMessage());
        }
    }

    /**
     * Uses hide() rather than dismiss(), so the dialog object stays referenced.
     */
    private void hideAdminChangePopup() {
        if (adminChangeAlertDialog != null) {
            adminChangeAlertDialog.hide();
        }
    }

    /**
     * Asks the server to pass the admin role to newAdmin. On success the capture size and fps from
     * the launch parameters are set again and the camera is restarted; either way a toast reports
     * the result. The new admin id itself arrives later through the admin listener.
     */
    private void requestChangeAdmin(String newAdmin) {
        LogHelper.d(TAG, "requestChangeAdmin new Admin = " + newAdmin);

        SimpleArrayMap<String, String> mParam = new SimpleArrayMap<>();
        mParam.put("url", FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT);
        mParam.put("admin_id", myID);
        mParam.put("new_admin", newAdmin);
        mParam.put("room_id", roomKey);
        mParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncFirebaseSeverRequest request = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_CHANGE_ADMIN_CONFERENCE, mParam);
        request.setResultInterface(new AsyncFirebaseSeverRequest.ResultInterface() {
            @Override
            public void notifyResult(boolean result) {
                if (result) {
                    int width = peerConnectionParameters.videoWidth;
                    int height = peerConnectionParameters.videoHeight;
                    int fps = peerConnectionParameters.videoFps;
                    peerConnectionClient.setCameraCaptureSize(width, height, fps);
                    stopAndRestartVideoSource();
                    Toast.makeText(ConferenceActivity.this, R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ConferenceActivity.this, R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.execute();
    }

    /**
     * tenant is the comma-joined list of the remaining members' ids: members a, b and c with b
     * banned give "[a, c]", then "[a,c]" after removing spaces, then "a,c" after stripping the
     * brackets. The result callback is empty, so the request shows no outcome here.
     */
    private void requestMemberBan(String ban_user) {
        try {
            LogHelper.d(TAG, "requestMemberBan = " + ban_user);

            String group_root = SharedPreferenceManager.getMyCompany(this);
            String ban_name = ManageAllContactInfo.getInstance(this).getUserNameByID(ban_user);

            ArrayList<ChattingMemberInfo> members = FirebaseChatManager.getInstance(this).video_getChatRoomInfo(roomKey).getMembers();
            ArrayList<String> list = new ArrayList<>();
            for (ChattingMemberInfo member : members) {
                if (member.userid.equals(ban_user))
                    continue;
                list.add(member.userid);
            }
            String tenant = list.toString().replaceAll(" ", "");
            tenant = tenant.substring(1, tenant.length() - 1);
            LogHelper.d(TAG, "requestMemberBan tenant = " + tenant);

            SimpleArrayMap<String, String> mParam = new SimpleArrayMap<>();
            mParam.put("url", FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT);
            mParam.put("admin_id", myID);
            mParam.put("ban_user", ban_user);
            mParam.put("ban_name", ban_name);
            mParam.put("tenant", tenant);
            mParam.put("room_id", roomKey);
            mParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            mParam.put("group_root", group_root);

            AsyncFirebaseSeverRequest request = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_BAN_MEMBER_CONFERENCE, mParam);
            request.setResultInterface(new AsyncFirebaseSeverRequest.ResultInterface() {
                @Override
                public void notifyResult(boolean result) {
                }
            });
            request.execute();
        } catch (Exception e) {
            LogHelper.e(TAG, "error requestMemberBan " + e.getMessage());
        }
    }

    /**
     * The message is formatted with the member's id; confirming calls requestMemberBan, and the
     * click parameter is named id2 so the captured id stays visible.
     */
    public void showCheckBannedPopup(final String id) {
        String user_name = id;
        String text = String.format(getString(R.string.video_conference_kick_out_user), user_name);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
        builder.setTitle(R.string.video_conference_kick_out);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id2) {
                        requestMemberBan(id);
                    }
                });
        builder.show();
    }

    /**
     * Collapses the option menu of every remote bundle; called before opening any dialog from
     * those menus and on every control toggle.
     */
    private void hideControlOptionLayout() {
        for (RemoteViewRender render : remoteRendererHashMap.values()) {
            render.optionMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the restriction dialog either for one member, prefilled from that member's
     * admin_control entry (no dialog if there is none), or, when isAdminOptionBtn is true, for all
     * members except this user, starting from a fresh AdminControlInfo. The b_* fields are reset
     * first and then follow the switches.
     */
    public void showAdminControlOptionPopup(final String userid, boolean isAdminOptionBtn) {
        b_video_switch = false;
        b_audio_switch = false;
        b_screen_share_switch = false;
        b_shared_board_switch = false;
        b_shared_write_switch = false;
        s_resolutionSpinner = "DEFAULT";

        LayoutInflater customtitleInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View titleView = customtitleInflater.inflate(R.layout.layout_custom_context_menu_title2, null);
        final TextView textTitle = (TextView) titleView.findViewById(R.id.chat_context_title);
        if (isAdminOptionBtn)
            textTitle.setText(R.string.video_conference_all_settings);
        else
            textTitle.setText(userid + " " + getString(R.string.action_mainmenu_option));

        final View adminInflatView = customtitleInflater.inflate(R.layout.layout_conference_admin_popup, null);
        final Switch video_switch = (Switch) adminInflatView.findViewById(R.id.video_switch);
        final Switch audio_switch = (Switch) adminInflatView.findViewById(R.id.audio_switch);
        final Switch screen_share_switch = (Switch) adminInflatView.findViewById(R.id.screen_share_switch);
        final Switch shared_board_switch = (Switch) adminInflatView.findViewById(R.id.shared_board_switch);
        final Switch shared_write_switch = (Switch) adminInflatView.findViewById(R.id.shared_write_switch);
        final Spinner resolutionSpinner = (Spinner) adminInflatView.findViewById(R.id.resolutionSpinner);


        AdminControlInfo itemInfo = null;
        if(isAdminOptionBtn)
            itemInfo = new AdminControlInfo();
        else
            itemInfo = adminControlInfoHashMap.get(userid);

        if (itemInfo == null) {
            LogHelper.e(TAG, "showAdminControlOptionPopup no value = " + userid);
            return;
        }

        try {
            // Each listener is attached before setChecked is called, so prefilling a switch to
            // checked fires it and records true in the b_* field; an unchecked prefill leaves the
            // reset false.
            video_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    b_video_switch = b;
                }
            });
            if (itemInfo.video_disable.equals("1"))
                video_switch.setChecked(true);
            else
                video_switch.setChecked(false);

            audio_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    b_audio_switch = b;
                }
            });
            if (itemInfo.mute_disable.equals("1"))
                audio_switch.setChecked(true);
            else
                audio_switch.setChecked(false);

            screen_share_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    b_screen_share_switch = b;
                }
            });
            if (itemInfo.screen_share.equals("1"))
                screen_share_switch.setChecked(true);
            else
                screen_share_switch.setChecked(false);

            shared_board_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    b_shared_board_switch = b;
                }
            });
            if (itemInfo.shared_board.equals("1"))
                shared_board_switch.setChecked(true);
            else
                shared_board_switch.setChecked(false);

            shared_write_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    b_shared_write_switch = b;
                }
            });
            if (itemInfo.board_write.equals("1"))
                shared_write_switch.setChecked(true);
            else
                shared_write_switch.setChecked(false);

            try {
                // Spinner positions 1 to 4 stand for HD, HIGH, MEDIUM and LOW, and any other value
                // selects position 0.
                if (itemInfo.resolution.equals("HD"))
                    resolutionSpinner.setSelection(1);
                else if (itemInfo.resolution.equals("HIGH"))
                    resolutionSpinner.setSelection(2);
                else if (itemInfo.resolution.equals("MEDIUM"))
                    resolutionSpinner.setSelection(3);
                else if (itemInfo.resolution.equals("LOW"))
                    resolutionSpinner.setSelection(4);
                else
                    resolutionSpinner.setSelection(0);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error showAdminControlOptionPopup " + e.getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
        builder.setCustomTitle(titleView);
        builder.setView(adminInflatView);
        builder.setCancelable(true);

        //Mouse Click에 대한 choice Action 정의
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adminControlAlertDialog = null;
            }
        });

        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selected position indexes the resolution values array; if the index is out
                // of range, "0" is sent.
                int pos = resolutionSpinner.getSelectedItemPosition();
                String[] listRes = getResources().getStringArray(R.array.conference_admin_control_video_ResolutionsValues);
                try {
                    s_resolutionSpinner = listRes[pos];
                } catch (Exception e) {
                    s_resolutionSpinner = "0";
                }
                try {
                    ArrayList<String> targets = new ArrayList<>();
                    if(isAdminOptionBtn) {
                        RoomListInfo roomListInfo = FirebaseChatManager.getInstance(ConferenceActivity.this).video_getChatRoomInfo(roomKey);
                        ArrayList<ChattingMemberInfo> chatMember = roomListInfo.getMembers();
                        for (ChattingMemberInfo member : chatMember) {
                            if(myID.equals(member.userid))
                                continue;
                            targets.add(member.userid);
                        }
                    } else {
                        targets.add(userid);
                    }

                    // Targets are joined the same way as the ban tenant list, so ids a and c
                    // become "a,c".
                    String target = targets.toString().replaceAll(" ", "");
                    target = target.substring(1, target.length() - 1);
                    LogHelper.d(TAG, "showAdminControlOptionPopup target = " + targets);

                    requestAdminControl(target,
                            b_video_switch ? "1" : "0",
                            b_audio_switch ? "1" : "0",
                            b_screen_share_switch ? "1" : "0",
                            b_shared_board_switch ? "1" : "0",
                            b_shared_write_switch ? "1" : "0",
                            s_resolutionSpinner);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error showAdminControlOptionPopup " + e.getMessage());
                }

                dialog.dismiss();
                adminControlAlertDialog = null;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                adminControlAlertDialog = null;
            }
        });

        adminControlAlertDialog = builder.create();
        adminControlAlertDialog.show();
    }

    private void hideAdminControlPopup() {
        if (adminControlAlertDialog != null) {
            adminControlAlertDialog.hide();
        }
    }

    /**
     * Sends the chosen restrictions as "1" or "0" strings together with the media type, which is
     * "video" or "audio" from videoSupport. No result is read here; the effect comes back through
     * the admin_control listener.
     */
    private void requestAdminControl(String target,
                                     String s_video_switch,
                                     String s_audio_switch,
                                     String s_screen_share_switch,
                                     String s_shared_board_switch,
                                     String s_shared_write_switch,
                                     String s_resolutionSpinner) {
        LogHelper.d(TAG, "requestAdminControl members = " + target);

        SimpleArrayMap<String, String> mParam = new SimpleArrayMap<>();
        mParam.put("url", FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT);

        if (videoSupport) {
            mParam.put("media_type", "video");
        } else {
            mParam.put("media_type", "audio");
        }
        mParam.put("room_id", roomKey);
        mParam.put("admin_id", myID);
        mParam.put("members", target);
        mParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        mParam.put("video_disable", s_video_switch);
        mParam.put("mute_disable", s_audio_switch);
        mParam.put("screen_share", s_screen_share_switch);
        mParam.put("shared_board", s_shared_board_switch);
        mParam.put("board_write", s_shared_write_switch);
        mParam.put("resolution", s_resolutionSpinner);

        AsyncFirebaseSeverRequest request = new AsyncFirebaseSeverRequest(AsyncFirebaseSeverRequest.REQUEST_ADMIN_CONTROL_CONFERENCE, mParam);
        request.execute();
    }

    /**
     * Returns this user's restrictions, or null when admin_control has no entry for them.
     */
    public AdminControlInfo getMyAdminControlInfo() {
        return adminControlInfoHashMap.get(myID);
    }

    /**
     * Acts only when the video_disable flag changes: on "1" it pauses the fragment's camera
     * control and turns the camera off once; when the flag clears it only resumes the fragment's
     * control, and the camera stays off until the user turns it back on.
     */
    private void localVideoControlFromAdmin() {
        try {
            AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
            if (curInfo != null) {
                if (curInfo.video_disable.equals("1")) {
                    if (!isAdminVideoChanged) {
                        LogHelper.e(TAG, "localVideoControlFromAdmin = " + curInfo.video_disable);
                        isAdminVideoChanged = true;
                        videoControlFragment.pauseCameraFromAdmin();
                        onCameraEnable(false);
                    }
                } else {
                    if (isAdminVideoChanged) {
                        LogHelper.e(TAG, "localVideoControlFromAdmin = " + curInfo.video_disable);
                        isAdminVideoChanged = false;
                        videoControlFragment.resumeCameraFromAdmin();
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error localVideoControlFromAdmin " + e.getMessage());
        }
    }

    /**
     * Same edge logic for mute_disable: "1" pauses the fragment's mic control and mutes once;
     * clearing resumes the control only.
     */
    private void localAudioControlFromAdmin() {
        try {
            AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
            if (curInfo != null) {
                if (curInfo.mute_disable.equals("1")) {
                    if (!isAdminAudioChanged) {
                        LogHelper.e(TAG, "localAudioControlFromAdmin = " + curInfo.mute_disable);
                        isAdminAudioChanged = true;
                        videoControlFragment.pauseAudioFromAdmin();
                        onAudioEnable(false);
                    }
                } else {
                    if (isAdminAudioChanged) {
                        LogHelper.e(TAG, "localAudioControlFromAdmin = " + curInfo.mute_disable);
                        isAdminAudioChanged = false;
                        videoControlFragment.resumeAudioFromAdmin();
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error localAudioControlFromAdmin " + e.getMessage());
        }
    }

    /**
     * Maps the admin resolution to a capture size (HD, HIGH, MEDIUM, LOW as in
     * setCameraCaptureSize), and any other value falls back to the launch width and height; fps
     * always comes from the launch parameters. The camera is changed and restarted only when the
     * value differs from the last one applied, so "HD" gives 1280x720 once, and a later "0" goes
     * back to the launch size.
     */
    private void localVideoResolutonControlFromAdmin() {
        try {
            int width = peerConnectionParameters.videoWidth;
            int height = peerConnectionParameters.videoHeight;
            int fps = peerConnectionParameters.videoFps;

            AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
            if (curInfo != null) {
                int w, h;

                if (curInfo.resolution.equals("HD")) {
                    w = 1280;
                    h = 720;
                } else if (curInfo.resolution.equals("HIGH")) {
                    w = 640;
                    h = 480;
                } else if (curInfo.resolution.equals("MEDIUM")) {
                    w = 320;
                    h = 240;
                } else if (curInfo.resolution.equals("LOW")) {
                    w = 176;
                    h = 144;
                } else {
                    w = peerConnectionParameters.videoWidth;
                    h = peerConnectionParameters.videoHeight;
                }

                if (!beforeResValue.equals(curInfo.resolution)) {
                    LogHelper.e(TAG, "localVideoResolutonControlFromAdmin = " + curInfo.resolution);
                    beforeResValue = curInfo.resolution;
                    peerConnectionClient.setCameraCaptureSize(w, h, fps);
                    stopAndRestartVideoSource();
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error localVideoResolutonControlFromAdmin " + e.getMessage());
        }
    }

    /**
     * Stops and starts the camera after setCameraCaptureSize in both callers; audio-only calls
     * skip it.
     */
    private void stopAndRestartVideoSource() {
        if (videoSupport) {
            peerConnectionClient.stopVideoSource();
            peerConnectionClient.startVideoSource();
        }
    }

    /**
     * shared_board "1" disables the board menu and closes a board that is open; any other value
     * enables the menu again.
     */
    private void localDrawingBoardControlFromAdmin() {
        try {
            AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
            if (curInfo != null) {
                LogHelper.e(TAG, "localDrawingBoardControlFromAdmin = " + curInfo.shared_board);
                if (curInfo.shared_board.equals("1")) {
                    videoControlFragment.setEnableDrawingMenu(false);
                    if (drawingBoradFragment != null)
                        hideDrawingBoardFragment();
                } else {
                    videoControlFragment.setEnableDrawingMenu(true);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error localDrawingBoardControlFromAdmin " + e.getMessage());
        }
    }

    /**
     * Passes board_write to an open board so it can switch between writing and view-only; with no
     * board open nothing happens, and createDrawingBoardFragment passes the value when one is
     * created.
     */
    private void localDrawingBoardWriteControlFromAdmin() {
        try {
            AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
            if (curInfo != null) {
                LogHelper.e(TAG, "localDrawingBoardWriteControlFromAdmin = " + curInfo.board_write);
                if (drawingBoradFragment != null) {
                    drawingBoradFragment.setBoardWrite(curInfo.board_write);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error localDrawingBoardWriteControlFromAdmin " + e.getMessage());
        }
    }

    /**
     * Runs after every admin_control snapshot; each step reads this user's entry and compares it
     * with its own previous state, so repeated snapshots don't repeat actions.
     */
    private void checkAdminControlRequest() {
        LogHelper.d(TAG, "checkAdminControlRequest");
        localVideoControlFromAdmin();
        localAudioControlFromAdmin();
        localVideoResolutonControlFromAdmin();
        localDrawingBoardControlFromAdmin();
        localDrawingBoardWriteControlFromAdmin();
    }

    public String getAdminId() {
        return mAdminID;
    }

    /**
     * When this user is admin, their own badge and the admin control button on every remote view
     * are shown; otherwise both are hidden. In both cases the badge appears only on the remote
     * view whose id matches the admin, and the voice-only fragment is told to refresh.
     */
    private void notifyAdminChanged() {
        if (myID.equals(mAdminID)) {
            LogHelper.d(TAG, "notifyAdminChanged i am admin");
            adminImg.setVisibility(View.VISIBLE);
            for (RemoteViewRender render : remoteRendererHashMap.values()) {
                render.adminControlBtn.setVisibility(View.VISIBLE);

                if (mAdminID.equals(render.id)) {
                    render.adminImg.setVisibility(View.VISIBLE);
                } else {
                    render.adminImg.setVisibility(View.GONE);
                }
            }
            if (videoControlFragment != null)
                videoControlFragment.showAdminOptionButton(true);
        } else {
            LogHelper.d(TAG, "notifyAdminChanged other member admin");
            adminImg.setVisibility(View.GONE);
            for (RemoteViewRender render : remoteRendererHashMap.values()) {
                render.adminControlBtn.setVisibility(View.GONE);

                if (mAdminID.equals(render.id)) {
                    render.adminImg.setVisibility(View.VISIBLE);
                } else {
                    render.adminImg.setVisibility(View.GONE);
                }
            }
            if (videoControlFragment != null)
                videoControlFragment.showAdminOptionButton(false);
        }

        if (voiceChatOnlyFragment != null) {
            voiceChatOnlyFragment.notifyChangedAdmin();
        }
    }

    /**
     * The admin node is read as a string, so a missing value becomes "null", which matches no
     * member and shows nobody as admin.
     */
    private void setAdminListener() {
        adminRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/admin/");
        adminValueEventListener = adminRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                mAdminID = "" + snapshot.getValue();
                LogHelper.d(TAG, "adminValueEventListener mAdminID = " + mAdminID);
                notifyAdminChanged();
            }

            @Override
            public void onCancelled(FirebaseError error) {

            }
        });

    }

    /**
     * Each snapshot covers the whole admin_control node; every child replaces that user's entry, a
     * missing field defaults to "0", and the restrictions are then applied to this user. The map
     * is not cleared first, so a user whose node disappears keeps the last entry read.
     */
    private void setAdminControlListener() {
        adminControlRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/admin_control/");
        adminControlValueEventListener = adminControlRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot item : snapshot.getChildren()) {
                    String userid = item.getKey();
                    if (userid != null) {
                        AdminControlInfo itemInfo = new AdminControlInfo();
                        LogHelper.d(TAG, "adminControlValueEventListener userid = " + userid);
                        itemInfo.userid = userid;
                        itemInfo.mute_disable = item.hasChild("mute_disable") ? "" + item.child("mute_disable").getValue() : "0";
                        itemInfo.resolution = item.hasChild("resolution") ? "" + item.child("resolution").getValue() : "0";
                        itemInfo.screen_share = item.hasChild("screen_share") ? "" + item.child("screen_share").getValue() : "0";
                        itemInfo.shared_board = item.hasChild("shared_board") ? "" + item.child("shared_board").getValue() : "0";
                        itemInfo.board_write = item.hasChild("board_write") ? "" + item.child("board_write").getValue() : "0";
                        itemInfo.video_disable = item.hasChild("video_disable") ? "" + item.child("video_disable").getValue() : "0";

                        adminControlInfoHashMap.put(userid, itemInfo);
                    }
                }

                checkAdminControlRequest();
            }

            @Override
            public void onCancelled(FirebaseError error) {

            }
        });
    }

    /**
     * Removes the admin and admin_control listeners; called from onDestroy.
     */
    private void releaseAdminListener() {
        if (adminRef != null) {
            adminRef.removeEventListener(adminValueEventListener);
        }

        if(adminControlRef != null) {
            adminControlRef.removeEventListener(adminControlValueEventListener);
        }
    }

    /**
     * Refuses while shared_board is "1". With no pages yet, view-only users (board_write "1") are
     * refused and others are asked to create the first page; otherwise the first page is opened.
     * If a page arrives while the dialog is open, onChildAdded dismisses it.
     */
    public void showDrawingBoard() {
        LogHelper.d(TAG, "showDrawingBoard");
        AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
        if (curInfo != null && curInfo.shared_board.equals("1")) {
            Toast.makeText(this, R.string.video_conference_now_control_from_admin_cant_board, Toast.LENGTH_SHORT).show();
            return;
        }

        synchronized (drawingPageInfoList) {
            if (drawingPageInfoList.size() == 0) {
                if (curInfo != null && curInfo.board_write.equals("1")) {
                    Toast.makeText(this, R.string.video_conference_just_view_mode_cant_board, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
                builder.setTitle(R.string.common_confirm);
                builder.setMessage(R.string.video_conference_create_board);
                builder.setCancelable(true);

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        alertNewBoardDlg = null;
                    }
                });

                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertNewBoardDlg = null;
                    }
                });

                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertNewBoardDlg = null;
                        createFirebaseDrawingPage();
                    }
                });

                alertNewBoardDlg = builder.show();
                return;
            }
        }

        createDrawingBoardFragment(drawingPageInfoList.get(0));
    }

    /**
     * Reserves a push key, marks it so onChildAdded opens the board when this page arrives, and
     * writes the page with this user as owner and a server timestamp. The page size is 9 by 16 in
     * portrait or 16 by 9 in landscape, stored as strings; in any other orientation no size is
     * written.
     */
    public void createFirebaseDrawingPage() {
        String uri = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/pages/";
        Firebase f = new Firebase(uri);
        String pageKey = f.push().getKey();
        isCreateFirstDrawingBoardAndGo = true;
        createdPageKey = pageKey;
        LogHelper.d(TAG, "createFirebaseDrawingPage pageKey = " + pageKey);

        f = new Firebase(uri + pageKey);

        Map<String, Object> pageMap = new HashMap<>();
        pageMap.put("background_img", "");
        pageMap.put("isControllerWatching", "false");
        pageMap.put("owner", myID);
        pageMap.put("transaction_time", ServerValue.TIMESTAMP);
        if(mCurOrientation == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.d(TAG, "ORIENTATION_PORTRAIT");
            pageMap.put("page_width", String.valueOf(9));
            pageMap.put("page_height", String.valueOf(16));
        } else if(mCurOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageMap.put("page_width", String.valueOf(16));
            pageMap.put("page_height", String.valueOf(9));
            LogHelper.d(TAG, "ORIENTATION_LANDSCAPE");
        }
        f.updateChildren(pageMap);
    }

    /**
     * The first call creates the board fragment with the given page and this user's board_write
     * flag; later calls only announce the page to the open fragment. While the board is shown the
     * local and remote camera renderers are hidden and the camera is stopped;
     * hideDrawingBoardFragment reverses all of this.
     */
    private void createDrawingBoardFragment(DrawingPageInfo info) {
        synchronized (drawingPageInfoList) {
            LogHelper.d(TAG, "createDrawingBoardFragment");
            drawing_fragement_container = (FrameLayout) findViewById(R.id.drawing_fragement_container);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (drawingBoradFragment == null) {
                drawingBoradFragment = new DrawingBoradFragment();

                AdminControlInfo curInfo = adminControlInfoHashMap.get(myID);
                Bundle bundle = new Bundle();
                bundle.putParcelable("params1", info);
                // curInfo can be null when this user has no admin_control entry; "0" is then
                // passed, the same default as for a missing field.
                bundle.putString("board_write", curInfo != null ? curInfo.board_write : "0");
                drawingBoradFragment.setArguments(bundle);

                transaction.replace(R.id.drawing_fragement_container, drawingBoradFragment);
                transaction.commit();
            } else {
                drawingBoradFragment.notifyCreatePage(info);
            }

            drawing_fragement_container.setVisibility(View.VISIBLE);
            localRender.setVisibility(View.GONE);
            for (RemoteViewRender render : remoteRendererHashMap.values()) {
                render.remoteRenderer.setVisibility(View.GONE);
            }

            if (peerConnectionClient != null && videoSupport)
                peerConnectionClient.stopVideoSource();
        }
    }

    /**
     * Only acts when the board is visible: clears every page's isControllerWatching flag (which
     * only the admin may write), removes the fragment and shows the renderers and restarts the
     * camera again.
     */
    public void hideDrawingBoardFragment() {
        LogHelper.d(TAG, "hideDrawingBoardFragment");

        if (drawing_fragement_container != null) {
            if (drawing_fragement_container.getVisibility() == View.VISIBLE) {
                updateControllerWatching("", true);
                drawing_fragement_container.setVisibility(View.GONE);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(drawingBoradFragment);
                transaction.commit();
                drawingBoradFragment = null;
                localRender.setVisibility(View.VISIBLE);
                for (RemoteViewRender render : remoteRendererHashMap.values()) {
                    render.remoteRenderer.setVisibility(View.VISIBLE);
                }

                if (peerConnectionClient != null && videoSupport)
                    peerConnectionClient.startVideoSource();
            }
        }
    }

    /**
     * onChildAdded reports every existing page first and then each new one; each is parsed, given
     * its own isControllerWatching listener and appended. The page this user just created opens
     * the board, and any other page only notifies an open board; a page whose size doesn't parse
     * is logged and skipped. Removing the last page closes the board.
     */
    private void checkExistBoardKey() {
        boardRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/pages/");
        board_EventListener = boardRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                synchronized (drawingPageInfoList) {
                    try {
                        String pageKey = snapshot.getKey();
                        String background_img = "" + snapshot.child("background_img").getValue();
                        String isControllerWatching = "" + snapshot.child("isControllerWatching").getValue();
                        String owner = "" + snapshot.child("owner").getValue();
                        String page_height = "" + snapshot.child("page_height").getValue();
                        String page_width = "" + snapshot.child("page_width").getValue();

                        LogHelper.d(TAG, "checkExistBoardKey onChildAdded = " + pageKey);
                        if (alertNewBoardDlg != null && alertNewBoardDlg.isShowing()) {
                            alertNewBoardDlg.dismiss();
                            alertNewBoardDlg = null;
                        }

                        DrawingPageInfo info = new DrawingPageInfo();
                        info.pageKey = pageKey;
                        info.background_img = background_img;
                        info.isControllerWatching = isControllerWatching;
                        info.owner = owner;
                        info.page_height = Integer.parseInt(page_height);
                        info.page_width = Integer.parseInt(page_width);
                        info.boardKey = roomKey;

                        info.ref_isControllerWatching = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/pages/" + pageKey + "/isControllerWatching/");
                        info.evt_isControllerWatching = info.ref_isControllerWatching.addValueEventListener(isControllerWatchingListener);

                        drawingPageInfoList.add(info);

                        if (isCreateFirstDrawingBoardAndGo && owner.equals(myID) && createdPageKey.equals(pageKey)) {
                            isCreateFirstDrawingBoardAndGo = false;
                            createDrawingBoardFragment(info);
                        } else {
                            if (drawingBoradFragment != null)
                                drawingBoradFragment.notifyPageAdded();
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error checkExistBoardKey " + e.getMessage());
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                synchronized (drawingPageInfoList) {
                    try {
                        String pageKey = snapshot.getKey();
                        // remove_id follows the loop position, and the loop breaks right after
                        // remove, so the iterator is not advanced over the changed list.
                        int remove_id = 0;
                        for (DrawingPageInfo info : drawingPageInfoList) {
                            if (info.pageKey.equals(pageKey)) {
                                drawingPageInfoList.remove(remove_id);
                                break;
                            }

                            remove_id++;
                        }

                        if (drawingPageInfoList.size() == 0) {
                            LogHelper.d(TAG, "page onChildRemoved size = 0");
                            hideDrawingBoardFragment();
                        } else {
                            LogHelper.d(TAG, "page onChildRemoved = " + pageKey);
                            if (drawingBoradFragment != null)
                                drawingBoradFragment.notifyDeletePage(pageKey);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(FirebaseError error) {

            }
        });
    }

    /**
     * Page getters for the board fragment, all under the list lock.
     */
    public int getDrawingPageCnt() {
        synchronized (drawingPageInfoList) {
            return drawingPageInfoList.size();
        }
    }

    /**
     * Returns 0 for a key that is not in the list, the same as for the first page.
     */
    public int getPageIndex(String pageKey) {
        int result = 0;

        synchronized (drawingPageInfoList) {
            for (int i = 0; i < drawingPageInfoList.size(); i++) {
                if (pageKey.equals(drawingPageInfoList.get(i).pageKey)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from ArrayList.
     */
    public DrawingPageInfo getDrawingPageInfo(int id) {
        synchronized (drawingPageInfoList) {
            return drawingPageInfoList.get(id);
        }
    }

    public DrawingPageInfo getDrawingPageInfo(String pageKey) {
        synchronized (drawingPageInfoList) {
            for (int i = 0; i < drawingPageInfoList.size(); i++) {
                DrawingPageInfo info = drawingPageInfoList.get(i);

                if (pageKey.equals(info.pageKey))
                    return info;
            }

            return null;
        }
    }


    public DrawingPageInfo getFirstPageInfo() {
        synchronized (drawingPageInfoList) {
            if (drawingPageInfoList.size() == 0)
                return null;

            return drawingPageInfoList.get(0);
        }
    }

    /**
     * Admin only: writes "true" to the watched page's isControllerWatching and "false" to every
     * other page, or "false" to all when isClear is set. For pages p1 and p2 with pageKey p2, p1
     * gets "false" and p2 "true".
     */
    public void updateControllerWatching(String pageKey, boolean isClear) {
        if (!myID.equals(mAdminID))
            return;

        synchronized (drawingPageInfoList) {
            for (int i = 0; i < drawingPageInfoList.size(); i++) {
                DrawingPageInfo info = drawingPageInfoList.get(i);
                String flag = pageKey.equals(info.pageKey) ? "true" : "false";
                if (isClear)
                    flag = "false";

                String url = FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + roomKey + "/pages/" + info.pageKey;
                Firebase f = new Firebase(url);
                Map<String, Object> map = new HashMap<>();
                map.put("isControllerWatching", flag);
                f.updateChildren(map);
            }
        }
    }

    /**
     * Removes the per-page isControllerWatching listeners attached in onChildAdded.
     */
    private void releaseDrawingPageListener() {
        for (int i = 0; i < drawingPageInfoList.size(); i++) {
            DrawingPageInfo info = drawingPageInfoList.get(i);
            if (info.ref_isControllerWatching != null && info.evt_isControllerWatching != null) {
                info.ref_isControllerWatching.removeEventListener(info.evt_isControllerWatching);
                info.ref_isControllerWatching = null;
            }
        }
    }

    /**
     * Drops the per-page listeners first and then the pages listener itself; called from
     * onDestroy.
     */
    private void releaseBorardListener() {
        if (boardRef != null && board_EventListener != null) {
            releaseDrawingPageListener();
            boardRef.removeEventListener(board_EventListener);
        }
    }

}

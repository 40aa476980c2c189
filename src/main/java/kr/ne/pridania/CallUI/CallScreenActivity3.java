/*
 * Runs the screen for one VoIP call, incoming or outgoing, audio or video, plus an optional
 * consult call placed while the first is on hold. Launch extras set the call up, local broadcasts
 * from the VoIP layer move mFirstCallStatus and mSecondCallStatus, and the call fragments call
 * back into the public accept, deny, hangup, mute, speaker, hold and consult methods. Most end
 * paths pass through endFirstCallProcess or endSecondCallProcess, which either wait for the remote
 * disconnect event or finish at once. Finishing saves the call record, frees SIP and audio
 * resources and shows an end summary for 2.5 seconds; onDestroy then releases receivers, wake
 * locks and the bound overlay service.
 */
package kr.ne.pridania.CallUI;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.OnDisconnect;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.AudioManager.AppRTCAudioManager;
import kr.ne.pridania.CallUI.AudioManager.AppRTCProximitySensor;
import kr.ne.pridania.CallUI.AudioManager.ProximityMgrTest;
import kr.ne.pridania.MainMenuUI.CallHistory.CallListInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.PopupStyleFragment.PopupFragmentActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.aar.VoipInterfaceApi;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.StatsReport;

public class CallScreenActivity3 extends BaseAppCompatActivity
{
    private static final String TAG = "CallScreenActivity3";

    /**
     * Status of the first call, written only through setFirstCallStatus. initValue seeds INCOMMING
     * or OUTGOING from the call action, the session-connected receiver moves it to CONNECTING,
     * local rejects set REJECT and the finish paths set DISCONNECTING. Most handlers below branch
     * on this value, and saveCallStatusToDB maps it to the history code.
     */
    private CallUtil.CallStatus mFirstCallStatus = CallUtil.CallStatus.CALL_STATUS_NONE;
    /**
     * Status of the consult call: CALL_STATUS_NONE until sendSecondCall dials successfully
     * (OUTGOING), CONNECTING after the secondary-connected event, and NONE again from
     * finishSecondCall. Remote disconnects of the first call read it to decide whether the screen
     * must stay open for the consult call.
     */
    private CallUtil.SecondCallStatus mSecondCallStatus = CallUtil.SecondCallStatus.CALL_STATUS_NONE;
    /**
     * Either "receive_call" or "send_call" from the launch intent. Several methods call equals on
     * it directly, so onCreate must reject a null value before any of them can run.
     */
    private String mCall_Action = null;
    private PridaniaRTC.RTCType mRtcType = null;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mCPUWakeLock = null;
    private PowerManager.WakeLock mScreenOnWakeLock = null;
    /**
     * Set when onCreate rejects the launch. requestFinish then calls finish() without the end
     * summary, and onDestroy returns right after releasing receivers, system services and timers,
     * skipping the hangup status write, the service stop and the force-stop checks.
     */
    private boolean forceExit = false;
    /**
     * True while the local receivers are registered; unRegisterBroadcastReceiver checks it so a
     * repeated call does nothing.
     */
    private boolean checkRegisterBR = false;
    /**
     * True while the wake locks are held; set at the end of initAndroidSystemService and cleared
     * by unRegisterAndroidSystemService, which returns early when it is false.
     */
    private boolean checkRegisterSystem = false;
    /**
     * Debounce flag for hold presses; CheckPressEnable sets it and a 1.5 second task on mTimer
     * clears it.
     */
    private boolean preventQickPress = false;

    private AppRTCProximitySensor appRTCProximitySensor;
    private AppRTCAudioManager appRTCAudioManager;
    private boolean speakerOn = false;
    private ProximityMgrTest proximityMgrTest;
    /**
     * Set the first time the CRM service is started, so onResume does not start it again. In
     * onDestroy it also makes the activity tell that service the call ended and keeps the app from
     * being force-stopped.
     */
    private boolean show_crm_info = false;
    private Toast mCallScreenServiceHangupToast;
    /**
     * Set when the user leaves for the add-contact screen; onDestroy then skips the force stop so
     * that screen survives.
     */
    private boolean goAddContact = false;
    /**
     * Whether the incoming call was accepted from the notification. On Android R and later
     * requestCallAccept also uses it as a marker: when false it sets it and sends
     * acceptReceiveCall, when true it answers over SIP.
     */
    private boolean notification_call_accept = false;
    /**
     * Set when the screen was opened from a notification; it keeps the ringtone from playing here
     * and keeps a missed-call notification from being raised when the caller hangs up first.
     */
    private boolean fromNoti = false;

    /**
     * Set once displayEndCallScreen starts; showCallServiceWindow checks it so the overlay window
     * is not brought back while the screen is closing.
     */
    private boolean nowCallEnding = false;

    // For First Call
    private String mOpperName = null;
    private String mOpperNumber = null;
    private String mOpperAvatar = null;
    /**
     * When not null, getOpperName returns this instead of mOpperName. setGDNName stores it already
     * combined, as the base name followed by the GDN name in parentheses.
     */
    private String mGDNName = null;
    private boolean audioMuteOn = false;
    private boolean holdOn = false;

    // For Second Call
    private String mOpperNameSecond = null;
    private String mOpperNumberSecond = null;
    private String mOpperAvatarSecond = null;
    private String mDisplayId = null;
    private boolean audioMuteOnSecond = false;
    private boolean holdOnSecond = false;

    // For Screen OFF
    private float oldScreenBrightness = 1.0f;
    /**
     * System brightness mode and value; -1 marks that none was recorded, and the proximity and end
     * paths then fall back to the window-brightness overload.
     */
    private int mSystemBrightnessMode = -1;
    private int mSystemBrightnessValue = -1;
    private ConstraintLayout call_end_layout;
    /**
     * Millisecond timestamps: make time is taken in initValue, start time on the first connect in
     * startCallDurationTimer, and end time in saveCallStatusToDB.
     */
    private long mCallStartTime = 0;
    private long mCallEndTime = 0;
    private long mCallMakeTime = 0;

    private UserInfo mUser = null;
    /**
     * Non-null only between the first connect and stopDurationTimer; CallTimer.run checks it on
     * every tick and stops posting once it is cleared.
     */
    private CallTimer mCallTimer = null;
    /**
     * Two-minute watchdog for a call that has not connected; it also polls stats every second
     * until the call connects.
     */
    private CountDownTimer mCheckCallTimeOut = null;
    /**
     * Latest WebRTC stats, merged key by key by displayRTCInfo and written into the stats record
     * by saveCallStatusToDB.
     */
    private JSONObject json_connectionStat = new JSONObject();
    private JSONObject json_videoSendStat = new JSONObject();
    private JSONObject json_videoRecvStat = new JSONObject();
    private JSONObject json_bweStat = new JSONObject();
    /**
     * Record for the first call, built in initValue and updated as names resolve;
     * saveCallStatusToDB fills its status and times, and the end summary and name card read it.
     */
    private CallListInfo mCurrentCallInfo;
    /**
     * Record for the consult call, replaced by initSecondCall for each new consult call.
     */
    private CallListInfo mCurrentCallInfoSecond;
    /**
     * Set only by showEndCallInfoPopup; finishCall dismisses it when present.
     */
    private AlertDialog callInfoDialog;
    private FrameLayout mainCallContainer;
    private FrameLayout secondCallContainer;
    /**
     * At most one of videoCallFragment and audioFirstCallFragment is set for the first call,
     * chosen by createCallFragment; changeAudioCall swaps video for audio. Many methods null-check
     * both and forward to whichever exists.
     */
    private VideoCallFragment videoCallFragment;
    private AudioFirstCallFragment audioFirstCallFragment;
    private AudioSecondCallFragment audioSecondCallFragment;
    private String mCompany = null;
    /**
     * 2 * 60 * 1000 = 120000 ms, the watchdog length.
     */
    private static final long TIME_OUT_2_MIN = 2 * 60 * 1000;

    /**
     * Publishes on the Application object whether a call screen is running; onCreate sets true
     * after validation and onDestroy sets false.
     */
    public void setRunningCallActivity(boolean isRunning)
    {
        ((PridaniaRTCApplication) getApplication()).setCallScreen(isRunning);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so the lock-screen and turn-screen-on settings are on the
        // window before it is first shown.
        setShowLockScreenFlags();
        super.onCreate(savedInstanceState);
        super.setOwnerActivity(this);
        LogHelper.d(TAG, "[onCreate] CallScreenActivity3 Start..");
        // The registered callback has an empty handler, so back navigation through the dispatcher
        // does nothing; the back key itself is routed to the fragments in onKeyDown.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // handleIntent must come before initValue, which reads the number for the contact lookup
        // and the call action for the initial status.
        handleIntent();
        initValue();
        // Receivers are registered before the checks below; on a forced exit onDestroy still
        // unregisters them because checkRegisterBR is already true.
        initBroadcastReceiver();
        if (notification_call_accept) {
            VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, TAG + " onCreate");
        }

        // A missing action, number or RTC type, including a number cleared by a failed
        // handleIntent, ends the screen at once with forceExit.
        if (getCallAction() == null || getOpperNumber() == null || getRTCType() == null) {
            LogHelper.e(TAG, "onCreate Error abnormal init value");
            forceExit = true;
            requestFinish();
            return;
        }

        // An incoming call whose primary call is already gone on the VoIP side is dropped the same
        // way, so no ringing screen is shown for it.
        if (checkCallAction("receive_call") && isAlivePrimaryCall() == false) {
            LogHelper.e(TAG, "[onCreate] CallScreenActivity3 Start.. but primary call disconnected.. so force finish..");
            forceExit = true;
            requestFinish();
            return;
        }
        // Wake locks are acquired only after the checks, so a forced exit never holds them and
        // unRegisterAndroidSystemService returns early.
        initAndroidSystemService();
        setRunningCallActivity(true);
        setContentView(R.layout.activity_call_screen3);
        // Binding is asynchronous; until mConnection sets mBound, every message to the service is
        // skipped.
        CallScreenService.startCallScreenService(this, mConnection, getOpperName(), getOpperNumber());
        setStatusBarColor(R.color.pridania_callScreen_status_bar);

        initRTCAudioManager();

        startFirebaseManage();
        createCheckCallTimeOutTimer();
        call_end_layout = findViewById(R.id.call_end_layout);
        // Fails only when the RTC type is neither AUDIO nor VIDEO; the throw stops the screen from
        // running without a call UI.
        if (!createCallFragment()) {
            throw new IllegalStateException("can not create call screen");
        }
        // R 이상에서는 알림에서 수락된 호를 바로 수락 처리
        if ("receive_call".equals(mCall_Action)) {
            // Below R the call is answered over SIP at once through requestCallAccept. On R and
            // later only acceptReceiveCall is sent here; the SIP answer follows when the incoming
            // event reaches mVoipEventIncomingBroadcastReceiver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (notification_call_accept) {
                    requestCallAccept("onCreate");
                }
            } else {
                if (notification_call_accept) {
                    VoipInterfaceApi.getSharedInstance().acceptReceiveCall();
                }
            }
        }

        // 콜 수신 음을 View 그려진 후 출력
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCall_Action.equals("receive_call")) {
                    // Screens opened from a notification do not ring again; outgoing audio calls
                    // play nothing here, and only outgoing video calls play ringback.
                    if (!fromNoti) {
                        setVolumeControlStream(appRTCAudioManager.getAudioStreamType());
                        appRTCAudioManager.playRingtone();
                    }
                } else {
                    if (mRtcType == PridaniaRTC.RTCType.VIDEO) {
                        appRTCAudioManager.playRingBackTone();
                    }
                }
            }
        });
    }

    // onNewIntent를 통해 호가 넘어오는 경우
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Locals shadow the fields; the field is set only when both extras are true, and the
        // fromNoti field is left unchanged.
        boolean notification_call_accept = intent.getBooleanExtra("notification_call_accept", false);
        boolean fromNoti = intent.getBooleanExtra("fromNoti", false);
        LogHelper.d(TAG, "onNewIntent onNewIntent_call_accept[" + notification_call_accept + "], onNewIntent_fromNoti[" + fromNoti + "]");
        if (notification_call_accept && fromNoti) {
            this.notification_call_accept = true;
            // Same answer split as onCreate, except that on R and later the notification is
            // cleared here too, since onCreate does not run again for a delivered intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (this.notification_call_accept) {
                    requestCallAccept("onNewIntent");
                }
            } else {
                if (this.notification_call_accept) {
                    VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, TAG + " onNewIntent");
                    VoipInterfaceApi.getSharedInstance().acceptReceiveCall();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LogHelper.e(TAG, "onResume");
        // Visible again: start the CRM service if due and ask the overlay service to hide its
        // window; onStop asks for it back.
        displayCRMInfo(getOpperNumber());
        hideCallServiceWindow();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LogHelper.e(TAG, "onStart");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogHelper.e(TAG, "onPause");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LogHelper.d(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogHelper.e(TAG, "onStop");
        // Leaving the foreground asks the bound service for its floating window, unless the call
        // is ending, overlay permission is missing or the service is not bound.
        showCallServiceWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys keep the system behaviour; the headset hook answers or hangs up through
        // mediaBtnEventAction, and back goes to the consult fragment if present, otherwise the
        // first audio fragment.
        LogHelper.d(TAG, "keyCode = " + keyCode + " , event = " + event.getAction());
        // 볼륨 버튼은 기본 처리
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            mediaBtnEventAction();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) { // default back key
            if (audioSecondCallFragment != null) {
                audioSecondCallFragment.backPress();
            } else if (audioFirstCallFragment != null) {
                audioFirstCallFragment.backPress();
            }
        }

        // Every key other than the volume keys is reported as handled, so none of them reaches the
        // default handling.
        return true;
    }

    // 수신 호에서만 CRM 서비스 진행
    private void displayCRMInfo(String number)
    {
        // Runs at most once per screen, and only for calls that are not outgoing and only when the
        // CRM preference is on; the number passed is the current opponent number.
        if (getCallAction().equals("send_call")) {
            return;
        }

        if (show_crm_info == true) {
            return;
        }

        boolean show = SharedPreferenceManager.getCRMInfoPreference(this);
        if (show) {
            LogHelper.d(TAG, "displayCRMInfo");
            show_crm_info = true;
            CRMCallingService.startCRMService(this, number);
        }
    }

    private void setFirstCallStatus(CallUtil.CallStatus callStatus)
    {
        // Single write point for mFirstCallStatus, logged so every transition can be traced.
        LogHelper.d(TAG, "setFirstCallStatus = " + callStatus);
        mFirstCallStatus = callStatus;
    }

    public void setSecondCallStatus(CallUtil.SecondCallStatus callStatus)
    {
        mSecondCallStatus = callStatus;
    }

    public CallUtil.CallStatus getFirstCallStatus()
    {
        return mFirstCallStatus;
    }

    public CallUtil.SecondCallStatus getSecondCallStatus()
    {
        return mSecondCallStatus;
    }

    private void handleIntent()
    {
        // Reads all launch extras. Any exception clears the number, which makes onCreate take the
        // forced-exit path.
        try {
            Intent intent = getIntent();
            setCallAction(intent.getStringExtra("call_action"));
            setOpperNumber(intent.getStringExtra("oppNumber"));
            setRTCType((PridaniaRTC.RTCType) intent.getSerializableExtra("rtcType"));
            this.notification_call_accept = intent.getBooleanExtra("notification_call_accept", false);
            this.fromNoti = intent.getBooleanExtra("fromNoti", false);
            mDisplayId = intent.getStringExtra("displayId");
            LogHelper.d(TAG, "handleIntent mCall_Action = " + mCall_Action + " , mOpperNumber = " + mOpperNumber + " , mRtcType = " + mRtcType +
                    ", notification_call_accept : " + notification_call_accept + ", fromNoti = " + fromNoti);
        } catch (Exception e) {
            LogHelper.e(TAG, "error handleIntent " + e);
            setOpperNumber(null);
        }
    }

    private void initValue()
    {
        // Resets the per-call flags so each screen starts with mute, speaker, hold and debounce
        // off.
        audioMuteOn = false;
        audioMuteOnSecond = false;
        speakerOn = false;
        forceExit = false;
        checkRegisterBR = false;
        checkRegisterSystem = false;
        holdOn = false;
        holdOnSecond = false;
        preventQickPress = false;
        // Clears the static flag that onDestroy checks to decide whether to broadcast the
        // background force stop.
        CallUtil.callEnd_after_finish_app = false;

        // mUser comes from the local DB; findCallUserbyPhoneNumberFromServer, userCalling and
        // setOnDisconnectAction read its fields and expect it to be non-null.
        mUser = DBManager.getInstance(this).selectUserInfo();
        mCompany = SharedPreferenceManager.getMyCompany(this);
        // Toast shown by the two-press hangup that the overlay service triggers.
        mCallScreenServiceHangupToast = Toast.makeText(this, "한번 더 누르면 통화 종료됩니다!", Toast.LENGTH_SHORT);

        // 최초 상대방 정보 저장
        try {
            // Local contact name first, falling back to the unknown-caller string; a failed lookup
            // is swallowed and leaves the name unset until the server lookup answers.
            String name = CallUtil.getContactNameByNumber(this, mOpperNumber);
            if (name != null) {
                setOpperName(name);
            } else {
                setOpperName(getString(R.string.call_unknown_incomming_call));
            }
        } catch (Exception e) {
        }

        // Make time is captured now for both directions; callStartTime stays "0" until the call
        // connects and saveCallStartTime overwrites it.
        mCallMakeTime = System.currentTimeMillis();
        mCurrentCallInfo = new CallListInfo();
        mCurrentCallInfo.makeCallTimeUTC = CommUtil.getUTCstring(mCallMakeTime);
        mCurrentCallInfo.makeCallTime = CommUtil.getDateString2(mCallMakeTime);
        mCurrentCallInfo.callStartTime = "0";
        // Copies the current name and number into the record; the server lookup later replaces
        // them through initCurrentCallInfo(findUser).
        initCurrentCallInfo(null);
        LogHelper.d(TAG, "makeCallTime == " + mCurrentCallInfo.makeCallTime);

        // 최초 콜의 초기 상태 설정은 여기서
        if (TextUtils.equals(getCallAction(), "receive_call")) {
            // Incoming calls start in INCOMMING and outgoing ones in OUTGOING; any other action
            // leaves CALL_STATUS_NONE. These seeds decide the history code if the call never
            // connects.
            setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_INCOMMING);
        } else if (TextUtils.equals(getCallAction(), "send_call")) {
            setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_OUTGOING);
        }
    }

    private void setStatusBarColor(int colorRes)
    {
        // Colours the status bar only on KITKAT_WATCH or older and only for audio calls; otherwise
        // a no-op, including for the disconnect colour set by requestFinish.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) &&
                getRTCType() == PridaniaRTC.RTCType.AUDIO) {
            CommUtil.setStatusBarColored(this, colorRes);
        }
    }

    private void setShowLockScreenFlags()
    {
        // API 27 and later use the activity methods; older versions use window flags, which here
        // also dismiss the keyguard and keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setDeviceAwake(boolean turnOn)
    {
        // Turns all lock-screen, turn-on and keep-on settings on or off together; on API 26 and
        // later turning on also asks the keyguard to dismiss.
        Window window = getWindow();

        if (turnOn) {
            LogHelper.d(TAG, "setDeviceAwake on");
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            }

            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguard.requestDismissKeyguard(this, null);
            }
        } else {
            LogHelper.d(TAG, "setDeviceAwake off");
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            }
        }
    }

    private void screenOn()
    {
        LogHelper.d(TAG, "screenOn");
        // Acquires only when not already held; the 1000 ms timeout releases it by itself, so each
        // call gives a brief wake-up of the screen.
        if (mScreenOnWakeLock != null && !mScreenOnWakeLock.isHeld()) {
            mScreenOnWakeLock.acquire(1000);
        }
    }

    private void initAndroidSystemService()
    {
        mPowerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // Partial wake lock keeps the CPU running for the whole call; it has no timeout and is
        // released only in unRegisterAndroidSystemService.
        mCPUWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + "MyCPUWakelockTag");
        mCPUWakeLock.acquire();
        // Screen lock with ACQUIRE_CAUSES_WAKEUP, used through screenOn with a timeout and
        // released early in onUserLeaveHintInCall.
        mScreenOnWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                getPackageName() + "Service");
        screenOn();

        checkRegisterSystem = true;
    }

    private void unRegisterAndroidSystemService()
    {
        // The guard makes a second call, for example from a finish path and then onDestroy, return
        // at once.
        if (checkRegisterSystem == false) {
            LogHelper.e(TAG, "[unRegisterAndroidSystemService] already unregister");
            return;
        }

        LogHelper.e(TAG, "[unRegisterAndroidSystemService]");
        // Stops audio routing, releases both wake locks if held, and stops the proximity sensor
        // and its helper; the wake lock fields are cleared only when they were held.
        if (appRTCAudioManager != null) appRTCAudioManager.stop();
        if (mCPUWakeLock != null && mCPUWakeLock.isHeld()) {
            mCPUWakeLock.release();
            mCPUWakeLock = null;
        }

        if (mScreenOnWakeLock != null && mScreenOnWakeLock.isHeld()) {
            mScreenOnWakeLock.release();
            mScreenOnWakeLock = null;
        }

        if (appRTCProximitySensor != null) {
            appRTCProximitySensor.stop();
        }

        if (proximityMgrTest != null) proximityMgrTest.release();

        checkRegisterSystem = false;
    }

    private void startFirebaseManage()
    {
        // With a stored access token, marks the user busy, looks up the caller and registers the
        // disconnect rule at once. Without one, execGetNewAccessToken does the first two after
        // fetching a token, and its Firebase login then registers the rule through
        // authResultHandler.
        LogHelper.d(TAG, "startFirebaseManage");
        FirebaseAddressUtil.setFirebaseRootAddress(this);
        String accessToken = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        if (accessToken != null && !accessToken.isEmpty()) {
            userCalling();
            findCallUserbyPhoneNumberFromServer(getOpperNumber(), findCallUserInterface);
            setOnDisconnectAction();
        } else {
            LogHelper.e(TAG, "startFirebaseManage accessToken empty. so get new accessToken");
            execGetNewAccessToken();
        }
    }

    public void execGetNewAccessToken()
    {
        LogHelper.d(TAG, "execGetNewAccessToken");
        RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface()
        {
            @Override
            public void notifyNewToken(boolean success, FirebaseTokenManager tokenManager)
            {
                // Success runs the busy-status write, Firebase auth with the new token and the
                // caller lookup; failure is only logged, so the caller stays shown by the local
                // name.
                if (success) {
                    userCalling();
                    setAuthFirebase(tokenManager.getFBTOKEN());
                    findCallUserbyPhoneNumberFromServer(getOpperNumber(), findCallUserInterface);
                } else {
                    LogHelper.d(TAG, "notifyNewToken failed");
                }
            }
        }, TAG);
    }

    public void userCalling()
    {
        // Skipped when CommUtil.isNormalLoginUser is true; otherwise writes mobile_status "4" for
        // this user, which userHangup later sets back to "1".
        if (CommUtil.isNormalLoginUser(this)) {
            return;
        }
        LogHelper.d(TAG, "userCalling mobile_status 4");
        execSetUserUpdate(101, mUser.user_id, "mobile_status", "4");
    }

    public void userHangup()
    {
        if (CommUtil.isNormalLoginUser(this)) {
            return;
        }
        LogHelper.d(TAG, "userHangup mobile_status 1");
        if (mUser != null && mUser.user_id != null) {
            execSetUserUpdate(101, mUser.user_id, "mobile_status", "1");
        }
    }

    private void execSetUserUpdate(int requestType, String userId, String key, String value)
    {
        // Builds {"url": users path + company + "/" + userId, "oauth_token": token, "json": {key:
        // value}} and runs it as an async request of the given type. Example: key "mobile_status"
        // and value "1" give json {"mobile_status":"1"}. Nothing is sent when the company is null
        // or empty.
        String company = SharedPreferenceManager.getMyCompany(this);
        String accessToken = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        LogHelper.e(TAG, "execSetUserUpdate " + company);
        if (company == null || company.isEmpty()) {
            LogHelper.d(TAG, "Error execSetUserUpdate company is empty");
            return;
        }

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            request.put("url", FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/" + userId);
            request.put("oauth_token", accessToken);
            data.put(key, value);
            request.put("json", data);
        } catch (JSONException e) {
            LogHelper.e(TAG, "Error execSetUserUpdate = " + e.getMessage());
            return;
        }
        new AsyncCallSeverRequest(requestType, request).execute();
    }

    private void createCheckCallTimeOutTimer()
    {
        // Started in onCreate and cancelled when the call connects or ends; while running it ticks
        // once a second and, on reaching zero, ends the call with a timer action.
        mCheckCallTimeOut = new CountDownTimer(TIME_OUT_2_MIN, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // The cast applies before the division: 119950 ms gives 119, and 119 % 3 is 2, so
                // no Wi-Fi log; 117000 ms gives 117, a multiple of 3, so Wi-Fi info is logged
                // about every third second.
                long remainCnt = (int) millisUntilFinished / 1000;
                LogHelper.e(TAG, "CountDownTimer remainCnt = " + remainCnt);
                if (remainCnt % 3 == 0) {
                    displayWifiSSIDInfo();
                    LogHelper.e(TAG, "CountDownTimer connectionStat => " + json_connectionStat.toString());
                }
                try {
                    displayRTCInfo();
                } catch (Exception e) {
                    LogHelper.e(TAG, "mCheckCallTimeOut  displayRTCInfo exception = " + e.getMessage());
                }
            }

            @Override
            public void onFinish()
            {
                LogHelper.e(TAG, "CountDownTimer onFinish");
                // Incoming calls time out as a reject and outgoing calls as a hangup;
                // userFirstCallEnd then rejects or disconnects and closes the screen.
                if (getCallAction().equals("receive_call")) {
                    endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_REJECT_BUTTON_2MIN_TIMER,
                            CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
                } else {
                    endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_2MIN_TIMER,
                            CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
                }
            }
        }.start();
    }

    private void cancelCheckCallTimeOut()
    {
        // Cancels and clears the watchdog; clearing the field makes the repeated calls from
        // several end paths do nothing.
        if (mCheckCallTimeOut != null) {
            LogHelper.d(TAG, "cancelCheckCallTimeOut");
            mCheckCallTimeOut.cancel();
            mCheckCallTimeOut = null;
        }
    }

    private void initRTCAudioManager()
    {
        LogHelper.d(TAG, "initRTCAudioManager");
        // Video calls start on the speaker and pass "true" to the audio manager, audio calls pass
        // "false". speakerOn is set before the manager is created, and start begins audio routing.
        String requestType = "false";

        if (mRtcType == PridaniaRTC.RTCType.VIDEO) {
            setSpeaker(true);
            requestType = "true";
        }

        appRTCAudioManager = AppRTCAudioManager.create(this, requestType, mCall_Action);
        appRTCAudioManager.setAudioEventCallback(audioEventCallback);
        appRTCAudioManager.start(null);
    }

    private void mediaBtnEventAction() // by Media btn first call status
    {
        // 최초 상태 기준으로.. status
        if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
            // Headset button by first-call status: ringing requests Bluetooth SCO audio and
            // presses the accept button of the audio fragment; outgoing or connected hangs up as a
            // Bluetooth hangup; any other status ignores the press. A ringing video call only gets
            // the SCO request, as no audio fragment exists.
            LogHelper.d(TAG, "mediaBtnEventAction - CALL_TYPE_INCOMMING");
            if (appRTCAudioManager != null) appRTCAudioManager.requestStartScoAudio();
            if (audioFirstCallFragment != null) {
                audioFirstCallFragment.clickAcceptButton();
            }
        } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
            LogHelper.d(TAG, "call disconnect by mediaBtnEventAction - CALL_TYPE_CONNECTING");
            endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT_BT,
                    CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
        } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
            LogHelper.d(TAG, "call disconnect by mediaBtnEventAction - CALL_TYPE_OUTGOING");
            endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT_BT,
                    CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
        }
    }

    private void stopSound()
    {
        // Stops the ringtone through the audio manager; used before answering, denying, on connect
        // and in onDestroy.
        if (appRTCAudioManager != null) {
            appRTCAudioManager.stopPlayRingtone();
        }
    }

    private void initCurrentCallInfo(ContactsInfo info)
    {
        // call Info 공통
        if (info != null) {
            // A found contact's name is username followed directly by grade, for example "A" and
            // "B" give "AB"; the number is the current opponent number either way.
            mCurrentCallInfo.oppName = info.username + info.grade;
            mCurrentCallInfo.oppNum = getOpperNumber();
        } else {
            mCurrentCallInfo.oppName = getOpperName();
            mCurrentCallInfo.oppNum = getOpperNumber();
        }
    }

    public void initCurrentCallInfoSecond(ContactsInfo info)
    {
        // call Info 공통
        if (info != null) {
            // Same as initCurrentCallInfo for the consult call; mCurrentCallInfoSecond must
            // already exist, which initSecondCall ensures before calling it with null.
            mCurrentCallInfoSecond.oppName = info.username + info.grade;
            mCurrentCallInfoSecond.oppNum = getOpperNumberSecond();
        } else {
            mCurrentCallInfoSecond.oppName = getOpperNameSecond();
            mCurrentCallInfoSecond.oppNum = getOpperNumberSecond();
        }
    }

    public void findSecondCallUserbyPhoneNumberFromServer()
    {
        // Looks up the consult number with the second-call callback, which updates only the
        // consult fragment.
        findCallUserbyPhoneNumberFromServer(getOpperNumberSecond(), findSecondCallUserInterface);
    }

    private void saveCallStartTime()
    {
        // Called only from the first start of the duration timer, so the start time is the first
        // connect.
        mCallStartTime = System.currentTimeMillis();
        mCurrentCallInfo.callStartTime = CommUtil.getDateString2(mCallStartTime);
        LogHelper.d(TAG, "saveCallStartTime == " + mCurrentCallInfo.callStartTime);
    }

    private void saveCallEndTime()
    {
        mCallEndTime = System.currentTimeMillis();
        // The UTC string goes to the stats record, the local date string to the end summary.
        mCurrentCallInfo.callEndTimeUTC = CommUtil.getUTCstring(mCallEndTime);
        mCurrentCallInfo.callEndTime = CommUtil.getDateString2(mCallEndTime);
        LogHelper.d(TAG, "saveCallEndTime == " + mCurrentCallInfo.callEndTime);
    }

    private void saveCallDuration()
    {
        // Reads the timer text, so this must run before stopDurationTimer clears mCallTimer; a
        // call that never connected records "00:00:00", which the end summary replaces with the
        // end time.
        if (mCallTimer != null) {
            mCurrentCallInfo.callDuration = mCallTimer.callDurationText;
        } else {
            mCurrentCallInfo.callDuration = "00:00:00";
        }
        LogHelper.d(TAG, "saveCallDuration == " + mCurrentCallInfo.callDuration);
    }

    private void saveCallStatusToDB()
    {
        // Must run before the status is set to DISCONNECTING, because the history code comes from
        // the status at this moment.
        CallUtil.CallStatus callStatus = getFirstCallStatus();
        LogHelper.e(TAG, "[saveCallStatusToDB] CallStatus ===> " + callStatus);

        saveCallEndTime();
        saveCallDuration();

        // call status
        CallUtil.CallStatusHistory callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_N;
        // Incoming: still INCOMMING means missed (A), CONNECTING answered (I), REJECT rejected
        // (R), anything else N. Outgoing: OUTGOING or CONNECTING both give O, anything else N.
        // Example: an incoming call ended by the 2-minute timer is REJECT by then and is stored as
        // R.
        if (mCall_Action.equals("receive_call")) { // incomming call
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                LogHelper.e(TAG, "[saveCallStatus] missed call");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_A;
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                LogHelper.e(TAG, "[saveCallStatus] incomming call");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_I;
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_REJECT) {
                LogHelper.e(TAG, "[saveCallStatus] reject call");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_R;
            } else {
                LogHelper.e(TAG, "[saveCallStatus] no ~~~~~~~~~~~");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_N;
            }
        } else { // send coll
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                LogHelper.e(TAG, "[saveCallStatus] send call");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_O;
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                LogHelper.e(TAG, "[saveCallStatus] send call");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_O;
            } else {
                LogHelper.e(TAG, "[saveCallStatus] no ~~~~~~~~~~~");
                callStatusHistory = CallUtil.CallStatusHistory.HISTORY_CALL_N;
            }
        }

        // Stored as the enum ordinal in text; the end summary and requestSendNameCard compare
        // against the same ordinals, so reordering CallStatusHistory changes the stored and
        // compared values.
        mCurrentCallInfo.callStatus = Integer.toString(callStatusHistory.ordinal());
        LogHelper.d(TAG, "saveCallStatus mCall_Action = " + mCall_Action + " , mOppNumber = " + mOpperNumber + " , mRtcType = " + mRtcType);

        try {
            LogHelper.d(TAG, "json_connectionStat = \n" + json_connectionStat.toString(2));
            LogHelper.d(TAG, "json_videoSendStat = \n" + json_videoSendStat.toString(2));
            LogHelper.d(TAG, "json_videoRecvStat = \n" + json_videoRecvStat.toString(2));
            LogHelper.d(TAG, "json_bweStat = \n" + json_bweStat.toString(2));

            // The DB row holds the four stats snapshots plus the number and the UTC make and end
            // times; any failure here is logged and the end flow continues.
            CallRTCInfo rtcInfo = new CallRTCInfo();
            rtcInfo.json_connectionStat = json_connectionStat.toString();
            rtcInfo.json_videoSendStat = json_videoSendStat.toString();
            rtcInfo.json_videoRecvStat = json_videoRecvStat.toString();
            rtcInfo.json_bweStat = json_bweStat.toString();
            rtcInfo.caller_id = mCurrentCallInfo.oppNum;
            rtcInfo.start_time = mCurrentCallInfo.makeCallTimeUTC;
            rtcInfo.start_time_long = mCallMakeTime;
            rtcInfo.end_time = mCurrentCallInfo.callEndTimeUTC;

            DBManager.getInstance(CallScreenActivity3.this).insertNewCallInfo(rtcInfo);
        } catch (Exception e) {
            LogHelper.e(TAG, "error saveCallStatusToDB = " + e.getMessage());
        }
    }

    private void stopDurationTimer()
    {
        // No-op once mCallTimer is null, so several end paths can call it.
        if (mCallTimer == null) {
            LogHelper.e(TAG, "stopDurationTimer already unregister");
            return;
        }

        LogHelper.e(TAG, "stopDurationTimer");

        if (mCallTimer != null) {
            LogHelper.e(TAG, "stopDurationTimer (2)");
            // Cancelling the task stops further scheduled runs, and clearing mCallTimer makes
            // CallTimer.run return at its first line.
            mCallTimer.cancel();
            mCallTimer.stopNotification = true;
            mCallTimer = null;
        }
    }

    public void startCallDurationTimer()
    {
        // already start
        if (mCallTimer != null) {
            LogHelper.e(TAG, "startCallDurationTimer already start call timer");
            return;
        }

        // The timer starts once per call: the first connect fixes the start time, and later
        // connect events do not reset the duration.
        if (mCallTimer == null) {
            LogHelper.e(TAG, "startCallDurationTimer and notification");
            mCallTimer = new CallTimer(new Timer());
            saveCallStartTime();
        }
    }

    private void displayRTCInfo() throws Exception
    {
        // Skipped once the first call is ending or rejected. Stats arrive asynchronously in
        // notifyStats; each report type is merged into its JSON object with put, so each key holds
        // the latest value.
        if (mFirstCallStatus == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING ||
                mFirstCallStatus == CallUtil.CallStatus.CALL_TYPE_REJECT) {
            LogHelper.d(TAG, "displayRTCInfo just return");
            return;
        }

        VoipInterfaceApi.getSharedInstance().getRTCStats(new VoipInterfaceApi.RTCStatsInterface()
        {
            @Override
            public void notifyStats(StatsReport[] statsReports)
            {
                try {
                    if (statsReports == null || statsReports.length == 0) {
                        LogHelper.e(TAG, "displayRTCInfo statsReports is null");
                        return;
                    }

                    for (StatsReport report : statsReports) {
                        // Send-side SSRC reports are kept only when the track id matches the video
                        // track marker; other send reports are ignored.
                        if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                            Map<String, String> reportMap = getReportMap(report);
                            String trackId = reportMap.get("googTrackId");
                            // Check if this stat is for video track.
                            if (trackId != null && trackId.contains("skyrtc_video")) {
                                String frameRateSent = reportMap.get("googFrameRateSent");
                                String rptId = report.id;
                                for (StatsReport.Value val : report.values) {
                                    // Keys lose the "goog" prefix, so "googFrameRateSent" is
                                    // stored as "FrameRateSent"; a repeated key overwrites the
                                    // older value.
                                    String name = val.name.replace("goog", "");
                                    String value = val.value;
                                    try {
                                        json_videoSendStat.put(name, val.value);
                                    } catch (Exception e) {
                                        LogHelper.e(TAG, "Error json_videoSendStat info " + e.getMessage());
                                    }
                                }
                            }
                        } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                            // Receive-side SSRC reports are kept only when they carry
                            // googFrameWidthReceived.
                            Map<String, String> reportMap = getReportMap(report);
                            String trackWidth = reportMap.get("googFrameWidthReceived");
                            if (trackWidth != null) {
                                String rptId = report.id;
                                for (StatsReport.Value val : report.values) {
                                    String name = val.name.replace("goog", "");
                                    String value = val.value;
                                    try {
                                        json_videoRecvStat.put(name, val.value);
                                    } catch (Exception e) {
                                        LogHelper.e(TAG, "Error json_videoRecvStat info " + e.getMessage());
                                    }
                                }

                            }
                        } else if (report.id.equals("bweforvideo")) {
                            Map<String, String> reportMap = getReportMap(report);
                            String targetEncBitrate = reportMap.get("googTargetEncBitrate");
                            String actualEncBitrate = reportMap.get("googActualEncBitrate");

                            String rptId = report.id;
                            for (StatsReport.Value val : report.values) {
                                // Bandwidth keys also lose "Available":
                                // "googAvailableSendBandwidth" becomes "SendBandwidth".
                                String name = val.name.replace("goog", "").replace("Available", "");
                                String value = val.value;
                                try {
                                    json_bweStat.put(name, val.value);
                                } catch (Exception e) {
                                    LogHelper.e(TAG, "Error json_bweStat info " + e.getMessage());
                                }
                            }
                        } else if (report.type.equals("googCandidatePair")) {
                            Map<String, String> reportMap = getReportMap(report);
                            // Check if this stat is for connection.
                            String activeConnection = reportMap.get("googActiveConnection");

                            // Only the candidate pair marked as the active connection is stored;
                            // other pairs are skipped.
                            if (activeConnection != null && activeConnection.equals("true")) {
                                String rptId = report.id;
                                for (StatsReport.Value val : report.values) {
                                    String name = val.name.replace("goog", "");
                                    String value = val.value;
                                    try {
                                        json_connectionStat.put(name, val.value);
                                    } catch (Exception e) {
                                        LogHelper.e(TAG, "Error json_connectionStat info " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error displayRTCInfo " + e.getMessage());
                }
            }
        });
    }

    private Map<String, String> getReportMap(StatsReport report)
    {
        // Flattens the report values into a name-to-value map; with duplicate names the last value
        // wins.
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    private void displayWifiSSIDInfo()
    {
        // Logging only; any failure, such as a missing Wi-Fi service, is caught and logged.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            int rssid = wifiInfo.getRssi();
            if (ssid != null) {
                LogHelper.d(TAG, "WifiSSID = " + ssid + " , rssid = " + rssid);
            } else {
                LogHelper.d(TAG, "WifiSSID = null");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error displayWifiSSIDInfo " + e.getMessage());
        }
    }

    // 홈 이동 요청 시 호출
    protected void onUserLeaveHintInCall()
    {
        // Runs when the go-home broadcast carries "Y". A ringing or unconnected outgoing first
        // call is ended with the go-home action, an outgoing consult call is ended, a connected
        // consult call is left alone, and the screen wake lock is released without clearing the
        // field so a later screenOn can acquire it again.
        LogHelper.e(TAG, "onUserLeaveHintInCall mFirstCallStatus = " + getFirstCallStatus());
        LogHelper.e(TAG, "onUserLeaveHintInCall getSecondCallStatus = " + getSecondCallStatus());

        if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_OUTGOING
                || getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
            cancelCheckCallTimeOut();
            endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_GO_HOME_BUTTON,
                    CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
        }

        if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING) {
            endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_GO_HOME_BUTTON,
                    CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE);
        } else if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING) {
        }

        if (mScreenOnWakeLock != null && mScreenOnWakeLock.isHeld()) {
            mScreenOnWakeLock.release();
        }
    }

    private void notifyFirstCallConnected()
    {
        // Tells whichever first-call fragment exists that the call connected.
        LogHelper.d(TAG, "notifyFirstCallConnected");
        if (videoCallFragment != null) videoCallFragment.onCallConnected();
        if (audioFirstCallFragment != null) audioFirstCallFragment.onCallConnected();
    }

    // 발신 호 진행 중 기능 버튼 노출
    private void preConnectStartButtonGroupVisible()
    {
        // Outgoing audio calls only: shows the pre-connect function buttons when the session
        // reports progress.
        if (getCallAction().equals("receive_call")) {
            return;
        }

        if (audioFirstCallFragment != null) audioFirstCallFragment.showSendPreFuncBtn();
    }

    // 상대방이 바뀌는 경우
    private void updateOpperUserInfo()
    {
        // Redraws the first call's name and avatar after a lookup, a GDN name or an asserted-ID
        // change.
        if (videoCallFragment != null) videoCallFragment.showOpperUserInfo();
        if (audioFirstCallFragment != null) audioFirstCallFragment.showOpperUserInfo();
    }

    // 상대방이 바뀌는 경우
    private void updateOpperSecondUserInfo()
    {
        if (audioSecondCallFragment != null) audioSecondCallFragment.showOpperUserInfo();
    }

    /**
     * Called on the UI thread from CallTimer with "HH:MM:SS" text.
     */
    private void updateCallDuration(String text)
    {
        if (videoCallFragment != null) {
            videoCallFragment.updateCallDuration(text);
        }

        if (audioFirstCallFragment != null) {
            audioFirstCallFragment.updateCallDuration(text);
        }
    }

    // 최초 및 바뀐 콜 모두 여기서 데이터 획득함
    public void findCallUserbyPhoneNumberFromServer(String phoneNumber, FindCallUserInterface callback)
    {
        // Sends number, company, user id, member type and access token. The result goes to the
        // given callback; when a callback exists and the GDN display feature is on, a GDN name
        // lookup follows, so the GDN name is set after the caller name.
        LogHelper.d(TAG, "findCallUserbyPhoneNumberFromServer = " + phoneNumber);

        SimpleArrayMap<String, String> data = new SimpleArrayMap<>();
        data.put("num", phoneNumber);
        data.put("company", mCompany);
        data.put("userid", mUser.user_id);
        data.put("member_type", mUser.member_type);
        data.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncCallSeverRequest request = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_FIND_CALL_NUMBER_USER, data);
        request.setFindCallUserCallback(new AsyncCallSeverRequest.FindCallUserInfoInterface()
        {
            @Override
            public void notifyFindCallUser(ContactsInfo findUser)
            {
                if (callback != null) {
                    callback.notifyFindCallUser(findUser);
                    if (FunctionMenu.isSupportGDNNameDisplay(CallScreenActivity3.this)) {
                        findGDNNumberName();
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * First-call lookup result: a found user updates name, avatar, the call record, the fragments
     * and the overlay service; a null result keeps the local name.
     */
    FindCallUserInterface findCallUserInterface = new FindCallUserInterface()
    {
        @Override
        public void notifyFindCallUser(ContactsInfo findUser)
        {
            if (findUser != null) {
                LogHelper.d(TAG, "notifyFindCallUser findUser is  ok = " + findUser.username);
                setOpperName(findUser.username + findUser.grade);
                setOpperAvatar(findUser.avatar_url);
                initCurrentCallInfo(findUser);
                updateOpperUserInfo();
                changeOpperUserInfoNotification();
            } else {
                LogHelper.d(TAG, "notifyFindCallUser findUser is null");
            }
        }
    };

    /**
     * Consult-call lookup result: updates only the consult name, avatar, record and fragment; the
     * overlay service is not told.
     */
    FindCallUserInterface findSecondCallUserInterface = new FindCallUserInterface()
    {
        @Override
        public void notifyFindCallUser(ContactsInfo findUser)
        {
            if (findUser != null) {
                LogHelper.d(TAG, "notifyFindCallUser findUser is  ok = " + findUser.username);
                setOpperNameSecond(findUser.username + findUser.grade);
                setOpperAvatarSecond(findUser.avatar_url);
                initCurrentCallInfoSecond(findUser);
                updateOpperSecondUserInfo();
            } else {
                LogHelper.d(TAG, "notifyFindCallUser findUser is null");
            }
        }
    };

    private void findGDNNumberName()
    {
        // Needs a display id from the launch intent. A reply with code 200 and a name that is
        // neither empty nor "unknown" sets the GDN name, redraws the caller and puts the plain GDN
        // name into the call record; errors and other codes change nothing.
        if (mDisplayId != null && !mDisplayId.isEmpty()) {
            LogHelper.d(TAG, "findGDNNumberName mDisplayId = " + mDisplayId);
            JSONObject json = new JSONObject();
            try {
                json.put("deviceID", mDisplayId);
                json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_GDN_NAME, json).request(new VolleyHttpRequest.IntergratedRequestInterface()
            {
                @Override
                public void notifyResult(String result)
                {
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        int resultCode = jsonResponse.getInt("code");
                        if (resultCode == 200) {
                            String gdnName = jsonResponse.getString("gdnName");
                            LogHelper.d(TAG, "findGDNNumberName gdnName is : " + gdnName);
                            if (gdnName != null && !gdnName.isEmpty() && !"unknown".equals(gdnName)) {
                                setGDNName(gdnName);
                                updateOpperUserInfo();
                                mCurrentCallInfo.oppName = gdnName;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void notifyErrorResult()
                {

                }
            });
        }
    }

    private void setOpperAvatar(String url)
    {
        mOpperAvatar = url;
    }

    public String getOpperAvatar()
    {
        return mOpperAvatar;
    }

    private void setOpperName(String name)
    {
        mOpperName = name;
    }

    public String getOpperName()
    {
        // GDN 이름이 있으면 우선 노출
        if (mGDNName != null) return mGDNName;
        return mOpperName;
    }

    private void setGDNName(String name)
    {
        // Combines with the name known at this moment: mOpperName "A" and GDN name "B" give
        // "A(B)". A later change of mOpperName does not update this string.
        mGDNName = mOpperName + "(" + name + ")";
        LogHelper.d(TAG, "setGDNName = " + mGDNName);
    }

    private void setOpperNumber(String number)
    {
        mOpperNumber = number;
    }

    public String getOpperNumber()
    {
        return mOpperNumber;
    }

    private void setOpperAvatarSecond(String url)
    {
        mOpperAvatarSecond = url;
    }

    public String getOpperAvatarSecond()
    {
        return mOpperAvatarSecond;
    }

    private void setOpperNameSecond(String name)
    {
        mOpperNameSecond = name;
    }

    public String getOpperNameSecond()
    {
        return mOpperNameSecond;
    }

    private void setOpperNumberSecond(String number)
    {
        mOpperNumberSecond = number;
    }

    public String getOpperNumberSecond()
    {
        return mOpperNumberSecond;
    }
    /**
     * Callback for the caller lookup; findUser is null when the server found no user.
     */
    public interface FindCallUserInterface
    {
        void notifyFindCallUser(ContactsInfo findUser);
    }

    private void setCallAction(String callAction)
    {
        mCall_Action = callAction;
    }

    public String getCallAction()
    {
        return mCall_Action;
    }

    private void setRTCType(PridaniaRTC.RTCType rtcType)
    {
        mRtcType = rtcType;
    }

    private PridaniaRTC.RTCType getRTCType()
    {
        return mRtcType;
    }

    /**
     * Needs a non-null mCall_Action.
     */
    private boolean checkCallAction(String call_action) { return mCall_Action.equals(call_action); }

    private boolean isAlivePrimaryCall() {
        // Asks the VoIP layer whether the primary call is still alive; used by onCreate, the
        // connected handler and onDestroy.
        return VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall();
    }

    private boolean createCallFragment()
    {
        mainCallContainer = (FrameLayout) findViewById(R.id.mainCallContainer);
        secondCallContainer = (FrameLayout) findViewById(R.id.secondCallContainer);

        // Chooses the first-call fragment by RTC type; returns false only for a type that is
        // neither.
        if (getRTCType() == PridaniaRTC.RTCType.AUDIO) {
            createAudioFirstCallFragment();
        } else if (getRTCType() == PridaniaRTC.RTCType.VIDEO) {
            createVideoCallFragment();
        } else {
            LogHelper.e(TAG, "createCallFragment Error abnormal getRTCType");
            return false;
        }
        return true;
    }

    private void createAudioFirstCallFragment()
    {
        LogHelper.d(TAG, "createAudioFirstCallFragment");
        // executePendingTransactions attaches the fragment before this method returns, so calls
        // forwarded to it right after find it attached; commitAllowingStateLoss lets the commit
        // run even after state is saved.
        audioFirstCallFragment = new AudioFirstCallFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainCallContainer, audioFirstCallFragment);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void createVideoCallFragment()
    {
        LogHelper.d(TAG, "createVideoCallFragment");
        videoCallFragment = new VideoCallFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainCallContainer, videoCallFragment);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void removeVideoCallFragment()
    {
        // Removes and clears the video fragment; this commit is not executed at once, unlike in
        // the create methods.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(videoCallFragment);
        fragmentTransaction.commitAllowingStateLoss();
        videoCallFragment = null;
    }

    public void changeAudioCall()
    {
        LogHelper.d(TAG, "changeAudioCall");
        // change Audio Call
        mRtcType = PridaniaRTC.RTCType.AUDIO;
        // The type is switched first so later RTC-type checks take the audio paths, then the video
        // view is removed and the audio fragment created.
        removeVideoCallFragment();
        createAudioFirstCallFragment();
    }

    public void createAudioSecondCallFragment(String opperNumber)
    {
        LogHelper.d(TAG, "createAudioFirstCallFragment = " + opperNumber);
        // An empty or null number clears the consult fragment and hides its container instead of
        // showing a dial view.
        if (opperNumber == null || opperNumber.isEmpty()) {
            audioSecondCallFragment = null;
            secondCallContainer.setVisibility(View.GONE);
            return;
        }
        setOpperNumberSecond(opperNumber);
        // The consult fragment gets the number as argument "number" and replaces the main call
        // view until hideAudioSecondCallFragment swaps them back.
        audioSecondCallFragment = new AudioSecondCallFragment();
        Bundle args = new Bundle();
        args.putString("number", opperNumber);
        audioSecondCallFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.secondCallContainer, audioSecondCallFragment);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        secondCallContainer.setVisibility(View.VISIBLE);
        mainCallContainer.setVisibility(View.GONE);
    }

    public void hideAudioSecondCallFragment()
    {
        LogHelper.d(TAG, "hideAudioSecondCallFragment");
        // The main container is restored even when no consult fragment exists.
        if (audioSecondCallFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(audioSecondCallFragment);
            fragmentTransaction.commitAllowingStateLoss();
            audioSecondCallFragment = null;
        }
        secondCallContainer.setVisibility(View.GONE);
        mainCallContainer.setVisibility(View.VISIBLE);
    }

    public void requestTransferCall()
    {
        // Transfers, then disconnects and clears the consult call locally.
        CallUtil.pridaNiaSipTransfer();
        finishSecondCall();
    }

    public void sendSecondCall(String number)
    {
        // The number is cleaned before dialing. A result other than 1 counts as a failed dial: a
        // toast, the consult view is removed and the held first call is retrieved. On success the
        // status becomes OUTGOING and the consult record and lookup start.
        number = CommUtil.removeExtraStringInPhoneNumber(number);
        LogHelper.d(TAG, "sendSecondCall = " + number);
        int res = CallUtil.pridaNiaSipDialSecond(CallScreenActivity3.this, number);
        if (res != 1) {
            //직접 sipDial 호출 시 발신 실패 리턴 받아 exception 처리
            Toast.makeText(this, R.string.call_toast_second_call_send_fail, Toast.LENGTH_SHORT).show();
            hideAudioSecondCallFragment();
            unHold();
        } else {
            setSecondCallStatus(CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING);
            initSecondCall();
        }
    }

    private void initSecondCall()
    {
        try {
            // Same name fallback as the first call; a fresh record is made for each consult call
            // before the server lookup fills it.
            String name = CallUtil.getContactNameByNumber(this, mOpperNumberSecond);
            if (name != null) {
                setOpperNameSecond(name);
            } else {
                setOpperNameSecond(getString(R.string.call_unknown_incomming_call));
            }
        } catch (Exception e) {
        }
        mCurrentCallInfoSecond = new CallListInfo();
        initCurrentCallInfoSecond(null);
        findSecondCallUserbyPhoneNumberFromServer();
    }

    /**
     * Handler on the thread that builds the activity; used for the ringtone post and the delayed
     * finish.
     */
    Handler handler = new Handler();

    Runnable proximityRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Run by the proximity sensor. Near: lowest brightness, function buttons disabled and
            // immersive mode on, so touches while near do not press them; far: brightness restored
            // and buttons enabled. The brightness overload used depends on whether a system value
            // was recorded.
            if (appRTCProximitySensor != null) {
                boolean near = sensorReportsNearState();
                LogHelper.d(TAG, "proximityRunnable near : " + near);
                if (near == true) {
                    if (mSystemBrightnessValue != -1) {
                        setBrightness(1, 0);
                    } else {
                        setBrightness(0.01f);
                    }
                    setFuncBtnEnable(false);
                    setImmersiveMode(true);
                } else {
                    if (mSystemBrightnessValue != -1) {
                        setBrightness(mSystemBrightnessValue, 0);
                    } else {
                        setBrightness(oldScreenBrightness);
                    }
                    setFuncBtnEnable(true);
                    setImmersiveMode(false);
                }
            }
        }
    };

    private boolean sensorReportsNearState()
    {
        // False when no sensor was created, which is the case when proximity is off in the
        // preferences.
        boolean res = false;
        if (appRTCProximitySensor != null) {
            res = appRTCProximitySensor.sensorReportsNearState();
        }

        return res;
    }

    private void setFuncBtnEnable(boolean enable)
    {
        if (audioFirstCallFragment != null) {
            audioFirstCallFragment.setFuncBtnEnable(enable);
        }
    }

    public int setImmersiveFlags(int flags, int schedule, int tapFlag)
    {
        // Replaces the bits selected by tapFlag with those from schedule: flags 1010, schedule
        // 0101 and tapFlag 0011 give 1000 | 0001 = 1001.
        return (flags & ~tapFlag) | (schedule & tapFlag);
    }

    private void setBrightness(int brightnessValue, int brightnessMode)
    {
    }

    private void setBrightness(float brightness)
    {
    }

    private void getBrightness()
    {
    }

    private void setImmersiveMode(final boolean mIsInFullscreen)
    {
    }

    public void setSelectColorFilter(final View v, boolean focused)
    {
        // Focused views take the selected colour; unfocused image views drop to a transparent
        // filter and text views go back to the status text colour.
        if (focused) {
            if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(getResources().getColor(R.color.callBtnSelected));
            } else if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(getResources().getColor(R.color.callBtnSelected));
            }
        } else {
            if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(getResources().getColor(R.color.transparent));
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(getResources().getColor(R.color.phoneStatusTxt));
            } else if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(getResources().getColor(R.color.transparent));
            }
        }
    }

    private void findChangeCallUserFromServer(String phoneNumber)
    {
        // For an asserted-ID change. Unlike the first lookup, a null result resets name and avatar
        // to unknown, since the old details belong to the previous number; the UI and the overlay
        // service are updated either way.
        findCallUserbyPhoneNumberFromServer(phoneNumber, new FindCallUserInterface()
        {
            @Override
            public void notifyFindCallUser(ContactsInfo findUser)
            {
                if (findUser != null) {
                    LogHelper.d(TAG, "findChangeCallUserFromServer findUser is  ok = " + findUser.username);
                    setOpperName(findUser.username + findUser.grade);
                    setOpperAvatar(findUser.avatar_url);
                    initCurrentCallInfo(findUser);
                } else {
                    LogHelper.d(TAG, "findChangeCallUserFromServer findUser is null");
                    setOpperName(getString(R.string.call_unknown_incomming_call));
                    setOpperAvatar(null);
                    initCurrentCallInfo(null);
                }
                updateOpperUserInfo();
                changeOpperUserInfoNotification();
            }
        });
    }

    /**
     * Messenger handed to the service in sendMyActivityMessenger; its handler runs on the main
     * looper and reacts only to REQ_CALL_SCREEN_SERVICE_HANGUP.
     */
    private Messenger messenger_with_callscreen_service = new Messenger(new Handler(Looper.getMainLooper())
                                                                        {
                                                                            @Override
                                                                            public void handleMessage(Message msg)
                                                                            {
                                                                                super.handleMessage(msg);
                                                                                switch (msg.what) {
                                                                                    case REQ_CALL_SCREEN_SERVICE_HANGUP:
                                                                                        CheckCallScreenServiceHangup();
                                                                                        break;
                                                                                }
                                                                            }
                                                                        });

    /**
     * Armed by the first hangup request from the service and disarmed 3 seconds later.
     */
    private boolean mFinish_cnd = false;
    /**
     * Timer thread that runs the 3-second disarm tasks.
     */
    private Timer mCallScreenServiceHangUpTimer = new Timer();
    /**
     * Message code the service sends to request a hangup.
     */
    public static final int REQ_CALL_SCREEN_SERVICE_HANGUP = 500;

    private void CheckCallScreenServiceHangup()
    {
        // Two-press hangup: the first request shows the toast and arms a 3-second window, a second
        // request inside it hangs up. Example: requests at 0 s and 2 s hang up; requests at 0 s
        // and 4 s only show the toast twice, because the flag was cleared at 3 s.
        if (!mFinish_cnd) {
            mCallScreenServiceHangUpTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    mFinish_cnd = false;
                }
            }, 3000);

            if (mCallScreenServiceHangupToast != null) mCallScreenServiceHangupToast.show();
            mFinish_cnd = true;
        } else {
            LogHelper.d(TAG, "CheckExit finish()");
            if (mCallScreenServiceHangupToast != null) {
                mCallScreenServiceHangupToast.cancel();
                mCallScreenServiceHangupToast = null;
            }
            // The overlay is hidden before hanging up; the toast was cancelled and cleared just
            // above, so it is not shown again.
            this.hideCallServiceWindow();
            // Audio calls hang up through the first-call fragment, video calls through the video hangup path.
            if (audioFirstCallFragment != null) {
                audioFirstCallFragment.requestCallHanup();
            } else {
                onVideCallHangUp();
            }
        }
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or the stop in onDestroy; the
     * sends to mMessenger check it first, except sendMyActivityMessenger, which runs only from
     * onServiceConnected.
     */
    private boolean mBound;
    /**
     * Messenger wrapping the service binder; null while unbound.
     */
    private Messenger mMessenger = null;

    /**
     * Defines callbacks for service binding
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            LogHelper.i(TAG, "mConnection onServiceConnected");
            // On connect, the activity sends its own messenger right away so the service can send
            // hangup requests back.
            mMessenger = new Messenger(service);
            mBound = true;
            sendMyActivityMessenger();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            LogHelper.i(TAG, "mConnection onServiceDisconnected");
            mMessenger = null;
            mBound = false;
        }
    };

    private void changeOpperUserInfoNotification()
    {
        // Sends message 100 with the displayed name, which prefers the GDN name, and the number;
        // dropped while unbound.
        if (!mBound) return;
        Message msg = Message.obtain(null, 100, 0, 0);
        Bundle b = new Bundle();
        b.putString("opperName", getOpperName());
        b.putString("opperNumber", getOpperNumber());
        msg.setData(b);

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendMyActivityMessenger()
    {
        // Message 99 carries messenger_with_callscreen_service under key "messenger".
        Message msg = Message.obtain(null, 99, 0, 0);
        Bundle b = new Bundle();
        b.putParcelable("messenger", messenger_with_callscreen_service);
        msg.setData(b);

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void showCallServiceWindow()
    {
        // Needs API 23 or later, overlay permission and a bound service, otherwise nothing is
        // sent; nothing is sent either once the end screen has started.
        if (nowCallEnding) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }

            if (!mBound) return;

            Message msg = Message.obtain(null, 101, 0, 0);
            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideCallServiceWindow()
    {
        // Same conditions as showCallServiceWindow but without the call-ending check, so hiding
        // still works while closing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }

            if (!mBound) return;

            Message msg = Message.obtain(null, 102, 0, 0);
            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void requestCallAccept(String from)
    {
        // Clears the call notification and stops the ringtone, then answers. Below R it answers
        // over SIP. On R and later, with the flag false it sets the flag and sends
        // acceptReceiveCall; with the flag true it answers over SIP. Example: tap accept on R,
        // flag false → acceptReceiveCall; the incoming event then calls again with flag true → SIP
        // answer.
        LogHelper.d(TAG, "requestCallAccept notification_call_accept[" + this.notification_call_accept + "], from[" + from + "]");
        VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, "requestCallAccept");
        stopSound();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CallUtil.pridaNiaSipAnswer();
        } else {
            if (!this.notification_call_accept) {
                this.notification_call_accept = true;
                VoipInterfaceApi.getSharedInstance().acceptReceiveCall();
            } else {
                CallUtil.pridaNiaSipAnswer();
            }
        }
    }

    public void requestCallDenyError()
    {
        LogHelper.d(TAG, "requestCallDenyError");
        // A confirm error disconnects the first call and closes the screen through
        // finishCallActivity.
        endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_CONFIRM_ERROR, CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
    }

    public void requestCallDeny()
    {
        LogHelper.d(TAG, "requestCallDeny");
        // Stops ringing, then rejects; userFirstCallEnd returns without closing, and the screen
        // closes when the disconnect event reports the REJECT status.
        stopSound();
        endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_REJECT_BUTTON, CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
    }

    public void requestCallHanup()
    {
        LogHelper.d(TAG, "requestCallHanup");
        // Hangups after the call has started ending are ignored.
        if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
            LogHelper.e(TAG, "onAnimationEnd.. alrelay.. disconnectd... return");
            return;
        }
        endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT, CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
    }

    public void onVideCallHangUp()
    {
        LogHelper.d(TAG, "onVideCallHangUp");
        // The video screen has one end button: it denies while ringing and hangs up otherwise.
        if (mFirstCallStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
            requestCallDeny();
        } else {
            requestCallHanup();
        }
    }

    private boolean CheckPressEnable()
    {
        // Returns true at most once per 1.5 seconds: the first press arms a task on mTimer that
        // clears preventQickPress, and presses before it fires return false. Example: presses at 0
        // s, 1 s and 2 s; the first and third pass.
        if (preventQickPress == false) {
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    preventQickPress = false;
                }
            }, 1500);
            preventQickPress = true;
            return true;
        }
        return false;
    }

    public void callMute()
    {
        // Toggles the local mute flag and SIP mute together, then refreshes the mute button of
        // whichever first-call fragment exists.
        if (audioMuteOn) {
            LogHelper.d(TAG, "callMute OFF");
            audioMuteOn = false;
            CallUtil.pridaNiaSipUnMute();
            updateMuteBtn();
        } else {
            LogHelper.d(TAG, "callMute on");
            audioMuteOn = true;
            CallUtil.pridaNiaSipMute();
            updateMuteBtn();
        }
    }

    public boolean getAudioMuteStatus()
    {
        return audioMuteOn;
    }

    private void updateMuteBtn()
    {
        if (videoCallFragment != null) videoCallFragment.updateMuteBtn();
        if (audioFirstCallFragment != null) audioFirstCallFragment.updateMuteBtn();
    }

    public void callSpeaker()
    {
        // Toggle helper; speakerOn holds the current choice.
        if (speakerOn) {
            LogHelper.d(TAG, "callSpeaker on --> off");
            setSpeaker(false);

        } else {
            LogHelper.d(TAG, "callSpeaker off --> on");
            setSpeaker(true);
        }
    }

    public boolean getSpeakerOnStatus()
    {
        return speakerOn;
    }

    private void setSpeaker(boolean on)
    {
        // On sets the speaker as both default and selected device; off makes the earpiece the
        // default and selects NONE. speakerOn is set after the device change, and every existing
        // fragment, including the consult one, redraws its speaker button.
        if (on) {
            if (appRTCAudioManager != null) {
                appRTCAudioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                appRTCAudioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        } else {
            appRTCAudioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            appRTCAudioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.NONE);
        }
        LogHelper.e(TAG, "setSpeaker on ====> " + on);

        speakerOn = on;
        updateSpeakerBtn();
    }

    private void updateSpeakerBtn()
    {
        if (videoCallFragment != null) videoCallFragment.updateSpeakerBtn();
        if (audioSecondCallFragment != null) audioSecondCallFragment.updateSpeakerBtn();
        if (audioFirstCallFragment != null) audioFirstCallFragment.updateSpeakerBtn();
    }

    public void clickHoldButton()
    {
        // Hold presses pass through the 1.5-second debounce, which the consult-call hold shares
        // through preventQickPress.
        if (CheckPressEnable() == false) {
            LogHelper.e(TAG, "preventQickPress so return");
            return;
        }

        if (holdOn) {
            unHold();
        } else {
            setHold();
        }
    }

    public void setHold()
    {
        LogHelper.e(TAG, "Hold ========>");
        // holdOn follows only local requests; remote hold events change button visibility, not
        // this flag.
        holdOn = true;
        CallUtil.pridaNiaSipHold();
        updateHoldBtn();
    }

    public void unHold()
    {
        LogHelper.e(TAG, "unHold ========>");
        holdOn = false;
        CallUtil.pridaNiaSipRetrieve();
        updateHoldBtn();
    }

    public boolean getHold()
    {
        return holdOn;
    }

    private void updateHoldBtn()
    {
        if (audioFirstCallFragment != null) audioFirstCallFragment.updateHoldBtn();
    }

    private void displayHoldButton(boolean display)
    {
        if (audioFirstCallFragment != null) audioFirstCallFragment.displayHoldButton(display);
    }

    private void displayConsultButton(boolean display)
    {
        if (audioFirstCallFragment != null) audioFirstCallFragment.displayConsultButton(display);
    }

    public void clickHoldButtonSecond()
    {
        // Shares the debounce with the first-call hold, so pressing one and then the other within
        // 1.5 seconds ignores the second press.
        if (CheckPressEnable() == false) {
            LogHelper.e(TAG, "preventQickPress so return");
            return;
        }

        if (holdOnSecond) {
            unHoldSecond();
        } else {
            setHoldSecond();
        }
    }

    public void setHoldSecond()
    {
        LogHelper.e(TAG, "Hold ========>");
        // Same as setHold but for the consult call, through the second-call SIP hold.
        holdOnSecond = true;
        CallUtil.pridaNiaSipHoldSecond();
        updateHoldBtnSecond();
    }

    public void unHoldSecond()
    {
        LogHelper.e(TAG, "unHold ========>");
        holdOnSecond = false;
        CallUtil.pridaNiaSipRetrieveSecond();
        updateHoldBtnSecond();
    }

    public boolean getHoldSecond()
    {
        return holdOnSecond;
    }

    private void updateHoldBtnSecond()
    {
        if (audioSecondCallFragment != null) audioSecondCallFragment.updateHoldBtn();
    }

    private void displayHoldButtonSecond(boolean display)
    {
        if (audioSecondCallFragment != null) audioSecondCallFragment.displayHoldButton(display);
    }

    public void callMuteSecond()
    {
        // Mute toggle for the consult call, using the second-call SIP mute functions.
        if (audioMuteOnSecond) {
            LogHelper.d(TAG, "callMute OFF");
            audioMuteOnSecond = false;
            CallUtil.pridaNiaSipUnMute2();
            updateMuteBtnSecond();
        } else {
            LogHelper.d(TAG, "callMute on");
            audioMuteOnSecond = true;
            CallUtil.pridaNiaSipMute2();
            updateMuteBtnSecond();
        }
    }

    public boolean getAudioMuteStatusSecond()
    {
        return audioMuteOnSecond;
    }

    private void updateMuteBtnSecond()
    {
        if (audioSecondCallFragment != null) {
            audioSecondCallFragment.updateMuteBtn();
        }
    }

    private void disConnectCall()
    {
        // Disconnects the first SIP call only; the SIP stack is stopped separately in
        // freeCallResource.
        LogHelper.e(TAG, "disConnectCall()");
        CallUtil.pridaNiaSipDisconnect();
    }

    // 모든 콜 종료의 시작점
    public void endFirstCallProcess(final CallUtil.UserCallEndAction userCallEndAction, final CallUtil.RemoteCallEndAction remoteCallEndAction)
    {
        // Posts to the UI thread so callers on any thread end up there. The user action runs
        // first, then the remote action; each is skipped when it is NONE.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (userCallEndAction != CallUtil.UserCallEndAction.CALL_END_ACTION_NONE) {
                    userFirstCallEnd(userCallEndAction);
                }
                if (remoteCallEndAction != CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE) {
                    remoteFirstCallEnd(remoteCallEndAction);
                }
            }
        });
    }

    private void userFirstCallEnd(CallUtil.UserCallEndAction userCallEndAction)
    {
        // Branches fall in two groups: those that return leave the screen open and wait for the
        // disconnect event or another path to close it (rejects of a ringing call, force destroy,
        // first call ended while a consult call lives); the rest reach finishCallActivity at the
        // end.
        CallUtil.CallStatus callStatus = getFirstCallStatus();
        LogHelper.e(TAG, "[userFirstCallEnd] getFirstCallStatus ===> " + callStatus);
        LogHelper.e(TAG, "[userFirstCallEnd] UserCallEndAction ===> " + userCallEndAction);
        // The timer hangup disconnects only an outgoing call; in any other status the screen is
        // just closed.
        if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_2MIN_TIMER) {
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                disConnectCall();
            }
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT ||
                userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT_BT) {
            // A ringing call is rejected and marked REJECT instead of disconnected, and the close
            // waits for the disconnect event.
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                CallUtil.pridaNiaSipReject();
                setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
                return;
            }
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_GO_HOME_BUTTON) {
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                CallUtil.pridaNiaSipReject();
                setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
                return;
            }
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_FIRST_CALL_BUT_SECONDCALL_CONNECTING) {
            // With a consult call outgoing or connected, the first call is disconnected but the
            // screen stays for the consult call; without one this acts as a plain hangup.
            if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING == getSecondCallStatus()) {
                disConnectCall();
                finishFirstCallButSecondCallActive();
                return;
            } else if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING == getSecondCallStatus()) {
                disConnectCall();
                finishFirstCallButSecondCallActive();
                return;
            }
            disConnectCall();
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_FORCE_DESTORY) {
            // Force destroy disconnects and frees resources without saving history or closing the
            // screen, then sleeps 500 ms on the UI thread.
            disConnectCall();
            freeCallResource();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            return;
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_REJECT_BUTTON_2MIN_TIMER) {
            // Unlike the reject button, the timer reject does not return, so the call is saved as
            // rejected and the screen closes at once.
            CallUtil.pridaNiaSipReject();
            setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_REJECT_BUTTON) {
            CallUtil.pridaNiaSipReject();
            setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
            return;
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED) {
            LogHelper.d(TAG, "userFirstCallEnd CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED");
            // Wi-Fi loss: stops the watchdog, ends any consult call first, then ends the first
            // call by status; an already DISCONNECTING call returns, while REJECT or NONE falls
            // through to the close.
            cancelCheckCallTimeOut();
            if (audioSecondCallFragment != null) {
                // second call 먼저 종료시동
                endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED,
                        CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE);
            }
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                CallUtil.pridaNiaSipReject();
                setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
                return;
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                return;
            }
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_NATIVE_CALL_CONNECTED) {
            // Native call connected: handled like Wi-Fi loss, with its own action passed to the
            // consult end.
            cancelCheckCallTimeOut();
            if (audioSecondCallFragment != null) {
                // second call 먼저 종료시동
                endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_NATIVE_CALL_CONNECTED,
                        CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE);
            }
            if (callStatus == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                disConnectCall();
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                CallUtil.pridaNiaSipReject();
                setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_REJECT);
                return;
            } else if (callStatus == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                return;
            }
        } else if (userCallEndAction == CallUtil.UserCallEndAction.CALL_END_ACTION_CONFIRM_ERROR) {
            disConnectCall();
        }

        // Shared close for every branch that did not return.
        finishCallActivity();
    }

    private void remoteFirstCallEnd(CallUtil.RemoteCallEndAction remoteCallEndAction)
    {
        CallUtil.CallStatus callStatus = getFirstCallStatus();
        LogHelper.e(TAG, "[remoteCallEnd] CallStatus ===> " + callStatus);
        LogHelper.e(TAG, "[remoteCallEnd] RemoteCallEndAction ===> " + remoteCallEndAction);

        // Every remote end closes the screen except the two second-call cases, which keep it open
        // for the consult call; NONE does nothing.
        if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_CONNECTING_CALL) {
            finishCallActivity();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_FIRST_OUTGOINIG_CALL) {
            finishCallActivity();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_INCOMMING_CALL) {
            finishCallActivity();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_CAUSE_REJECT_BUTTON_CALL) {
            finishCallActivity();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_SECONDARYSESSIONIDISCONNECTED) {
            finishCallActivity();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_CONNECTING) {
            finishFirstCallButSecondCallActive();
        } else if (remoteCallEndAction == CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_OUTGOING) {
            finishFirstCallButSecondCallActive();
        }
    }

    public void endSecondCallProcess(CallUtil.UserSecondCallEndAction userCallEndAction, CallUtil.RemoteSecondCallEndAction remoteCallEndAction)
    {
        // Runs on the caller's thread, unlike endFirstCallProcess.
        if (userCallEndAction != CallUtil.UserSecondCallEndAction.CALL_END_ACTION_NONE) {
            userSecondCallEnd(userCallEndAction);
        }
        if (remoteCallEndAction != CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE) {
            remoteSecondCallEnd(remoteCallEndAction);
        }
    }

    private void userSecondCallEnd(CallUtil.UserSecondCallEndAction userCallEndAction)
    {
        LogHelper.e(TAG, "[userSecondCallEnd] UserCallEndAction ===> " + userCallEndAction);
        LogHelper.e(TAG, "[userSecondCallEnd] getFirstCallStatus ===> " + getFirstCallStatus());
        // Each branch ends the consult call and then either retrieves the first call from hold
        // when it is still connected or closes the screen when it already ended. The two
        // hangup-button actions treat every other status as one of those two cases; the other
        // actions do nothing more for other statuses, and go-home does nothing at all then.
        if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_GO_HOME_BUTTON) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        } else if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_OUTGOING_HANGUP_BUTTON) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        } else if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_CONNECTING_HANGUP_BUTTON) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            } else {
                finishSecondCall();
                unHold();
            }
        } else if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_FORCE_DESTORY) {
            // Force destroy disconnects only the consult call; SIP resources are freed only when
            // the first call has already ended, and the thread then sleeps 500 ms.
            CallUtil.pridaNiaSipDisconnectSecond();
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                freeCallResource();
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        } else if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        } else if (userCallEndAction == CallUtil.UserSecondCallEndAction.CALL_END_ACTION_NATIVE_CALL_CONNECTED) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        }
    }

    private void remoteSecondCallEnd(CallUtil.RemoteSecondCallEndAction remoteCallEndAction)
    {
        LogHelper.e(TAG, "[remoteSecondCallEnd] remoteCallEnd ===> " + remoteCallEndAction);
        LogHelper.e(TAG, "[remoteSecondCallEnd] getFirstCallStatus ===> " + getFirstCallStatus());
        // A remote deny of an outgoing consult call and a remote hangup of a connected one are
        // handled alike: retrieve the first call or close.
        if (remoteCallEndAction == CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_OUTGOING_BUT_REMOTE_DENY) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        } else if (remoteCallEndAction == CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_CONNECTING_BUT_REMOTE_HANGUP) {
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                finishSecondCall();
                unHold();
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                finishSecondCall();
                finishSecondCallAndFirstCallDisconnectedStatus();
            }
        }
    }

    public void secondCallHangup()
    {
        LogHelper.e(TAG, "secondCallHangup getfirstCallStatus = " + getFirstCallStatus());
        LogHelper.e(TAG, "secondCallHangup getSecondCallStatus = " + getSecondCallStatus());
        // Picks the end action from the consult status; with no consult call this does nothing.
        if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING) {
            endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_OUTGOING_HANGUP_BUTTON, CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE);
        } else if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING) {
            endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_CONNECTING_HANGUP_BUTTON, CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_NONE);
        }
    }

    private void finishFirstCallButSecondCallActive()
    {
        LogHelper.e(TAG, "finishFirstCallButSecondCallActive");
        // The dialog only informs; its button just dismisses it.
        new AlertDialog.Builder(CallScreenActivity3.this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.call_alert_dialog_first_call_ended)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();

        // Transfer needs the first call, so the consult view loses that button.
        if (audioSecondCallFragment != null) audioSecondCallFragment.hideTransferButton();

        // The record is saved with the status from before DISCONNECTING is set below. The timer
        // is stopped after saving, so the saved duration is the real call length.
        saveCallStatusToDB();
        stopDurationTimer();
        setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_DISCONNECTING);
    }

    private void finishSecondCall()
    {
        // Disconnects the consult call, restores the main view and resets the consult status to
        // NONE.
        CallUtil.pridaNiaSipDisconnectSecond();
        hideAudioSecondCallFragment();
        setSecondCallStatus(CallUtil.SecondCallStatus.CALL_STATUS_NONE);
    }

    private void finishSecondCallAndFirstCallDisconnectedStatus()
    {
        LogHelper.e(TAG, "finishSecondCallAndFirstCallDisconnectedStatus");
        // Used when the consult call ends after the first one; the first call's record was saved
        // in finishFirstCallButSecondCallActive, so this only stops the timer, turns the speaker
        // off, stops SIP and goes to the end screen.
        stopDurationTimer();
        CallUtil.pridaNiaSipSpeakerOff();
        CallUtil.pridaNiaSipStop(CallScreenActivity3.this, "finishSecondCallAndFirstCallDisconnectedStatus");
        requestFinish();
    }

    private void freeCallResource()
    {
        // Stops the duration timer, turns the SIP speaker off and stops the SIP stack.
        LogHelper.e(TAG, "freeCallResource");
        stopDurationTimer();
        CallUtil.pridaNiaSipSpeakerOff();
        CallUtil.pridaNiaSipStop(CallScreenActivity3.this, "freeCallResource");
    }

    private void finishCallActivity()
    {
        // The record is saved while mFirstCallStatus still holds the final call state and
        // mCallTimer still holds the duration; freeCallResource then clears the timer, and
        // DISCONNECTING is set only afterwards.
        LogHelper.e(TAG, "finishCallActivity");
        saveCallStatusToDB();
        freeCallResource();
        setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_DISCONNECTING);
        requestFinish();
    }

    public void requestFinish()
    {
        // Sets the application's alarm flag, then either finishes at once on a forced exit or
        // writes the hangup status and shows the end summary, which finishes the activity later.
        LogHelper.e(TAG, "finish START");
        ((PridaniaRTCApplication) getApplication()).setForeStopAlarm(true);
        if (forceExit == true) {
            LogHelper.d(TAG, "finish forceExit true...");
            finish();
            return;
        }

        setStatusBarColor(R.color.pridania_calldisconnect_status_bar);
        userHangup();
        displayEndCallScreen();
    }

    private void hideFuncBtn()
    {
        // Hides the call controls of whichever first-call fragment exists before the summary
        // shows.
        if (videoCallFragment != null) videoCallFragment.hideCallControlFragment();
        if (audioFirstCallFragment != null) audioFirstCallFragment.hideFuncKeyLayout();
    }

    private void showEndCallInfoPopup2()
    {
        try {
            ImageView callTypeImg = (ImageView) findViewById(R.id.callEndCallTypeImg);
            TextView oppName = (TextView) findViewById(R.id.opperNameTxt);
            TextView oppNum = (TextView) findViewById(R.id.opperNum);
            TextView duration = (TextView) findViewById(R.id.endCallTime);

            // The icon follows the saved history code: outgoing and incoming have their own icons,
            // missed and rejected share one, and N leaves the icon unchanged.
            if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_O.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_I.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_incoming_green_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_A.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_missed_red_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_R.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_missed_red_24);
            }

            // An empty saved name shows the unknown-caller string.
            if (TextUtils.isEmpty(mCurrentCallInfo.oppName)) {
                oppName.setText(R.string.call_unknown_incomming_call);
            } else {
                oppName.setText(mCurrentCallInfo.oppName);
            }
            oppNum.setText(CommUtil.changePhoneNumberFormat(mCurrentCallInfo.oppNum));
            // 통화 시간이 없으면 종료 시각을 노출함
            if (mCurrentCallInfo.callDuration.equals("00:00:00")) {
                duration.setText(CommUtil.getDateString2(mCallEndTime));
            } else {
                duration.setText(mCurrentCallInfo.callDuration);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error showEndCallInfoPopup " + e.getMessage());
        }
        // The layout is shown even if filling a field failed, since the try covers only the field
        // setup.
        call_end_layout.setVisibility(View.VISIBLE);
    }

    private void showEndCallInfoPopup()
    {
        // Dialog form of the end summary with the same icon and duration rules; the user cannot
        // cancel it, and it is kept in callInfoDialog so finishCall can dismiss it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View title = inflater.inflate(R.layout.layout_custom_context_menu_title2, null);
        ((TextView) title.findViewById(R.id.chat_context_title)).setText(R.string.call_end_call);

        View infoView = inflater.inflate(R.layout.layout_call_end_popup, null);
        // set call info
        ImageView callTypeImg = (ImageView) infoView.findViewById(R.id.callEndCallTypeImg);
        TextView oppName = (TextView) infoView.findViewById(R.id.opperName);
        TextView oppNum = (TextView) infoView.findViewById(R.id.opperNum);
        TextView duration = (TextView) infoView.findViewById(R.id.endCallTime);
        try {
            if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_O.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_I.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_incoming_green_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_A.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_missed_red_24);
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_R.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                callTypeImg.setBackgroundResource(R.drawable.ic_call_missed_red_24);
            }
            oppName.setText(mCurrentCallInfo.oppName);
            oppNum.setText(CommUtil.changePhoneNumberFormat(mCurrentCallInfo.oppNum));
            // 통화 시간이 없으면 종료 시각을 노출함
            if (mCurrentCallInfo.callDuration.equals("00:00:00")) {
                duration.setText(CommUtil.getDateString2(mCallEndTime));
            } else {
                duration.setText(mCurrentCallInfo.callDuration);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error showEndCallInfoPopup " + e.getMessage());
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
        dialogBuilder.setCustomTitle(title);
        dialogBuilder.setView(infoView);
        dialogBuilder.setCancelable(false);
        callInfoDialog = dialogBuilder.create();
        callInfoDialog.show();
    }

    public void addNewContactInsert(String number)
    {
        // Opens the manual contact form in a new task with the cleaned number as a mobile entry;
        // goAddContact then stops onDestroy from force-stopping the app while that form is open.
        number = CommUtil.removeExtraStringInPhoneNumber(number);
        ContactsInfo currentUser = new ContactsInfo();
        ContactsNumInfo mobilenum = new ContactsNumInfo();
        mobilenum.nums = number;
        mobilenum.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        currentUser.number_mobile.add(mobilenum);

        Intent intent = new Intent(this, ContactInputManualActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("ContactsInfo", currentUser);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", "callScreen");
        startActivity(intent);

        goAddContact = true;
    }

    private void displayEndCallScreen()
    {
        LogHelper.e(TAG, "displayEndCallScreen");

        // Marks the call as ending, sends the name card if due, restores brightness, hides the
        // controls, shows the summary and broadcasts that the call ended; the activity finishes
        // 2.5 seconds later.
        nowCallEnding = true;
        requestSendNameCard();

        displayWifiSSIDInfo();
        CommUtil.vibrateOnce(CallScreenActivity3.this);
        if (mSystemBrightnessValue != -1) {
            setBrightness(mSystemBrightnessValue, mSystemBrightnessMode);
        } else {
            setBrightness(oldScreenBrightness);
        }

        hideFuncBtn();
        showEndCallInfoPopup2();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CallUtil.callEndedBroadCast"));

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finishCall();
            }
        }, 2500);
    }

    private void sendBizMessage()
    {
        // 비즈메시지 전송 조건: 기능메뉴에서 지원하는 경우 설정에 따라
        // 1. 무조건 모든 발신자에게 전송
        // 2. 수신 발신자에게만 전송
        // 3. 발신 발신자에게만 전송
        if (FunctionMenu.isSupportBizSms(this)) {
            // Example: ioFlag "2" sends after an incoming call but not an outgoing one; an unset
            // or other value sends nothing. Runs once, when the call connects.
            String ioFlag = SharedPreferenceManager.getBizSmsIOFlag(this);
            boolean isSend = "1".equals(ioFlag) ||
                    ("2".equals(ioFlag) && checkCallAction("receive_call")) ||
                    ("3".equals(ioFlag) && checkCallAction("send_call"));
            if (isSend) {
                RequestUtils.sendBizMessage(this, getOpperNumber(), mDisplayId);
            }
        }
    }

    public void finishCall()
    {
        LogHelper.e(TAG, "finishCall()");
        try {
            // Hides the summary and dismisses the dialog if one was shown; failures here are
            // ignored so finish() is still reached.
            if (call_end_layout.getVisibility() == View.VISIBLE) {
                call_end_layout.setVisibility(View.GONE);
            }
            if (callInfoDialog != null) {
                callInfoDialog.dismiss();
            }
        } catch (Exception e) {
        }
        finish();
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
        }
    };

    @Override
    protected void onDestroy()
    {
        LogHelper.d(TAG, "onDestroy()");
        // Clears the running flag and notification and stops ringing. If the VoIP layer still has
        // a live primary call, it is disconnected and SIP stopped here.
        setRunningCallActivity(false);
        VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, "onDestroy");
        stopSound();
        if (isAlivePrimaryCall() == true) {
            LogHelper.e(TAG, "onDestroy isAlivePrimaryCall true");
            disConnectCall();
            CallUtil.pridaNiaSipStop(CallScreenActivity3.this, "onDestroy");
        }
        // Each release is guarded, so reaching it after an earlier finish path releases nothing
        // twice.
        unRegisterBroadcastReceiver();
        unRegisterAndroidSystemService();
        stopDurationTimer();
        cancelCheckCallTimeOut();

        // Forced exits stop here, after the releases above.
        if (forceExit) {
            LogHelper.d(TAG, "onDestroy forceExit is true..");
            super.onDestroy();
            return;
        }

        // userHangup may already have run in requestFinish; writing "1" again gives the same
        // result.
        userHangup();
        if (mBound) {
            CallScreenService.stopCallScreenService(this, mConnection);
            mBound = false;
        }

        // Either flag makes the app broadcast its background force stop.
        if (PopupFragmentActivity.isForceFinish() || CallUtil.callEnd_after_finish_app) {
            sendBroadcast(new Intent("kr.ne.pridania.BackgroundSoForceStop"));
        }

        // With no main activity left, the app is force-stopped unless the CRM service must be told
        // the call ended or the add-contact form was opened.
        if (((PridaniaRTCApplication) getApplication()).getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            boolean forceStop = true;

            if (show_crm_info == true) {
                CRMCallingService.callEnded(this, getOpperNumber());
                forceStop = false;
            }

            if (goAddContact == false && forceStop == true) {
                LogHelper.d(TAG, "onDestroy() no main activity.. so force stop");
                CommUtil.forceStop(TAG);
            }
        } else {
            LogHelper.d(TAG, "onDestroy() main activity alive");
        }

        try {
            // Sleeps 100 ms on the UI thread before the base class finishes destruction.
            Thread.sleep(100);
        } catch (Exception e) {
            LogHelper.e(TAG, "onDestroy Thread.sleep exception");
        }

        LogHelper.d(TAG, "onDestroy real end..");
        super.onDestroy();
    }

    private boolean requestSendNameCard()
    {
        // Sends the name card only when the feature is on and the saved history is outgoing
        // ("send") or incoming ("receive"); missed, rejected and N send nothing. It depends on
        // saveCallStatusToDB having set the status first.
        if (FunctionMenu.isSupportMMSNameCard(this)) {
            String type = null;
            if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_O.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                type = "send";
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_I.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                type = "receive";
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_A.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                return false;
            } else if (Integer.toString(CallUtil.CallStatusHistory.HISTORY_CALL_R.ordinal()).equals(mCurrentCallInfo.callStatus)) {
                return false;
            } else {
                return false;
            }
            // mms Name card
            LogHelper.d(TAG, "requestSendNameCard");
            CallUtil.requestSendPRMessage(this, mCurrentCallInfo.oppNum, type);
        }
        return false;
    }

    private BroadcastReceiver mVoipEventStateInfo = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Video only: PARAM1 is JSON text with CRLF removed; a missing "audio" or "video" key
            // counts as 1, and the values drive the remote mute indicators.
            if (getRTCType() == PridaniaRTC.RTCType.VIDEO) {
                String stateInfo = intent.getStringExtra("PARAM1");
                LogHelper.d(TAG, "mVoipEventStateInfo = " + stateInfo);
                String stateJsonText = stateInfo.replaceAll("\r\n", "");
                try {
                    JSONObject stateJson = new JSONObject(stateJsonText);
                    int audio = stateJson.has("audio") ? stateJson.getInt("audio") : 1;
                    int video = 1;
                    if (stateJson.has("video")) {
                        video = stateJson.getInt("video");
                    }
                    if (videoCallFragment != null) {
                        videoCallFragment.updateRemoteMuteUI(audio, video);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error mVoipEventStateInfo " + e.getMessage());
                }
            }
        }
    };

    private BroadcastReceiver mVoipEventSessionInProgress = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.d(TAG, "mVoipEventSessionInProgress");
            // Progress on a video call calls stopSound; on an audio call it shows the pre-connect
            // buttons, which preConnectStartButtonGroupVisible limits to outgoing calls.
            if (mRtcType == PridaniaRTC.RTCType.VIDEO) {
                stopSound();
            } else if (mRtcType == PridaniaRTC.RTCType.AUDIO) {
                preConnectStartButtonGroupVisible();
            }
        }
    };

    private BroadcastReceiver mVoipEventSessionConnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.e(TAG, "CallScreen mVoipEventSessionConnected " + getFirstCallStatus());
            // Duplicate or late connected events are ignored when the call is already connected,
            // ending or rejected. A call the VoIP layer no longer holds is ignored too, after the
            // ringtone is stopped.
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                LogHelper.e(TAG, "now Call CALL_TYPE_CONNECTING status.. so no update UI.. return..");
                return;
            }
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_DISCONNECTING) {
                LogHelper.e(TAG, "now Call CALL_TYPE_DISCONNECTING status.. so should not connect");
                return;
            }
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_REJECT) {
                LogHelper.e(TAG, "now Call CALL_TYPE_REJECT status.. so should not connect");
                return;
            }
            stopSound();
            if (!VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall()) {
                LogHelper.e(TAG, "mVoipEventSessionConnected.. but primary call disconnected.. so return.");
                return;
            }

            // Connect sequence: proximity handling if enabled, watchdog cancelled, fragments told,
            // duration timer and start time set, overlay service updated, then status CONNECTING.
            // Incoming calls move the volume keys from the ring stream to the voice-call stream,
            // the audio manager gets setCallInCommunication, and the biz message is sent.
            getBrightness();
            if (SharedPreferenceManager.getProximityPreference(CallScreenActivity3.this)) {
                appRTCProximitySensor = AppRTCProximitySensor.create(CallScreenActivity3.this, proximityRunnable);
                appRTCProximitySensor.start();
                proximityMgrTest = new ProximityMgrTest(CallScreenActivity3.this);
                proximityMgrTest.acquire();
            }
            cancelCheckCallTimeOut();
            notifyFirstCallConnected();
            startCallDurationTimer();
            changeOpperUserInfoNotification();
            setFirstCallStatus(CallUtil.CallStatus.CALL_TYPE_CONNECTING);
            if (mCall_Action.equals("receive_call")) {
                setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);
            }
            if (appRTCAudioManager != null) {
                appRTCAudioManager.setCallInCommunication();
            }
            sendBizMessage();
            LogHelper.e(TAG, "CallScreen mVoipEventSessionConnected = " + getFirstCallStatus());
        }
    };

    private BroadcastReceiver mVoipEventSessionDisconnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.e(TAG, "mVoipEventSessionDisconnected mFirstCallStatus = " + getFirstCallStatus());
            LogHelper.e(TAG, "mVoipEventSessionDisconnected mSecondCallStatus = " + getSecondCallStatus());
            // A disconnect while still ringing is a missed call: SIP is stopped, a missed-call
            // notification is raised unless the screen came from a notification, and the record is
            // saved as missed (A).
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                LogHelper.d(TAG, "mVoipEventSessionDisconnected CALL_TYPE_INCOMMING 1");
                CallUtil.pridaNiaSipStop(CallScreenActivity3.this, "mVoipEventSessionDisconnected");
                if (!fromNoti) {
                    CallUtil.showMissedCallNotificationStart(CallScreenActivity3.this, getOpperNumber(), null,
                            mDisplayId, VOIPService.mUUID, false, "CallScreenActivity");
                }
                stopSound();
                cancelCheckCallTimeOut();
                screenOn();
                finishCallActivity();
                LogHelper.d(TAG, "mVoipEventSessionDisconnected CALL_TYPE_INCOMMING 2");
                return;
            }

            stopSound();
            cancelCheckCallTimeOut();
            screenOn();
            // PARAM1 "SIP_STATE_CONFIRM_ERROR", in any case, shows a toast and ends with the
            // confirm-error action.
            String reason = intent.getStringExtra("PARAM1");
            if (reason != null && reason.equalsIgnoreCase("SIP_STATE_CONFIRM_ERROR")) {
                LogHelper.d(TAG, "mVoipEventSessionDisconnected SIP_STATE_CONFIRM_ERROR");
                Toast.makeText(CallScreenActivity3.this, R.string.call_connect_confirm_error, Toast.LENGTH_LONG).show();
                endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_CONFIRM_ERROR,
                        CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
                return;
            }

            // The remote end action comes from the first and consult statuses: a connected first
            // call with a live consult call keeps the screen, the other cases close it, and a
            // rejected call closes with the reject-cause action.
            if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_OUTGOING) {
                LogHelper.d(TAG, "getFirstCallStatus CALL_TYPE_OUTGOING");
                endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                        CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_CONNECTING_CALL);
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING) {
                    endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                            CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_CONNECTING);
                } else if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING) {
                    endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                            CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_OUTGOING);
                } else {
                    endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                            CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_CONNECTING_CALL);
                }
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                        CallUtil.RemoteCallEndAction.CALL_END_ACTION_REMOTE_INCOMMING_CALL);
            } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_REJECT) {
                endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NONE,
                        CallUtil.RemoteCallEndAction.CALL_END_ACTION_CAUSE_REJECT_BUTTON_CALL);
            }
        }
    };

    private BroadcastReceiver mVoipEventSecondarySessionInprogress = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.e(TAG, "mVoipEventSecondarySessionInprogress getSecondCallStatus = " + getSecondCallStatus());
            LogHelper.e(TAG, "mVoipEventSecondarySessionInprogress getfirstCallStatus = " + getFirstCallStatus());
            // Only logs, when an outgoing consult call reports progress without PARAM1.
            if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING == getSecondCallStatus()
                    && intent.getStringExtra("PARAM1") == null) {
                LogHelper.d(TAG, "mOfferedSdp is null");
            }
        }
    };

    private BroadcastReceiver mVoipEventSecondarySessionDisconnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.e(TAG, "mVoipEventSecondarySessionDisconnected getSecondCallStatus = " + getSecondCallStatus());
            LogHelper.e(TAG, "mVoipEventSecondarySessionDisconnected getfirstCallStatus = " + getFirstCallStatus());
            // The first call is retrieved from hold before the end action runs, so it is unheld
            // even when the consult status matches neither branch.
            unHold();
            screenOn();
            if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING == getSecondCallStatus()) {
                endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_NONE,
                        CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_OUTGOING_BUT_REMOTE_DENY);
            } else if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING == getSecondCallStatus()) {
                endSecondCallProcess(CallUtil.UserSecondCallEndAction.CALL_END_ACTION_NONE,
                        CallUtil.RemoteSecondCallEndAction.CALL_END_ACTION_CONNECTING_BUT_REMOTE_HANGUP);
            }
        }
    };

    private BroadcastReceiver mVoipEventSecondarySessionConnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.e(TAG, "mVoipEventSecondarySessionConnected getSecondCallStatus = " + getSecondCallStatus());
            LogHelper.e(TAG, "mVoipEventSecondarySessionConnected getfirstCallStatus = " + getFirstCallStatus());
            // Only an outgoing consult call becomes connected here; the fragment then shows its
            // connected controls.
            if (CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_OUTGOING == getSecondCallStatus()) {
                setSecondCallStatus(CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING);
                if (audioSecondCallFragment != null) {
                    audioSecondCallFragment.onCallConnected();
                }
            }
        }
    };

    private BroadcastReceiver mVoipEventRemoteHoldEvent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogHelper.e(TAG, "mVoipEventRemoteHoldEvent action = " + action);
            // While the remote party holds, hold and consult are hidden and the consult popup
            // closed; the unhold event shows them again.
            if (action.equals("kr.ne.pridania.service.action.RemoteHoldEvent")) {
                displayHoldButton(false);
                displayConsultButton(false);
                if (audioFirstCallFragment != null) {
                    audioFirstCallFragment.hideConsultOptionPopup();
                }
            } else if (action.equals("kr.ne.pridania.service.action.RemoteUnHoldEvent")) {
                displayHoldButton(true);
                displayConsultButton(true);
            }
        }
    };

    private BroadcastReceiver mVoipEventSecondRemoteHoldEvent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogHelper.e(TAG, "mVoipEventSecondRemoteHoldEvent action = " + action);
            // Same for the consult call, through one method taking true to hide and false to show.
            if (action.equals("kr.ne.pridania.service.action.RemoteSecnodHoldEvent")) {
                if (audioSecondCallFragment != null) {
                    audioSecondCallFragment.hideHoldandConsultButton(true);
                }
            } else if (action.equals("kr.ne.pridania.service.action.RemoteSecondUnHoldEvent")
                    && audioSecondCallFragment != null) {
                audioSecondCallFragment.hideHoldandConsultButton(false);
            }
        }
    };

    private BroadcastReceiver mVoipEventChangeAssertedIdEvent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The VoIP layer reported a new identity for the far end; the number is replaced first
            // so the lookup, the record and the notification use the new one.
            String changedNum = intent.getStringExtra("PARAM1");
            LogHelper.e(TAG, "mVoipEventChangeAssertedIdEvent changedNum = " + changedNum);
            setOpperNumber(changedNum);
            findChangeCallUserFromServer(changedNum);
        }
    };

    BroadcastReceiver mNativeCallOutGoingAndConnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.d(TAG, "mNativeCallOutGoingAndConnected");
            // A native phone call connected; the VoIP call ends with its own action, which also
            // ends any consult call.
            endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_NATIVE_CALL_CONNECTED,
                    CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
        }
    };

    BroadcastReceiver mGoHomeBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String goHome = intent.getStringExtra("PARAM1");
            // Only a non-empty "Y" in PARAM1, in any case, triggers the go-home handling.
            if (goHome != null && !goHome.isEmpty() && goHome.equalsIgnoreCase("Y")) {
                onUserLeaveHintInCall();
            }
        }
    };

    BroadcastReceiver mVoipEventIncomingBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.d(TAG, "mVoipEventIncomingBroadcastReceiver");
            // On R and later, an incoming event after a notification accept completes the answer
            // over SIP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && notification_call_accept) {
                requestCallAccept("mVoipEventIncomingBroadcastReceiver");
            }
        }
    };

    // CSTA 원격 호 제어 요청 처리
    BroadcastReceiver mCSTARccBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The requested action arrives as "rcc_action" and each one maps onto the same paths
            // as the buttons; unknown actions are only logged.
            String rccAction = intent.getStringExtra("rcc_action");
            LogHelper.d(TAG, "mCSTARccBroadcastReceiver rcc_action = " + rccAction);
            if ("uacsta_answercall".equals(rccAction)) {
                if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                    requestCallAccept("mCSTARccBroadcastReceiver");
                }
            } else if ("uacsta_clearconnection".equals(rccAction)) {
                String whichCall = intent.getStringExtra("whichCall");
                // whichCall selects the call to clear by comparing with the first and consult
                // numbers. A ringing first call is denied through the fragment, a connected one
                // ends with the action that keeps a live consult call, and an outgoing one hangs
                // up.
                if (mOpperNumber.equals(whichCall)) {
                    if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                        if (audioFirstCallFragment != null) {
                            audioFirstCallFragment.clickDenyButton();
                        }
                    } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING) {
                        endFirstCallProcess(CallUtil.UserCallEndAction.CALL_END_ACTION_HANGUP_FIRST_CALL_BUT_SECONDCALL_CONNECTING,
                                CallUtil.RemoteCallEndAction.CALL_END_ACTION_NONE);
                    } else if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_OUTGOING
                            && audioFirstCallFragment != null) {
                        audioFirstCallFragment.requestCallHanup();
                    }
                } else if (mOpperNumberSecond != null && mOpperNumberSecond.equals(whichCall)) {
                    if (audioSecondCallFragment != null) {
                        audioSecondCallFragment.requestCallHanup();
                    }
                } else {
                    LogHelper.e(TAG, "unknown opper number = " + whichCall);
                }
            } else if ("uacsta_holdcall".equals(rccAction)) {
                // Hold and retrieve both press the fragment's hold button, which toggles, so the
                // result depends on the current hold state.
                if (audioFirstCallFragment != null) {
                    audioFirstCallFragment.clickHoldButton();
                }
            } else if ("uacsta_retrievecall".equals(rccAction)) {
                if (audioFirstCallFragment != null) {
                    audioFirstCallFragment.clickHoldButton();
                }
            } else if ("uacsta_consultationcall".equals(rccAction)) {
                // A second consult call is refused with a toast; otherwise the first call is
                // toggled to hold through the debounced hold and the consult dial starts with
                // consultedDevice.
                if (audioSecondCallFragment != null) {
                    Toast.makeText(CallScreenActivity3.this,
                            "협의 통화 상태에서는 새 협의 통화를 할 수 없습니다.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (audioFirstCallFragment != null) {
                    String consultedDevice = intent.getStringExtra("consultedDevice");
                    clickHoldButton();
                    audioFirstCallFragment.requestConsultCall(consultedDevice);
                }
            } else if ("uacsta_transfercall".equals(rccAction)) {
                // Transfer is done only once the consult call is connected.
                if (getSecondCallStatus() == CallUtil.SecondCallStatus.CALL_TYPE_CONSULT_CALL_CONNECTING
                        && audioSecondCallFragment != null) {
                    audioSecondCallFragment.clickTransferButton();
                }
            } else {
                LogHelper.e(TAG, "unknown rcc_action = " + rccAction);
            }
        }
    };

    private void initBroadcastReceiver()
    {
        LogHelper.e(TAG, "initBroadcastReceiver");
        // Every receiver goes through LocalBroadcastManager, which delivers on the main thread;
        // checkRegisterBR pairs this with unRegisterBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventStateInfo,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventStateInfo"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSessionInProgress,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventSessionInProgress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSessionConnected,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventSessionConnected"));

        // Plain disconnects, confirm errors and register errors all go to one receiver, which
        // reads PARAM1 for the confirm-error case.
        IntentFilter disconnectedFilter = new IntentFilter();
        disconnectedFilter.addAction("kr.ne.pridania.service.action.VoipEventSessionDisconnected");
        disconnectedFilter.addAction("kr.ne.pridania.service.action.VoipEventSessionDisconnected.ConfirmError");
        disconnectedFilter.addAction("kr.ne.pridania.service.action.VoipRegisterError");
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSessionDisconnected,
                new IntentFilter(disconnectedFilter));

        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSecondarySessionInprogress,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventSecondarySessionInProgress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSecondarySessionDisconnected,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventSecondarySessionDisconnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSecondarySessionConnected,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventSecondarySessionConnected"));

        IntentFilter holdFilter = new IntentFilter();
        holdFilter.addAction("kr.ne.pridania.service.action.RemoteHoldEvent");
        holdFilter.addAction("kr.ne.pridania.service.action.RemoteUnHoldEvent");
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventRemoteHoldEvent, holdFilter);

        IntentFilter secondHoldFilter = new IntentFilter();
        secondHoldFilter.addAction("kr.ne.pridania.service.action.RemoteSecnodHoldEvent");
        secondHoldFilter.addAction("kr.ne.pridania.service.action.RemoteSecondUnHoldEvent");
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventSecondRemoteHoldEvent, secondHoldFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventChangeAssertedIdEvent,
                new IntentFilter("kr.ne.pridania.service.action.ChangeAssertedIdEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoipEventIncomingBroadcastReceiver,
                new IntentFilter("kr.ne.pridania.service.action.VoipEventIncoming"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNativeCallOutGoingAndConnected,
                new IntentFilter("kr.ne.pridania.service.action.NativeCallOutGoingAndConnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGoHomeBroadcastReceiver,
                new IntentFilter("kr.ne.pridania.util.goHome"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCSTARccBroadcastReceiver,
                new IntentFilter("kr.ne.pridania.util.csta_rcc"));
        checkRegisterBR = true;
    }

    private void unRegisterBroadcastReceiver()
    {
        if (checkRegisterBR == false) {
            LogHelper.e(TAG, "unRegisterBroadcastReceiver already unRegister");
            return;
        }

        LogHelper.e(TAG, "unRegisterBroadcastReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventStateInfo);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSessionInProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSessionConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSessionDisconnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSecondarySessionInprogress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSecondarySessionDisconnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSecondarySessionConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventRemoteHoldEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventSecondRemoteHoldEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventChangeAssertedIdEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipEventIncomingBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNativeCallOutGoingAndConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGoHomeBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCSTARccBroadcastReceiver);
        checkRegisterBR = false;
    }

    /**
     * After a successful Firebase login with the new token the disconnect rule is registered;
     * errors are only logged.
     */
    Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler()
    {
        @Override
        public void onAuthenticated(AuthData authData)
        {
            LogHelper.e(TAG, "<<<<<<<<<<< FirebaseAuthManager onAuthenticated ok >>>>>>>>>>");
            setOnDisconnectAction();
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError)
        {
            LogHelper.e(TAG, "FirebaseAuthManager onAuthenticationError");
        }
    };

    private void setAuthFirebase(String token)
    {
        LogHelper.d(TAG, "setAuthFirebase");
        new Firebase(FirebaseAddressUtil.URI_DEFAULT_FIREBASE_ROOT).authWithCustomToken(token, authResultHandler);
    }

    // 연결 끊김 시 mobile_status 를 1로 되돌리도록 예약
    public void setOnDisconnectAction()
    {
        // Needs a user id; the rule targets the users path plus company and user id, the same path
        // execSetUserUpdate writes mobile_status to.
        if (mUser.user_id == null || mUser.user_id.isEmpty()) {
            LogHelper.e(TAG, "setOnDisconnectAction myID is null");
            return;
        }

        Firebase myRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_USERS + mCompany + "/" + mUser.user_id);
        LogHelper.d(TAG, "Set my onDisconnect myID " + mUser.user_id);
        OnDisconnect onDisconnect = myRef.onDisconnect();
        Map<String, Object> status = new HashMap<>();
        status.put("mobile_status", "1");
        LogHelper.d(TAG, "setOnDisconnectAction 1");
        onDisconnect.updateChildren(status, null);
    }

    /**
     * Per-second duration counter on its own Timer thread, first run after 100 ms. Each run
     * formats callDuration as HH:MM:SS, posts it to the fragments on the UI thread and then
     * increments; every third tick it logs mic mute and Wi-Fi, and every tick it refreshes the
     * stats.
     */
    public class CallTimer extends TimerTask
    {
        public Timer timer;
        /**
         * Whole seconds counted since the timer started.
         */
        public int callDuration;
        public int hours = 0;
        public int minute = 0;
        public int second = 0;
        public int ONE_HOUR = 60 * 60;
        public int SIXTY_SECOND = 60;
        public String callDurationText = "00:00:00";
        public boolean stopNotification = false;

        public CallTimer(Timer t)
        {
            this.timer = t;
            callDuration = 0;
            this.timer.scheduleAtFixedRate(this, 100, 1 * 1000);
        }

        @Override
        public void run()
        {
            if (mCallTimer == null) return;
            // Example: callDuration 3725 gives hours 1, 3725 % 3600 = 125, minute 2, second 5,
            // text "01:02:05". The text is built before the increment, so the first tick shows
            // "00:00:00".
            hours = callDuration / ONE_HOUR;
            minute = (callDuration % ONE_HOUR) / SIXTY_SECOND;
            second = (callDuration % ONE_HOUR) % SIXTY_SECOND;
            callDurationText = String.format("%02d", hours) + ":" +
                    String.format("%02d", minute) + ":" +
                    String.format("%02d", second);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateCallDuration(callDurationText);
                }
            });

            callDuration++;
            if (callDuration % 3 == 0) {
                if (appRTCAudioManager != null) {
                    boolean value = appRTCAudioManager.isRTCMicrophoneMute();
                    LogHelper.d(TAG, "isRTCMicrophoneMute = " + value);
                }
                displayWifiSSIDInfo();
                LogHelper.e(TAG, "CallTimer connectionStat => " + json_connectionStat.toString());
            }

            try {
                displayRTCInfo();
            } catch (Exception e) {
                LogHelper.e(TAG, "CallTimer  displayRTCInfo exception = " + e.getMessage());
            }
        }
    }

    /**
     * Timer used only by CheckPressEnable to reset the debounce flag.
     */
    Timer mTimer = new Timer();
    /**
     * When a Bluetooth or wired headset connects while the call is still ringing and the screen
     * was not opened from a notification, the ringtone is played through the inner speaker; other
     * events are ignored.
     */
    AppRTCAudioManager.AudioEventCallback audioEventCallback = new AppRTCAudioManager.AudioEventCallback()
    {
        @Override
        public void notifyAudioEvent(AppRTCAudioManager.AudioEvent audioEvent)
        {
            LogHelper.d(TAG, "audioEventCallback = " + audioEvent);
            if (audioEvent == AppRTCAudioManager.AudioEvent.BT_CONNECTED ||
                    audioEvent == AppRTCAudioManager.AudioEvent.WIRED_CONNECTED) {
                if (getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_INCOMMING) {
                    if (!fromNoti) {
                        if (appRTCAudioManager != null) {
                            appRTCAudioManager.playRingtoneInnerSpeaker();
                        }
                    }
                }
            } else if (audioEvent == AppRTCAudioManager.AudioEvent.BT_SCO_DISCONNECT) {
            }
        }
    };
}

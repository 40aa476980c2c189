/*
 * Runs the incoming bridge-call screen. onCreate reads the other party's number from the launching
 * intent and finishes at once if it is null or empty. Otherwise it starts a two-minute answer
 * timer, listens for local missed-call events, takes wake locks and wakes the screen, starts the
 * audio manager, asks the server who the caller is, and shows BridgeReceiveCallScreenFragment. The
 * ringtone then starts unless the screen was opened from a notification. Accept, deny, timeout or
 * a matching missed-call event all leave through requestFinishCallScreen, and onDestroy runs the
 * same releaseResource, whose flags and null checks turn the second run into a no-op.
 */
package kr.ne.pridania.CallUI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.AudioManager.AppRTCAudioManager;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class BridgeCallScreenActivity extends BaseAppCompatActivity {

    private static final String TAG = BridgeCallScreenActivity.class.getSimpleName();

    /**
     * 120 * 1000 = 120000 ms. The timer below ticks once per second across this span, then gives
     * up on the call.
     */
    private static final long TIME_OUT_2_MIN = 120 * 1000; // 브릿지콜 수신 제한 시간 2분
    private AppRTCAudioManager appRTCAudioManager;

    /**
     * Set only by handleIntent, and required to be non-empty before any other setup runs. Name and
     * avatar stay null until the server lookup fills them, and the fragment skips null fields when
     * drawing.
     */
    private String mOpperNumber = null;
    private String mOpperName = null;
    private String mOpperAvatar = null;

    /**
     * These flags record what was registered, so the unregister methods can run twice (from
     * requestFinishCallScreen and again from onDestroy) without releasing anything a second time.
     */
    private boolean isRegistorBR = false;
    private boolean isRegistorSystem = false;

    /**
     * When true, the ringtone is not started in onCreate, and clearCallNotification asks
     * VOIPService to clear the call notification on exit.
     */
    private boolean fromNoti = false;
    private CountDownTimer mCheckCallTimeOut = null;

    private PowerManager.WakeLock mCPUWakeLock = null;
    private PowerManager.WakeLock mScreenOffWakeLock = null;
    private PowerManager.WakeLock mScreenOnWakeLock = null;

    /**
     * Main-looper handler. Here it only queues the ringtone start from onCreate, and its single
     * message case does nothing.
     */
    Handler callHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };

    // 브로드 캐스트 등록/해제 리시버
    private BroadcastReceiver missedCallEventBroadcastReceiver = new BroadcastReceiver() {
        // Closes the screen only when the event's remoteNumber equals this call's number, ignoring
        // case. Intents without that extra are ignored. mOpperNumber is non-null here because the
        // receiver is registered only after onCreate's non-empty check.
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String remoteNumber = null;

            if (intent.hasExtra("remoteNumber")) {
                remoteNumber = intent.getStringExtra("remoteNumber");
                LogHelper.d(TAG, "missedCallEventBroadcastReceiver = " + remoteNumber);
                if (mOpperNumber.equalsIgnoreCase(remoteNumber)) {
                    requestFinishCallScreen("missedCallEventBroadcastReceiver");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setOwnerActivity(this);
        LogHelper.d(TAG, "[onCreate] BridgeCallScreenActivity ===>>> Start");

        getOnBackPressedDispatcher()
                .addCallback(this, onBackPressedCallback);
        // The app-wide call-screen flag is set before the number is checked. On the early-finish
        // path, onDestroy's releaseResource clears it again.
        setRunningCallActivity(true);
        setContentView(R.layout.activity_bridge_call_screen);
        handleIntent();
        // Order matters: initRTCAudioManager must come before the posted runnable that uses
        // appRTCAudioManager. The fragment must also be attached before a server reply can reach
        // udateOpperUserInfo.
        if (mOpperNumber != null && !mOpperNumber.isEmpty()) {
            setCheckCallTimer();
            initBroadcastReceiver();
            initAndroidSystemService();
            initRTCAudioManager(); // audio mode setting
            startFirebaseManage();
            showReceiveCallScreenFragment();
            // Posted rather than run inline, so the volume stream is set and the ringtone starts
            // on a later main-loop pass, after onCreate returns.
            callHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!fromNoti) {

                        if (appRTCAudioManager != null) {
                            setVolumeControlStream(appRTCAudioManager.getAudioStreamType());
                            appRTCAudioManager.playRingtone();
                        }
                    }
                }
            });
        } else {
            LogHelper.e(TAG, "onCreate Error abnormal mOppNumber...");
            finish();
        }
    }

    private void clearCallNotification() {
        // Only a notification-launched screen has a call notification to clear.
        if (fromNoti) {
            VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, "BridgeCallScreenActivity clearCallNotification");
        }
    }

    // 수신 화면에서는 뒤로 가기를 무시함
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
        }
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
    }

    private void showReceiveCallScreenFragment() {
        LogHelper.d(TAG, "showReceiveCallScreenFragment");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, new BridgeReceiveCallScreenFragment(), "bridgeCall");
        fragmentTransaction.commit();
        // Runs the commit right away, so the fragment is in the container by the time
        // findFragmentById is called in udateOpperUserInfo.
        getSupportFragmentManager().executePendingTransactions();
    }


    public String getOppNumber() {
        return mOpperNumber;
    }

    public String getOppName() {
        return mOpperName;
    }

    public String getOppAvatar() {
        return mOpperAvatar;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mOpperNumber = intent.getStringExtra("oppNumber");
        // Defaults to false when the extra is absent, so the ringtone plays.
        fromNoti = intent.getBooleanExtra("fromNoti", false);
        LogHelper.d(TAG, "mOpperNumber = " + mOpperNumber);
    }

    private void setCheckCallTimer() {
        mCheckCallTimeOut = new CountDownTimer(TIME_OUT_2_MIN, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, for logging only. For example, 119500 ms logs 119.
                int remainCnt = (int) millisUntilFinished / 1000;
                LogHelper.d(TAG , "CountDownTimer remainCnt = "+remainCnt);
            }

            @Override
            public void onFinish() {
                LogHelper.e(TAG, "CountDownTimer onFinish");
                CallUtil.showMissedCallNotificationStart(BridgeCallScreenActivity.this, mOpperNumber, null, null, VOIPService.mUUID, false, "BridgeCallScreenActivity");
                rejectBridgeCall();
                requestFinishCallScreen("setCheckCallTimer");
            }
        }.start();
    }

    private void stopCheckCallTimer() {
        LogHelper.d(TAG, "stopCheckCallTimer");
        // The field is nulled after cancel, so a second call from releaseResource does nothing.
        if (mCheckCallTimeOut != null) {
            mCheckCallTimeOut.cancel();
            mCheckCallTimeOut = null;
        }
    }

    /**
     * Public because the fragment's deny button and this activity's timeout both use it.
     */
    public void rejectBridgeCall() {
        CallUtil.requestRejectCall(this, true);
    }

    private void initBroadcastReceiver() {
        LogHelper.d(TAG, "initBroadcastReceiver");
        LocalBroadcastManager.getInstance(this).registerReceiver(missedCallEventBroadcastReceiver, new IntentFilter("kr.ne.pridania.service.action.MissedCallEvent"));
        isRegistorBR = true;
    }

    private void unRegisterBroadcastReceiver() {
        // The flag is cleared even when nothing was registered, keeping repeat calls harmless.
        if (isRegistorBR) {
            LogHelper.d(TAG, "unRegisterBroadcastReceiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(missedCallEventBroadcastReceiver);
        }
        isRegistorBR = false;
    }

    /**
     * Three wake locks are created. The partial CPU lock is acquired here and held until
     * unRegisterAndroidSystemService. The proximity screen-off lock is only created, and screenOn
     * releases it if held. The dim screen-on lock is taken briefly inside screenOn.
     */
    private void initAndroidSystemService() {
        PowerManager mPWManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mCPUWakeLock = mPWManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + "MyCPUWakelockTag");
        mCPUWakeLock.acquire();

        mScreenOffWakeLock = mPWManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
                , getPackageName() + "MyScreenOffTag");

        // screen on 처리용 WakeLock object 생성.
        mScreenOnWakeLock = mPWManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, getPackageName() + "Service");

        isRegistorSystem = true;
        screenOn();
    }

    private void unRegisterAndroidSystemService() {
        // Stops the ringtone and audio manager, releases each lock only if it is still held, and
        // clears the window wake flags. This runs only after initAndroidSystemService has set
        // isRegistorSystem.
        if (isRegistorSystem) {
            LogHelper.d(TAG, "unRegisterAndroidSystemService");
            if (appRTCAudioManager != null) {
                appRTCAudioManager.stopPlayRingtone();
                appRTCAudioManager.stop();
            }
            if (mCPUWakeLock != null && mCPUWakeLock.isHeld()) {
                mCPUWakeLock.release();
                mCPUWakeLock = null;
            }
            if (mScreenOffWakeLock != null && mScreenOffWakeLock.isHeld()) {
                mScreenOffWakeLock.release();
                mScreenOffWakeLock = null;
            }

            if (mScreenOnWakeLock != null && mScreenOnWakeLock.isHeld()) {
                mScreenOnWakeLock.release();
                mScreenOnWakeLock = null;
            }

            setDeviceAwake(false);
        }
        isRegistorSystem = false;
    }

    public void setRunningCallActivity(boolean isRunningCallActivity) {
        ((PridaniaRTCApplication)getApplication()).setCallScreen(isRunningCallActivity);

    }

    /**
     * Wakes the display: it drops any held proximity lock, adds the window flags that show over
     * the lock screen, then holds the screen-on lock with a 1000 ms timeout so it releases itself.
     */
    private void screenOn() {
        LogHelper.d(TAG, "screenOn");
        // 기존 screen off WakeLock object 를 release 함.
        if (mScreenOffWakeLock != null && mScreenOffWakeLock.isHeld())
            mScreenOffWakeLock.release();

        // setDeviceAwake 를 호출하여 Screen on 되도록 함.
        setDeviceAwake(true);

        if (mScreenOnWakeLock != null && !mScreenOnWakeLock.isHeld()) {
            mScreenOnWakeLock.acquire(1000);
        }
    }


    /**
     * true adds four window flags: dismiss keyguard, show when locked, turn screen on and keep
     * screen on. false clears the same four.
     */
    private void setDeviceAwake(boolean keyguard) {
        Window _window;
        _window = getWindow();
        if (keyguard) {
            LogHelper.d(TAG, "setDeviceAwake on");
            _window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            _window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            _window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            _window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            LogHelper.d(TAG, "setDeviceAwake off");
            _window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            _window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            _window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            _window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Sends the caller's number together with this user's stored company, user id, member type and
     * current access token. The request runs asynchronously, and its callback feeds
     * udateOpperUserInfo.
     */
    private void findCallUserbyPhoneNumberFromServer(String phoneNumber) {
        LogHelper.d(TAG, "findCallUserbyPhoneNumberFromServer = " + phoneNumber);

        String mCompany = SharedPreferenceManager.getMyCompany(this);
        String mUserid = DBManager.getInstance(this).selectUserInfo().user_id;
        String mMemberType = DBManager.getInstance(this).selectUserInfo().member_type;

        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("num", phoneNumber);
        params.put("company", mCompany);
        params.put("userid", mUserid);
        params.put("member_type", mMemberType);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncCallSeverRequest mAsyncCallSeverRequest = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_FIND_CALL_NUMBER_USER, params);
        mAsyncCallSeverRequest.setFindCallUserCallback(new AsyncCallSeverRequest.FindCallUserInfoInterface() {
            @Override
            public void notifyFindCallUser(ContactsInfo findUser) {
                LogHelper.d(TAG, "notifyFindCallUser");
                udateOpperUserInfo(findUser);
            }
        });
        mAsyncCallSeverRequest.execute();
    }


    private void udateOpperUserInfo(ContactsInfo findUser) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Updates only when a fragment is in the container and the lookup returned a user. It then
        // stores name and avatar and has the fragment redraw through setInitValue.
        if (fragment != null && findUser != null) {
            LogHelper.e(TAG, "udateOpperUserInfo");
            mOpperName = findUser.username;
            mOpperAvatar = findUser.avatar_url;
            if (BridgeReceiveCallScreenFragment.class.isInstance(fragment)) {
                ((BridgeReceiveCallScreenFragment) fragment).setInitValue();
            }
        } else {
            LogHelper.e(TAG, "udateOpperUserInfo findUser is null");
        }
    }

    private void startFirebaseManage() {
        LogHelper.d(TAG, "startFirebaseManage");
        String accessToken = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        // With a token, the lookup runs now. Without one, a new token is fetched first and the
        // lookup runs in its callback. If the token fetch fails, it is only logged and the screen
        // keeps showing just the number.
        if (accessToken != null && !accessToken.isEmpty()) {
            // 토큰이 존재하는 경우
            findCallUserbyPhoneNumberFromServer(mOpperNumber);
        } else {
            LogHelper.e(TAG, "startFirebaseManage accessToken empty. so get new accessToken");
            execGetNewAccessToken();
        }
    }

    public void execGetNewAccessToken() {
        LogHelper.d(TAG, "execGetNewAccessToken");
        RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean isSuccess, FirebaseTokenManager tokenManager) {
                if (isSuccess) {
                    findCallUserbyPhoneNumberFromServer(mOpperNumber);
                } else {
                    LogHelper.d(TAG, "notifyNewToken failed");
                }
            }
        }, "BridgeCallScreenActivity");
    }

    private void initRTCAudioManager() {
        LogHelper.d(TAG, "initRTCAudioManager");

        appRTCAudioManager = AppRTCAudioManager.create(this, "false", "receive_call");
        // The event callback is attached before start, so headset connection events go to
        // audioEventCallback.
        appRTCAudioManager.setAudioEventCallback(audioEventCallback);
        appRTCAudioManager.start(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogHelper.d(TAG, "keyCode = " + keyCode + " , event = " + event.getAction());
        // Volume keys get default handling, which onCreate pointed at the audio manager's stream.
        // Headset hook accepts the call and falls through to default. Every key except the volume
        // keys is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_HEADSETHOOK:
                callAccept();
            default:
                return true;
        }
    }

    AppRTCAudioManager.AudioEventCallback audioEventCallback = new AppRTCAudioManager.AudioEventCallback() {
        @Override
        public void notifyAudioEvent(AppRTCAudioManager.AudioEvent event) {
            LogHelper.d(TAG, "audioEventCallback = " + event);
            // When a Bluetooth or wired headset connects while ringing, the ringtone is switched
            // to playRingtoneInnerSpeaker.
            if (event == AppRTCAudioManager.AudioEvent.BT_CONNECTED || event == AppRTCAudioManager.AudioEvent.WIRED_CONNECTED) {
                if (appRTCAudioManager != null) {
                    appRTCAudioManager.playRingtoneInnerSpeaker();
                }
            }
        }
    };

    public void callAccept() {
        LogHelper.d(TAG, "callAccept");
        boolean isNetworkRoaming = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
        // While roaming, only a toast is shown: the screen stays open and the two-minute timer
        // keeps running.
        if (isNetworkRoaming) {
            LogHelper.d(TAG, "callAccept can't send call - now roaming status");
            Toast.makeText(this, R.string.call_bridge_canot_use_in_roming, Toast.LENGTH_SHORT).show();
        } else {
            String sipid = DBManager.getInstance(this).selectUserInfo().user_sip_id; // 내 sip id
            // Places a native call using this user's own SIP id from the local DB, then closes
            // this screen.
            CallUtil.sendCallByNativeCall(this, sipid);
            requestFinishCallScreen("callAccept");
        }
    }

    private void releaseResource() {
        // The timer is stopped first so its onFinish cannot fire after teardown. Each step checks
        // its own flag or null field, so a second run repeats none of the work.
        stopCheckCallTimer();
        unRegisterBroadcastReceiver();
        unRegisterAndroidSystemService();
        setRunningCallActivity(false);
    }

    /**
     * Single exit used by timeout, matching missed-call event, accept and deny. It clears the
     * notification (if any), releases resources, then finishes.
     */
    public void requestFinishCallScreen(String from) {
        LogHelper.d(TAG, "requestFinishCallScreen from = " + from);
        clearCallNotification();
        releaseResource();
        finish();
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        // Covers exits that skip requestFinishCallScreen, such as the early finish in onCreate.
        releaseResource();
        super.onDestroy();
    }
}

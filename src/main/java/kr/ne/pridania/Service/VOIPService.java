package kr.ne.pridania.Service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.CallUI.BridgeCallScreenActivity;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallActivity;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallUtil;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MyBR.AutoStart;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.SipEventData;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.aar.VoipEventData;
import kr.ne.pridania.aar.VoipEventListener;
import kr.ne.pridania.aar.VoipInterfaceApi;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOIPService extends Service {
    private static final String TAG = VOIPService.class.getSimpleName();

    public VOIPService() {
        LogHelper.d(TAG, "VOIPService");
    }

    /**
     * Id of the ongoing foreground notification. It differs from NOTIFICATION_CALL_ID, so
     * stopForeground(true) removes only this notification and leaves any incoming-call
     * notification in place.
     */
    private static final int FOREGROUND_NOTI_ID = 2088;

    /**
     * Actions accepted by onHandleIntent. Dial actions carry the number in EXTRA_PARAM1; the init
     * action carries "initType" plus either "phoneNumber"/"uuid" or a "params" bundle.
     */
    public static final String ACTION_SIP_INIT_FRAME_WORK = "kr.ne.pridania.service.action.InitFrameWork";
    public static final String ACTION_SIP_DIAL_CALL = "kr.ne.pridania.service.action.DailCall";
    public static final String ACTION_SIP_DIAL_DELAY_CALL = "kr.ne.pridania.service.action.DelayDailCall";

    /**
     * Selects the work done after an init request: INIT only brings up the framework,
     * INIT_AND_SEND then dials through the delayed-dial path, INIT_AND_RECEIVE first checks with
     * the server and then listens for the incoming SIP event, and INIT_AND_RECEIVE_DIRECT_VIDEO
     * checks a video room with the server and posts a notification without initialising the
     * framework.
     */
    public enum INIT_TYPE {
        INIT, INIT_AND_SEND, INIT_AND_RECEIVE, INIT_AND_RECEIVE_DIRECT_VIDEO
    }

    /**
     * ACTION_SIP_INCOMMING_CALL starts SIP in receive mode with the 15-second wait;
     * ACTION_BRIDGE_INCOMMING_CALL is chosen instead for bridge users and only polls the server.
     */
    public static final String ACTION_SIP_INCOMMING_CALL = "kr.ne.pridania.service.action.IncommingCall";
    public static final String ACTION_BRIDGE_INCOMMING_CALL = "kr.ne.pridania.service.action.BridgeIncommingCall";

    /**
     * Local broadcast actions sent by sendResultBroadCastMessage, each carrying its text, often
     * empty, in the "PARAM1" extra, for the call screen and other in-process receivers.
     */
    public static final String ACTION_SIP_VOIPEVENT_INCOMMING = "kr.ne.pridania.service.action.VoipEventIncoming";
    public static final String ACTION_SIP_VOIPEVENT_SESSION_IN_PROGRESS = "kr.ne.pridania.service.action.VoipEventSessionInProgress";

    public static final String ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_INPROGRESS = "kr.ne.pridania.service.action.VoipEventSecondarySessionInProgress";
    public static final String ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_CONNECTED = "kr.ne.pridania.service.action.VoipEventSecondarySessionConnected";
    public static final String ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_DISCONNECTED = "kr.ne.pridania.service.action.VoipEventSecondarySessionDisconnected";

    public static final String ACTION_SIP_VOIPEVENT_SESSION_CONNECTED = "kr.ne.pridania.service.action.VoipEventSessionConnected";
    public static final String ACTION_SIP_VOIPEVENT_SESSION_DISCONNECTED = "kr.ne.pridania.service.action.VoipEventSessionDisconnected";
    public static final String ACTION_SIP_VOIPEVENT_SESSION_DISCONNECTED_CONFIRM_ERROR = "kr.ne.pridania.service.action.VoipEventSessionDisconnected.ConfirmError";
    public static final String ACTION_SIP_VOIPEVENT_SESSION_REGISTER_ERROR = "kr.ne.pridania.service.action.VoipRegisterError";

    public static final String ACTION_SIP_VOIPEVENT_REMOTEHOLDEVENT = "kr.ne.pridania.service.action.RemoteHoldEvent";
    public static final String ACTION_SIP_VOIPEVENT_REMOTEUNHOLDEVENT = "kr.ne.pridania.service.action.RemoteUnHoldEvent";
    public static final String ACTION_SIP_VOIPEVENT_REMOTESECONDHOLDEVENT = "kr.ne.pridania.service.action.RemoteSecnodHoldEvent";
    public static final String ACTION_SIP_VOIPEVENT_REMOTESECONDUNHOLDEVENT = "kr.ne.pridania.service.action.RemoteSecondUnHoldEvent";
    public static final String ACTION_SIP_VOIPEVENT_CHANGEASSERTEDIDEVENT = "kr.ne.pridania.service.action.ChangeAssertedIdEvent";

    public static final String ACTION_SIP_VOIPEVENT_STATEINFO = "kr.ne.pridania.service.action.VoipEventStateInfo";

    /**
     * EXTRA_PARAM1 holds the normalised number to dial and EXTRA_PARAM3 the RTCType; EXTRA_PARAM2
     * is set to false by every sender in this class.
     */
    public static final String EXTRA_PARAM1 = "kr.ne.pridania.service.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "kr.ne.pridania.service.extra.PARAM2";
    public static final String EXTRA_PARAM3 = "kr.ne.pridania.service.extra.PARAM3";

    public static final String CANNOT_CONNECT_DATA_NETWORK = "kr.ne.pridania.service.action.CannotConnectDataNetwork";

    /**
     * Broadcast by sendRemoteMissedCallDisconnect with the remote number in the "remoteNumber"
     * extra.
     */
    public static final String ACTION_MISSED_CALL_EVENT = "kr.ne.pridania.service.action.MissedCallEvent";

    public static final boolean like_to_R_OS = false;
    public static final boolean like_bridge_user = false;

    /**
     * Sent to this service by requestClearNotificationCallScreenActivityByNotification so the
     * notification is cleared by the service's own clear method, with its missed-call check.
     */
    public static final String ACTION_CLEAR_NOTIFICATION_CALL_EVENT = "kr.ne.pridania.service.action.clearNotificationCall";
    public static final String ACTION_NATIVE_CALL_OUTGOING_AND_CONNECTED = "kr.ne.pridania.service.action.NativeCallOutGoingAndConnected";

    /**
     * Sent by requestStopForegroundService so code outside the service can drop the foreground
     * state without stopping the service.
     */
    public static final String ACTION_STOP_FORGROUND_SERVICE_EVENT = "stop.foreground.service";

    /**
     * Single notification id shared by every audio or bridge incoming-call notification. On API 23
     * and above, a live notification with this id is treated as "a call is already ringing" by
     * startActionInit, startActionIDialCall, forceStop and the direct video path.
     */
    public static final int NOTIFICATION_CALL_ID = 33445;
    /**
     * Below API 23 this flag is used instead of querying active notifications. It is set to true
     * when an incoming-call notification is posted and back to false in
     * clearNotificationCallScreenActivityByNotification.
     */
    public static boolean mIsNotificationReceiveCallAlive = false;
    /**
     * Number shown in the current incoming-call notification. The clear method reads it to build
     * the missed-call notification and then resets it to null.
     */
    public static String mNotificationReceiveCallNumber = null;
    /**
     * Display text for the current caller. It comes from the server's "display" field or from the
     * SIP event, and is passed to missed-call notifications.
     */
    public static String mDisplayId;
    /**
     * Push uuid of the incoming call being handled, attached to the missed-call notifications this
     * class shows.
     */
    public static String mUUID = null;

    /**
     * Lock held inside startActionInit, which is also static synchronized, so two pushes arriving
     * together run their busy checks one after the other.
     */
    public static Object syncObj = new Object();
    /**
     * Assigned only in handleActionInitFrameWork; the listener callbacks reach the framework
     * through VoipInterfaceApi.getSharedInstance() instead.
     */
    private VoipInterfaceApi mVoipInterfaceApi = null;

    /**
     * User row and company are read once in onCreate and used by the direct video check and the
     * caller lookup for the life of this service instance.
     */
    private UserInfo mUser = null;
    private String mCompany = null;

    /**
     * Time in milliseconds of the last INIT_AND_RECEIVE push, recorded even when that push is then
     * rejected. startActionIDialCall refuses to dial within 1000 ms of it, e.g. a dial at 400 ms
     * after the push gives 400 < 1000 and is refused.
     */
    private static long initAndReceiveCallTime = 0;
    /**
     * Non-null only while SIP has been started in receive mode and the incoming event has not yet
     * arrived. New pushes are rejected while it is set; cancelCheckIncommingTimer and the timer's
     * own onFinish set it back to null.
     */
    private static CountDownTimer mCheckCallIncommingTimer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate VOIPService");

        // Reading the user here means every intent handled by this instance sees the same user and
        // company, even if they change in the database later.
        mUser = DBManager.getInstance(this).selectUserInfo();
        mCompany = SharedPreferenceManager.getMyCompany(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand VOIPService");
        // onStartCommand runs on the main thread, so onHandleIntent does its work there: HTTP
        // calls are asynchronous through Volley and the callback requests, while initFrameWork and
        // the SIP start and dial calls run inline.
        onHandleIntent(intent);
        // If the process is killed, the system does not recreate the service on its own; work
        // starts again only when a new intent is sent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.d(TAG, "onBind");
        // Binding is not supported; all communication goes through started intents and local
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy VOIPService");
        super.onDestroy();
    }

    /* Starts the foreground service with the call-check notification */
    private void startForegroundService() {

        // On API 26 and above a service started with startForegroundService must call
        // startForeground soon after, which is why onHandleIntent calls this even in cases where
        // it stops the foreground state right away.
        LogHelper.d(TAG, "startForeground");
        // Channel id handed to NotificationHelper, which creates the builder for this channel.
        String strForground = "service_id_1";

        Notification notification = new NotificationHelper(this)
                .createNotificationBuilder(strForground)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.call_receive_check))
                .setSmallIcon(R.drawable.ic_sync_white_24)
                .setOngoing(true)
                .build();

        startForeground(FOREGROUND_NOTI_ID, notification);
    }

    /**
     * Removes the foreground notification but does not stop the service; the from text only goes
     * to the log to show which path ended the foreground state.
     */
    private void stopForegroundService(String from){
        LogHelper.d(TAG, "stopForegroundService from = " + from);
        stopForeground(true);
    }

    /**
     * Starts a direct video call check with a plain startService, not a foreground start. The
     * bundle must hold "from_number", "roomKey", "isInviteCall" and "uuid", which onHandleIntent
     * reads back.
     */
    public synchronized static void startDirectVideoCall(Context context, Bundle params) {
        LogHelper.d(TAG, "startActionInit2");

        Intent sipServiceIntent = new Intent(context, VOIPService.class);
        sipServiceIntent.setAction(ACTION_SIP_INIT_FRAME_WORK);
        sipServiceIntent.putExtra("initType", INIT_TYPE.INIT_AND_RECEIVE_DIRECT_VIDEO);
        sipServiceIntent.putExtra("params", params);

        context.startService(sipServiceIntent);
    }


    /**
     * Runs the busy checks in the caller's context before the service is started. For
     * INIT_AND_RECEIVE, a uuid seen before drops the push silently, while each busy case (call
     * screen open, phone not idle, receive timer running, incoming notification present) asks the
     * server to reject the call and shows a missed-call notification instead of starting the
     * service.
     */
    public synchronized static void startActionInit(Context context, INIT_TYPE initType, String phoneNumber, String uuid, String from) {
        synchronized (syncObj) {
            LogHelper.d(TAG, "startActionInit from = " + from + ", initType = " + initType);
            Intent sipServiceIntent = new Intent(context, VOIPService.class);

            boolean bridgeUserInfo = SharedPreferenceManager.getBridgeUser(context);
            if (initType == INIT_TYPE.INIT_AND_RECEIVE) {
                // Recorded before any of the checks, so even a rejected push blocks outgoing
                // dialing for one second.
                initAndReceiveCallTime = System.currentTimeMillis();
                // A true result returns before any reject or missed-call notification, so a
                // repeated push for the same call adds nothing.
                boolean existedUUID = CommUtil.checkExistedAndInsertUUID(context, uuid);
                if (existedUUID) {
                    LogHelper.d(TAG, "startActionInit existedUUID true.. so return " + uuid);
                    return;
                }

                boolean nowCallScreen = PridaniaRTCApplication.getInstance().isCallScreen();
                if (nowCallScreen) {
                    LogHelper.e(TAG, "startActionInit - now CallScreenActivity running.. return");
                    //voip connect를 막음.
                    CallUtil.requestRejectCall(context, false);

                    //missed call 출력
                    CallUtil.showMissedCallNotificationStart(context, phoneNumber, null, null, uuid, false, "startActionInit - isCallScreen()");
                    return;
                }

                // if call state not idle then return
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = telephonyManager.getCallState();
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    LogHelper.d(TAG, "startActionInit - not TelephonyManaer.CALL_STATE_IDLE so reject = " + state);

                    CallUtil.requestRejectCall(context, false);

                    //missed call 출력
                    CallUtil.showMissedCallNotificationStart(context, phoneNumber, null, null, uuid, false, "startActionInit - TelephonyManager.CALL_STATE_IDLE != state");
                    return;
                }

                // A running timer means an earlier push is still within its 15-second wait for the
                // incoming SIP event, so this push is rejected instead of starting SIP again.
                if (mCheckCallIncommingTimer != null) {
                    LogHelper.e(TAG, "startActionInit - now mCheckCallIncommingTimer running.. so send reject...");
                    CallUtil.requestRejectCall(context, false);
                    CallUtil.showMissedCallNotificationStart(context, phoneNumber, null, null, uuid, false, "startActionInit - mCheckCallIncommingTimer runningl");
                    return;
                }

                // From API 23 the active notifications can be queried, so the live call
                // notification is the busy signal; older versions rely on the static flag.
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean existed = CommUtil.checkExistNotification(context, NOTIFICATION_CALL_ID);
                    if (existed) {
                        LogHelper.e(TAG, "startActionInit - checkExistNotification");
                        CallUtil.requestRejectCall(context, false);
                        CallUtil.showMissedCallNotificationStart(context, phoneNumber, null, null, uuid, false, "startActionInit - checkExistNotification");
                        return;
                    }
                } else {
                    if (mIsNotificationReceiveCallAlive) {
                        LogHelper.e(TAG, "startActionInit - now mIsNotificationReceiveCallAlive true");
                        CallUtil.requestRejectCall(context, false);
                        CallUtil.showMissedCallNotificationStart(context, phoneNumber, null, null, uuid, false, "startActionInit - mIsNotificationReceiveCallAlive true");
                        return;
                    }
                }

                // Bridge users take the bridge action, which polls the server instead of
                // initialising the SIP framework.
                if (bridgeUserInfo) {
                    sipServiceIntent.setAction(ACTION_BRIDGE_INCOMMING_CALL);

                } else {
                    sipServiceIntent.setAction(ACTION_SIP_INIT_FRAME_WORK);
                }
            } else if (initType == INIT_TYPE.INIT_AND_SEND) {
                sipServiceIntent.setAction(ACTION_SIP_INIT_FRAME_WORK);
            } else { //프레임웍만 올린다.
                sipServiceIntent.setAction(ACTION_SIP_INIT_FRAME_WORK);
            }
            // These extras are read back by onHandleIntent and handleActionInitFrameWork; the enum
            // travels as a Serializable.
            sipServiceIntent.putExtra("initType", initType);
            sipServiceIntent.putExtra("phoneNumber", phoneNumber);
            sipServiceIntent.putExtra("uuid", uuid);

            // Only the incoming case is started as a foreground service on API 26 and above, so
            // every INIT_AND_RECEIVE path in onHandleIntent calls startForegroundService() to keep
            // the platform's startForeground requirement.
            if (initType == INIT_TYPE.INIT_AND_RECEIVE) {
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(sipServiceIntent);
                } else {
                    context.startService(sipServiceIntent);
                }
            } else {
                context.startService(sipServiceIntent);
            }
        }
    }

    /**
     * Sends the incoming-call action back to this service, whose handler starts SIP in receive
     * mode with the 15-second timer; afterInitFrameAction calls it once the framework is up.
     */
    public void checkIncommingCall(Context context) {

        LogHelper.d(TAG, "checkIncommingCall");
        Intent sipServiceIntent = new Intent(context, VOIPService.class);
        sipServiceIntent.setAction(ACTION_SIP_INCOMMING_CALL);
        sipServiceIntent.putExtra(EXTRA_PARAM2, false);
        context.startService(sipServiceIntent);
    }

    /**
     * Returns true only when the dial intent was sent. Most refusals show a toast; an empty
     * number, a number starting with "*8" and a non-idle phone return false without one.
     */
    public static boolean startActionIDialCall(Context context, String phoneNumber, PridaniaRTC.RTCType rtcType) {

        // Dialing is blocked for one second after an incoming push so an outgoing call does not
        // start while that push's check is in progress.
        if (System.currentTimeMillis() - initAndReceiveCallTime < 1000) {

            LogHelper.e(TAG, "startActionIDialCall - initAndReceiveCallTime check is false");
            Toast.makeText(context, "콜 수신 체크 중입니다.", Toast.LENGTH_LONG).show();
            return false;
        }

        boolean nowCallScreen = PridaniaRTCApplication.getInstance().isCallScreen();
        if (nowCallScreen) {
            LogHelper.e(TAG, "startActionIDialCall - now CallScreenActivity running.. return");
            Toast.makeText(context, "통화 상태에서는 발신 할 수 없습니다.", Toast.LENGTH_LONG).show();
            return false;
        }

        // A ringing incoming-call notification (or the flag below API 23) means another call is
        // arriving, so dialing is refused.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean existed = CommUtil.checkExistNotification(context, NOTIFICATION_CALL_ID);
            if (existed) {
                LogHelper.e(TAG, "now checkExistNotification true, another call reveived...phoneNumber : " + phoneNumber);
                Toast.makeText(context, "통화 상태에서는 발신 할 수 없습니다.", Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (mIsNotificationReceiveCallAlive) {
                LogHelper.e(TAG, "now mIsNotificationReceiveCallAlive true, another call reveived...phoneNumber : " + phoneNumber);
                Toast.makeText(context, "통화 상태에서는 발신 할 수 없습니다.", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Refused with a toast when CommUtil.checkOutBoudOk reports false for this context.
        if (!CommUtil.checkOutBoudOk(context)) {
            Toast.makeText(context, R.string.call_cannot_send_no_work, Toast.LENGTH_LONG).show();
            return false;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            LogHelper.e(TAG, "startActionIDialCall mOppNumber is empty..");
            return false;
        }

        // Normalised with CommUtil.removeExtraStringInPhoneNumber; an empty result means nothing
        // dialable is left, so the user gets a toast.
        String conver_num = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
        if (conver_num.isEmpty()) {
            LogHelper.d(TAG, "Phone Number is abnormal..");
            Toast.makeText(context, "Phone Number is abnormal..", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (conver_num.startsWith("*8")) {
            // 단축번호도 예외로 한다.
            return false;
        }

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String user_sip_id = userInfo.user_sip_id;

        // Dialing one's own SIP id is refused; the comparison uses the number as passed in, before
        // normalisation.
        if (user_sip_id != null && user_sip_id.equals(phoneNumber)) {
            try {
                LogHelper.d(TAG, "call_cannot_send_to_myself..");
                Toast.makeText(context, R.string.call_cannot_send_to_myself, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogHelper.e(TAG, "Context error");
            }
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            LogHelper.d(TAG, "startActionIDialCall not TelephonyManaer.CALL_STATE_IDLE " + state);
            return false;
        }

        // Video calls need the camera runtime permission, which exists from API 23; audio calls
        // skip this check.
        if (Build.VERSION.SDK_INT >= 23 && rtcType == PridaniaRTC.RTCType.VIDEO) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                LogHelper.e(TAG, "startActionIDialCall permission not granted - android.permission.CAMERA");
                Toast.makeText(context, "카메라 권한이 없어 영상 통화를 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        LogHelper.e(TAG, "startActionIDialCall convertNum = " + conver_num + " , rtcMode = " + rtcType);

        // The normalised number and the RTCType travel as extras; onHandleIntent passes them to
        // handleActionDialCall.
        Intent sipServiceIntent = new Intent(context, VOIPService.class);

        sipServiceIntent.setAction(ACTION_SIP_DIAL_CALL);
        sipServiceIntent.putExtra(EXTRA_PARAM1, conver_num);
        sipServiceIntent.putExtra(EXTRA_PARAM2, false);
        sipServiceIntent.putExtra(EXTRA_PARAM3, rtcType);

        context.startService(sipServiceIntent);
        return true;
    }




    /**
     * Used after framework init for INIT_AND_SEND. It repeats a subset of the dial checks and
     * sends the delay-dial action, which reaches handleActionDialCall through the handler 50 ms
     * later and always dials audio.
     */
    public void startActionIDialCallFromAutoStartBR(Context context, String phoneNumber) {
        if (!CommUtil.checkOutBoudOk(context)) {
            Toast.makeText(context, R.string.call_cannot_send_no_work, Toast.LENGTH_LONG).show();
            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            LogHelper.e(TAG, "startActionIDialCallFromAutoStartBR mOppNumber is empty..");
            return;
        }


        // if call state not idle then return
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            LogHelper.d(TAG, "startActionIDialCallFromAutoStartBR not TelephonyManaer.CALL_STATE_IDLE " + state);
            return;
        }


        String conver_num = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
        LogHelper.e(TAG, "startActionIDialCallFromAutoStartBR mOppNumber = " + conver_num);
        Intent sipServiceIntent = new Intent(context, VOIPService.class);
        sipServiceIntent.setAction(ACTION_SIP_DIAL_DELAY_CALL);
        sipServiceIntent.putExtra(EXTRA_PARAM1, conver_num);
        sipServiceIntent.putExtra(EXTRA_PARAM2, false);
        context.startService(sipServiceIntent);

    }

    /**
     * Main-looper handler used for toasts from framework callbacks and for the delayed dial:
     * message 100 carries the number under "OppNumber" and always dials AUDIO.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == 100) {
                Bundle bundle = msg.getData();
                String phoneNumber = bundle.getString("OppNumber");
                handleActionDialCall(phoneNumber, PridaniaRTC.RTCType.AUDIO);
            }
        }
    };

    /**
     * Handles the action of the intent passed to onStartCommand.
     */
    protected void onHandleIntent(Intent intent) {
        // When offline, an INIT_AND_RECEIVE intent still enters and leaves the foreground state at
        // once so the startForegroundService contract is met; every offline intent is dropped with
        // a toast.
        if (!CommUtil.isOnline(VOIPService.this)) {
            LogHelper.e(TAG, "onHandleIntent isOnline false");
            if (intent != null && intent.getSerializableExtra("initType") == INIT_TYPE.INIT_AND_RECEIVE) {
                startForegroundService();
                stopForegroundService("onHandleIntent isOnline false");
            }
            // The toast is posted through the main-looper handler instead of being shown inline.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.e(TAG, "Toast onHandleIntent isOnline false");
                    Toast.makeText(VOIPService.this, R.string.call_no_network_connect, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            if (intent != null) {
                final String action = intent.getAction();
                LogHelper.d(TAG, "onHandleIntent >>> = " + action);
                if (ACTION_SIP_INIT_FRAME_WORK.equals(action)) {

                    // The direct video type is handled fully here and returns; the other types
                    // continue below.
                    INIT_TYPE initType = (INIT_TYPE) intent.getSerializableExtra("initType");

                    if (initType == INIT_TYPE.INIT_AND_RECEIVE_DIRECT_VIDEO) {
                        Bundle params = intent.getBundleExtra("params");
                        final String from_number = params.getString("from_number");
                        final String roomKey = params.getString("roomKey");
                        final String isInviteCall = params.getString("isInviteCall");
                        final String uuid = params.getString("uuid");

                        // The same duplicate and busy checks as startActionInit, but each busy
                        // case answers with VideoCallUtil.busyCall using the room key and caller
                        // instead of a SIP reject.
                        boolean existedUUID = CommUtil.checkExistedAndInsertUUID(this, uuid);
                        if (existedUUID) {
                            LogHelper.d(TAG, "onHandleIntent existedUUID true.. so return " + uuid);
                            return;
                        }

                        boolean nowCallScreen = PridaniaRTCApplication.getInstance().isCallScreen();
                        if (nowCallScreen) {
                            LogHelper.e(TAG, "onHandleIntent INIT_AND_RECEIVE_DIRECT_VIDEO - now CallScreenActivity running.. return");
                            VideoCallUtil.busyCall(this, roomKey, from_number, isInviteCall);
                            return;
                        }

                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        int state = telephonyManager.getCallState();
                        if (state != TelephonyManager.CALL_STATE_IDLE) {
                            LogHelper.d(TAG, "onHandleIntent INIT_AND_RECEIVE_DIRECT_VIDEO - not TelephonyManaer.CALL_STATE_IDLE so reject = " + state);

                            VideoCallUtil.busyCall(this, roomKey, from_number, isInviteCall);
                            return;
                        }

                        if (mCheckCallIncommingTimer != null) {
                            LogHelper.e(TAG, "INIT_AND_RECEIVE_DIRECT_VIDEO now mCheckCallIncommingTimer running.. so send reject...");

                            VideoCallUtil.busyCall(this, roomKey, from_number, isInviteCall);
                            return;
                        }

                        if (Build.VERSION.SDK_INT >= 23) {
                            boolean existed = CommUtil.checkExistNotification(this, NOTIFICATION_CALL_ID);
                            if (existed) {
                                LogHelper.e(TAG, "INIT_AND_RECEIVE_DIRECT_VIDEO now NOTIFICATION_CALL_ID true, another call reveived...");

                                VideoCallUtil.busyCall(this, roomKey, from_number, isInviteCall);
                                return;
                            }
                        } else {
                            if (mIsNotificationReceiveCallAlive) {
                                LogHelper.e(TAG, "INIT_AND_RECEIVE_DIRECT_VIDEO now mIsNotificationReceiveCallAlive true, another call reveived...");

                                VideoCallUtil.busyCall(this, roomKey, from_number, isInviteCall);
                                return;
                            }
                        }

                        // A JSONException while building the body is only printed; the request is
                        // still sent with whatever fields were added.
                        JSONObject params2 = new JSONObject();

                        try {
                            params2.put("local_device_id", mUser.user_sip_id);
                            params2.put("remote_device_id", from_number);
                            params2.put("roomKey", roomKey);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 2302 : REQUEST_DIRECT_WEB_RTC_CALL_CHECK
                        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_CALL_CHECK, params2);
                        // Ten-second timeout for the direct video check request.
                        request.setRequestTimeOut(10 * 1000);
                        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                            @Override
                            public void notifyResult(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CALL_CHECK = " + object.toString(2));

                                    int code = object.getInt("code");
                                    String result = object.getString("response");
                                    // Only code 200 with response "yes" goes on to the caller
                                    // lookup and the video notification; any other answer only
                                    // logs, and a parse error is logged in the catch below.
                                    if (code == 200) {
                                        if ("yes".equals(result)) { //유효한 콜임.

                                            // The lookup's result string is passed on as the
                                            // display name shown in the video notification.
                                            RequestUtils.findCallUserFromServer(VOIPService.this, from_number, null).done(new DoneCallback<String>() {
                                                @Override
                                                public void onDone(String s) {
                                                    startDirectVideoCallActivityByNotification(VOIPService.this, from_number, roomKey, isInviteCall, s);
                                                }
                                            });
                                        }
                                    } else {
                                        LogHelper.e(TAG, "REQUEST_DIRECT_WEB_RTC_CALL_CHECK - check response code");
                                    }
                                } catch (Exception e) {
                                    LogHelper.e(TAG, "REQUEST_DIRECT_WEB_RTC_CALL_CHECK err = " + e.getMessage());
                                }
                            }

                            @Override
                            public void notifyErrorResult() {

                            }
                        });



                        return;
                    }

                    // Incoming path: enter foreground first, because this intent came from
                    // startForegroundService, then ask the server whether a call is pending for
                    // this user before any SIP work.
                    if (initType == INIT_TYPE.INIT_AND_RECEIVE) {

                        final String phoneNumber = intent.getStringExtra("phoneNumber");
                        final String uuid = intent.getStringExtra("uuid");

                        startForegroundService();

                        final UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
                        Map<String, String> params2 = new HashMap<>();
                        params2.put("user_id", userInfo.user_sip_id);

                        LogHelper.d(TAG, "REQUEST_CALL_CHECK START");
                        // 1000 : REQUEST_CALL_CHECK
                        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CALL_CHECK, params2);
                        request.setRequestTimeOut(10 * 1000);
                        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                            @Override
                            public void notifyResult(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    LogHelper.d(TAG, "REQUEST_CALL_CHECK = " + object.toString(2));

                                    // A reply without a "response" key counts as "no", which stops
                                    // the foreground state without showing a missed call.
                                    String result = "no";
                                    if(object.has("response")) {
                                        result = object.getString("response");
                                    }
                                    if (result.equals("yes")) {
                                        LogHelper.e(TAG, "REQUEST_CALL_CHECK yes call - " + uuid);
                                        // Reset first so a display value from an earlier call is
                                        // not reused when this reply has no "display" field.
                                        mDisplayId = null;
                                        if(object.has("display")) {
                                            mDisplayId = object.getString("display");
                                        }

                                        mUUID = uuid;
                                        // The same intent goes to init, so afterInitFrameAction
                                        // sees INIT_AND_RECEIVE and sends the incoming-call action
                                        // that starts SIP.
                                        handleActionInitFrameWork(intent);
                                    } else {
                                        LogHelper.e(TAG, "REQUEST_CALL_CHECK no call - " + uuid);
                                        stopForegroundService("REQUEST_CALL_CHECK no call");
                                    }

                                } catch (Exception e) {
                                    // A malformed reply is handled like a failed request: the
                                    // caller is shown a missed call and the foreground state ends.
                                    LogHelper.e(TAG, "error REQUEST_CALL_CHECK = " + e.getMessage());
                                    CallUtil.showMissedCallNotificationStart(VOIPService.this, phoneNumber, null, null, uuid, false, "REQUEST_CALL_CHECK exception");
                                    stopForegroundService("REQUEST_CALL_CHECK Exception");
                                }
                            }

                            @Override
                            public void notifyErrorResult() {
                                LogHelper.e(TAG, "REQUEST_CALL_CHECK notifyErrorResult - " + uuid);
                                CallUtil.showMissedCallNotificationStart(VOIPService.this, phoneNumber, null, null, uuid, false, "REQUEST_CALL_CHECK error");
                                stopForegroundService("REQUEST_CALL_CHECK error");
                            }
                        });

                    } else {
                        // INIT and INIT_AND_SEND initialise straight away without a server check.
                        handleActionInitFrameWork(intent);
                    }


                } else if (ACTION_SIP_DIAL_CALL.equals(action)) {
                    final String phoneNumber = intent.getStringExtra(EXTRA_PARAM1);
                    // A missing RTCType arrives as null; handleActionDialCall returns early in
                    // that case.
                    final PridaniaRTC.RTCType rtcType = (PridaniaRTC.RTCType) intent.getSerializableExtra(EXTRA_PARAM3);
                    handleActionDialCall(phoneNumber, rtcType);

                } else if (ACTION_SIP_DIAL_DELAY_CALL.equals(action)) {
                    final String phoneNumber = intent.getStringExtra(EXTRA_PARAM1);

                    handleActionDelayDialCall(phoneNumber);

                } else if (ACTION_SIP_INCOMMING_CALL.equals(action)) {


                    LogHelper.d(TAG, "onHandleIntent ACTION_SIP_INCOMMING_CALL");

                    // False selects receive mode in pridaNiaSipStart, which also starts the
                    // 15-second incoming timer.
                    boolean isAlready = false;

                    int isAliveResult = pridaNiaSipStart(isAlready);

                    // A result other than 1 is treated as failure: the foreground state ends and
                    // forceStop is scheduled, which does nothing if a call screen or call
                    // notification shows up within its 200 ms delay.
                    if(isAliveResult != 1){
                        LogHelper.e(TAG, "Error pridaNiaSipStart");
                        stopForegroundService("Error pridaNiaSipStart");

                        forceStop(this, "pridaNiaSipStart error");

                        return;
                    }

                } else if (ACTION_BRIDGE_INCOMMING_CALL.equals(action)) {
                    LogHelper.d(TAG, "onHandleIntent ACTION_BRIDGE_INCOMMING_CALL");

                    final String phoneNumber = intent.getStringExtra("phoneNumber");
                    final String uuid = intent.getStringExtra("uuid");

                    // Bridge pushes also come from startForegroundService, so foreground is
                    // entered before the server poll.
                    startForegroundService();

                    mUUID = uuid;
                    // mUUID is stored before the poll so any later missed-call notification
                    // carries this push's uuid.
                    checkBridgePandingCall(phoneNumber);

                } else if (ACTION_CLEAR_NOTIFICATION_CALL_EVENT.equals(action)) {
                    boolean checkMissedCall = intent.getBooleanExtra("checkMissedCall", false);
                    clearNotificationCallScreenActivityByNotification(checkMissedCall, "ACTION_CLEAR_NOTIFICATION_CALL_EVENT");

                } else if(ACTION_STOP_FORGROUND_SERVICE_EVENT.equals(action)) {
                    stopForegroundService("ACTION_STOP_FORGROUND_SERVICE_EVENT");

                } else {
                    LogHelper.e(TAG, "onHandleIntent unKnown Action");
                }
            }
        }
    }

    /**
     * Builds the single "user_id" parameter for the bridge poll from the stored SIP id.
     */
    private SimpleArrayMap<String, String> setCheckIncommingInfo() {
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("user_id", userInfo.user_sip_id);
        return params;
    }

    /**
     * Registers voipEventListener on the shared framework instance before calling initFrameWork,
     * so the listener is in place once the framework is up. The last argument is true on API 30
     * and above; the returned result is only logged and afterInitFrameAction runs whatever it is.
     */
    private synchronized void handleActionInitFrameWork(Intent intent) {

        final INIT_TYPE initType = (INIT_TYPE) intent.getSerializableExtra("initType");
        final String phoneNumber = intent.getStringExtra("phoneNumber");

        LogHelper.d(TAG, "handleActionInitFrameWork Thread run START.. initType = " + initType + " , phoneNumber = " + phoneNumber);

        mVoipInterfaceApi = VoipInterfaceApi.getSharedInstance(); //초기화는 이곳에서 한다.
        mVoipInterfaceApi.setVoipEventListener(voipEventListener);
        boolean isReceive30OrHigher = false;
        if (Build.VERSION.SDK_INT >= 30) { // 30 : R OS
            isReceive30OrHigher = true;
        }
        int result = mVoipInterfaceApi.initFrameWork(getApplicationContext(), "GOODTELECOM", "GOODTELECOM", isReceive30OrHigher);
        LogHelper.d(TAG, "initFrameWork OK , result = " + result);

        afterInitFrameAction(initType, phoneNumber);

        return;

    }

    /**
     * The direct video type returns in onHandleIntent before init, so the final else branch here
     * only logs.
     */
    private void afterInitFrameAction(INIT_TYPE initType, String phoneNumber) {
        LogHelper.d(TAG, "afterInitFrameAction");
        if (initType == INIT_TYPE.INIT) {
            LogHelper.d(TAG, "INIT_TYPE.INIT nothing to do");

        } else if (initType == INIT_TYPE.INIT_AND_SEND) {
            LogHelper.d(TAG, "INIT_TYPE.INIT_AND_SEND");

            startActionIDialCallFromAutoStartBR(this, phoneNumber);

        } else if (initType == INIT_TYPE.INIT_AND_RECEIVE) {
            LogHelper.d(TAG, "INIT_TYPE.INIT_AND_RECEIVE = " + phoneNumber);

            checkIncommingCall(this);

        } else {
            LogHelper.d(TAG, "INIT_TYPE.INIT params error");
        }
    }


    /**
     * Polls the server with a GET for a pending bridge call; on true the bridge receive UI is
     * shown, and the foreground state is dropped in both cases.
     */
    private void checkBridgePandingCall(final String phoneNumber) {
        // 121 : bridge call check request
        AsyncCallSeverRequest request = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_BRIDGE_CALL_CHECK, setCheckIncommingInfo());
        request.setGETMethod();
        request.setBridgeCallReceiveCheckCallback(new AsyncCallSeverRequest.BridgeCallReceiveCheckInterface() {
            @Override
            public void notifyBridgeCallReceive(boolean receive) {
                LogHelper.d(TAG, "notifyBridgeCallReceive = " + receive);
                if (receive) {
                    showBridgeCallReceiveActivity(phoneNumber);
                }

                stopForegroundService("notifyBridgeCallReceive");
            }
        });
        request.execute();
    }

    /**
     * Waits 200 ms on a new thread and then, unless a call screen is open or (from API 23) a call
     * notification is showing, restarts PushService and calls CommUtil.forceStop. Below API 23
     * only the call screen check applies.
     */
    public static void forceStop(final Context context, final String msg){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    LogHelper.e(TAG, "forceStop >>>>>>>>>>>>>>>>> = " + msg);
                    Thread.sleep(200);
                }catch (Exception e){}

                LogHelper.e(TAG, "forceStop from = " + msg);

                boolean nowCallScreen = PridaniaRTCApplication.getInstance().isCallScreen();
                if (nowCallScreen) {
                    LogHelper.e(TAG, "forceStop now call screen.. so return");
                    return;
                }

                if (Build.VERSION.SDK_INT >= 23) {
                    boolean existed = CommUtil.checkExistNotification(context, NOTIFICATION_CALL_ID);
                    if (existed) {
                        LogHelper.e(TAG, "forceStop now call notification.. so return");
                        return;
                    }
                }

                PushService.restartService(context);
                CommUtil.forceStop("forceStop");
            }
        }).start();
    }

    /**
     * Returns 0 without starting SIP when the user row or its user_id or user_sip_id is missing or
     * empty; otherwise it returns CallUtil's result, where 1 is treated as success by the callers.
     * user_sip_port must hold a decimal integer because it goes through Integer.parseInt.
     */
    private synchronized int pridaNiaSipStart(boolean isDial) {
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();

        LogHelper.d(TAG, "pridaNiaSipStart ==== " + userInfo);
        if (userInfo != null
                && userInfo.user_id != null && !userInfo.user_id.isEmpty()
                && userInfo.user_sip_id != null && !userInfo.user_sip_id.isEmpty()) {

            int isAliveResult = CallUtil.pridaNiaSipStart(userInfo.user_sip_id, userInfo.user_sip_pswd, userInfo.user_sip_address, Integer.parseInt(userInfo.user_sip_port), isDial);

            LogHelper.d(TAG, "pridaNiaSipStart result = " + isAliveResult);

            // Receive mode only: a 15000 ms timer ticking each second stops the foreground state
            // and SIP if no incoming event cancels it first.
            if (!isDial) {

                // 15초 안에 수신 이벤트가 없으면 SIP를 종료한다.
                mCheckCallIncommingTimer = new CountDownTimer(15000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // The cast applies before the division, e.g. 14987 ms gives 14987 / 1000 =
                        // 14 seconds remaining.
                        int remainCnt = (int) millisUntilFinished / 1000;
                        LogHelper.e(TAG, "mCheckCallIncommingTimer remainCnt = " + remainCnt);
                    }

                    public void onFinish() {
                        LogHelper.e(TAG, "Oh.. no.. mCheckCallIncommingTimer onFinish.. ");
                        stopForegroundService("mCheckCallIncommingTimer onFinish");
                        CallUtil.pridaNiaSipStop(VOIPService.this, "mCheckCallIncommingTimer onFinish");
                        // Clearing the field lets the next push pass the timer check in
                        // startActionInit.
                        mCheckCallIncommingTimer = null;
                    }
                }.start();
            }


            return isAliveResult;
        } else {

            return 0;
        }
    }

    /**
     * Starts SIP in dial mode (no incoming timer), dials, and opens the call screen with
     * "send_call" only when both calls return 1; each failure shows a toast through the main
     * handler and returns.
     */
    private void handleActionDialCall(String phoneNumber, PridaniaRTC.RTCType rtcType) {
        LogHelper.d(TAG, "handleActionDialCall mOppNumber = " + phoneNumber);

        if (rtcType == null) {
            LogHelper.e(TAG, "handleActionDialCall rtcMode is null");
            return;
        }

        boolean isAlready = true;
        int isAliveResult = pridaNiaSipStart(isAlready);
        if(isAliveResult != 1) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "handleActionDialCall Start Error");
                    Toast.makeText(VOIPService.this, "SIP Dial Start Error - 앱 종료 후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            });

            LogHelper.e(TAG, "handleActionDialCall Start 에러 발생 = " + isAliveResult);
            return;
        }

        int dialResult = CallUtil.pridaNiaSipDial(this, phoneNumber, rtcType);
        if(dialResult != 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "handleActionDialCall Error");
                    Toast.makeText(VOIPService.this, "handleActionDialCall Error", Toast.LENGTH_LONG).show();
                }
            });

            LogHelper.e(TAG, "handleActionDialCall error ~~~");
            return;
        }

        LogHelper.e(TAG, "Start Send Call Screen...");

        startCallScreenActivity(this, "send_call", phoneNumber, rtcType, null);
    }

    /**
     * Defers the dial by 50 ms through message 100 on the main handler, which then calls
     * handleActionDialCall with AUDIO.
     */
    private void handleActionDelayDialCall(String phoneNumber) {
        LogHelper.d(TAG, "handleActionDelayDialCall ===> " + phoneNumber);

        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("OppNumber", phoneNumber);

        msg.what = 100;
        msg.setData(data);
        handler.sendMessageDelayed(msg, 50);
    }


    /**
     * Uses "missed-" plus the push uuid as its duplicate key, so it does not collide with the key
     * used for the incoming push itself, e.g. uuid "abc" becomes "missed-abc". After the caller
     * lookup it removes the room's notification, sends the missed and log-update broadcasts, shows
     * the missed video notification, bumps the missed count and refreshes the badge.
     */
    public synchronized static void showMissedVideoCallNotification(final Context context, final String from_number, String uuid, final String roomKey, final boolean nowDND) {
        String missedUuid = "missed-" + uuid;

        boolean existedUUID = CommUtil.checkExistedAndInsertUUID(context, missedUuid);
        if (existedUUID) {
            LogHelper.d(TAG, "showMissedVideoCallNotification existedUUID true.. so return " + missedUuid);
            return;
        }

        LogHelper.d(TAG, "showMissedVideoCallNotification = " + from_number);

        RequestUtils.findCallUserFromServer(context, from_number, null).done(new DoneCallback<String>() {
            @Override
            public void onDone(String s) {
                VideoCallUtil.removeCallNotification(context, roomKey);
                VideoCallUtil.sendMissedVideoCallBR(context, roomKey, from_number);
                VideoCallUtil.sendUpdateVideoCallLogBR(context);
                CallUtil.showMissedVideoCallNotification(context.getApplicationContext(), s, from_number, "", nowDND);
                CommUtil.addMissedVideoCallCnt(context, false);
                CommUtil.sendQuickMenuBadgeCntUpateBR(context, TAG);
            }
        });
    }


    /**
     * Lets in-process receivers, such as an open call screen, react to a missed call from the
     * given number.
     */
    public static void sendRemoteMissedCallDisconnect(Context context, String remoteNumber) {
        Intent intent = new Intent(ACTION_MISSED_CALL_EVENT);
        intent.putExtra("remoteNumber", remoteNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //-----------------------------------

    VoipEventListener voipEventListener = new VoipEventListener() {

        // Online and offline events are only logged; they change no state here.
        @Override
        public void VoipEventOnline(boolean sendAction) {
            LogHelper.d(TAG, "VoipEventOnline sendAction : " + sendAction);
        }

        @Override
        public void VoipEventOffline() {
            LogHelper.d(TAG, "VoipEventOffline");
        }

        // Cancels the 15-second timer first so its onFinish does not stop SIP while the call is
        // shown. A media type equal to "m=video", ignoring case, selects VIDEO, any other selects
        // AUDIO, and the foreground state ends after the call screen or notification is started.
        @Override
        public void SipEventIncomming(VoipEventData callinfo, String mediaType) {
            LogHelper.d(TAG, "SipEventIncomming");

            cancelCheckIncommingTimer();
            PridaniaRTC.RTCType rtcType = PridaniaRTC.RTCType.AUDIO;

            if ("m=video".equalsIgnoreCase(mediaType)) {
                rtcType = PridaniaRTC.RTCType.VIDEO;
            }

            handleActionIncommingCall(callinfo, rtcType);
            stopForegroundService("SipEventIncomming");
        }

        // Also cancels the incoming timer; the broadcast is sent only on API 30 and above.
        @Override
        public void VoipEventIncoming(VoipEventData callinfo, String sessid) {

            LogHelper.d(TAG, "VoipEventIncoming");

            cancelCheckIncommingTimer();

            if (Build.VERSION.SDK_INT >= 30) {
                sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_INCOMMING, "");
            }
        }

        // The in-progress broadcast is sent only when the event carries an offered SDP; otherwise
        // the event is ignored.
        @Override
        public void VoipEventSessionInProgress(SipEventData callinfo) {
            if (callinfo.mOfferedSdp != null) {

                LogHelper.d(TAG, "VoipEventSessionInProgress");
                sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SESSION_IN_PROGRESS, "");

            }
        }

        // The offered SDP of the second session is passed on as the broadcast message.
        @Override
        public void VoipEventSecondarySessionInProgress(SipEventData callinfo) {
            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_INPROGRESS, callinfo.mOfferedSdp);
        }

        @Override
        public void VoipEventSessionConnected(VoipEventData callinfo) {
            LogHelper.d(TAG, "VoipEventSessionConnected");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SESSION_CONNECTED, "");
        }

        @Override
        public void VoipEventSecondarySessionConnected(VoipEventData callinfo) {
            LogHelper.d(TAG, "VoipEventSecondarySessionConnected");
            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_CONNECTED, "");
        }

        // SIP is stopped only when no secondary call remains, so a held second call keeps the
        // framework alive. The notification is cleared with the missed-call check for every cause
        // except 480.
        @Override
        public void VoipEventSessionDisconnected(VoipEventData callinfo) {

            LogHelper.d(TAG, "VoipEventSessionDisconnected mVoipCause = " + callinfo.mVoipCause);

            if (VoipInterfaceApi.getSharedInstance().getSecondaryCall() == 0) {
                CallUtil.pridaNiaSipStop(VOIPService.this, "VoipEventSessionDisconnected");
            }

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SESSION_DISCONNECTED, "");
            stopForegroundService("VoipEventSessionDisconnected");

            if (callinfo.mVoipCause == 480) {// 480 이면 부재중 알림 없이 정리한다.
                clearNotificationCallScreenActivityByNotification(false, "VoipEventSessionDisconnected");
            } else {
                clearNotificationCallScreenActivityByNotification(true, "VoipEventSessionDisconnected");
            }
        }

        // A session that never connected closes without a missed-call check, and the timer is
        // cancelled so it cannot stop SIP a second time.
        @Override
        public void VoipEventNotConnectSessionDisconnected() {
            LogHelper.d(TAG, "VoipEventNotConnectSessionDisconnected");

            stopForegroundService("VoipEventNotConnectSessionDisconnected");
            cancelCheckIncommingTimer();
            //call screen activity만 닫으면 된다.
            clearNotificationCallScreenActivityByNotification(false, "VoipEventNotConnectSessionDisconnected");
        }

        // Stops SIP only when no primary call is left; either way the call screen gets the
        // secondary-disconnect broadcast.
        @Override
        public void VoipEventSecondarySessionDisconnected(VoipEventData callinfo) {

            LogHelper.d(TAG, "VoipEventSecondarySessionDisconnected");
            if (VoipInterfaceApi.getSharedInstance().getPrimaryCall() == 0) {
                //두번째 call이 종료될 때 첫번째 call이 없다면 프레임웍을 종료.
                CallUtil.pridaNiaSipStop(VOIPService.this, "VoipEventSecondarySessionDisconnected");
            }

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SECONDARY_SESSION_DISCONNECTED, "");
        }

        @Override
        public void VoipEventMessageReceived(VoipEventData data) {

        }

        // Reports the confirm error with a fixed message text so the receiver can tell it apart.
        @Override
        public void VoipEventSessionDisconnected_ConfirmError() {
            LogHelper.d(TAG, "VoipEventSessionDisconnected_ConfirmError");
            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_SESSION_DISCONNECTED_CONFIRM_ERROR, "SIP_STATE_CONFIRM_ERROR");
        }

        // Hold and unhold events for the primary and secondary calls are relayed as empty
        // broadcasts.
        @Override
        public void RemoteHoldEvent() {
            LogHelper.d(TAG, "RemoteHoldEvent");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_REMOTEHOLDEVENT, "");
        }

        @Override
        public void RemoteUnHoldEvent() {

            LogHelper.d(TAG, "RemoteUnHoldEvent");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_REMOTEUNHOLDEVENT, "");
        }

        @Override
        public void RemoteSecnodHoldEvent() {
            LogHelper.d(TAG, "RemoteSecnodHoldEvent");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_REMOTESECONDHOLDEVENT, "");
        }

        @Override
        public void RemoteSecondUnHoldEvent() {
            LogHelper.d(TAG, "RemoteSecondUnHoldEvent");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_REMOTESECONDUNHOLDEVENT, "");
        }


        // The new asserted identity text is passed on as the broadcast message.
        @Override
        public void ChangeAssertedIdEvent(String message) {
            LogHelper.d(TAG, "ChangeAssertedIdEvent");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_CHANGEASSERTEDIDEVENT, message);
        }


        // Framework state text is relayed unchanged to in-process receivers.
        @Override
        public void VoipEventStateInfo(String message) {

            LogHelper.d(TAG, "VoipEventStateInfo");

            sendResultBroadCastMessage(ACTION_SIP_VOIPEVENT_STATEINFO, message);
        }

        // Tears down in this order: cancel the timer, stop SIP, clear the call notification
        // without its missed check, show a missed call only when the event names a caller, drop
        // foreground, and toast the error text on the main thread.
        @Override
        public void SipEventErrorThrow(final String msg, SipEventData callinfo) {
            LogHelper.d(TAG, "SipEventErrorThrow msg " + msg);

            cancelCheckIncommingTimer();
            CallUtil.pridaNiaSipStop(VOIPService.this, "SipEventErrorThrow");

            clearNotificationCallScreenActivityByNotification(false, "SipEventErrorThrow");

            if (callinfo != null && callinfo.mCallerId != null) {
                CallUtil.showMissedCallNotificationStart(VOIPService.this, callinfo.mCallerId, null, VOIPService.mDisplayId, VOIPService.mUUID, false, "SipEventErrorThrow");
            }

            stopForegroundService("SipEventErrorThrow");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VOIPService.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }



    };

    /**
     * Safe to call repeatedly: it does nothing once the field is null.
     */
    private void cancelCheckIncommingTimer() {
        if (mCheckCallIncommingTimer != null) {
            LogHelper.d(TAG, "cancelCheckIncommingTimer");
            mCheckCallIncommingTimer.cancel();
            mCheckCallIncommingTimer = null;
        }
    }

    /**
     * With popup type 0, the bridge screen is opened directly, except on API 29 and above without
     * the draw-over-apps permission, where a notification is used instead. Any other popup type
     * always looks up the caller and posts a notification; a found contact shows as
     * "name(number)", e.g. "Desk(1000)".
     */
    private void showBridgeCallReceiveActivity(String phoneNumber) {
        LogHelper.d(TAG, "showBridgeCallReceiveActivity " + phoneNumber);

        int popupType = SharedPreferenceManager.getReceiveCallPopupPreference(VOIPService.this);
        LogHelper.d(TAG, "showBridgeCallReceiveActivity popupType = " + popupType);

        if (popupType == 0) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (Settings.canDrawOverlays(this)) {
                    startBridgeCallReceiveActivity(phoneNumber);

                } else {
                    //Need permission
                    findCallUserbyPhoneNumberFromServer(phoneNumber, new CallScreenActivity3.FindCallUserInterface() {
                        @Override
                        public void notifyFindCallUser(ContactsInfo contactInfo) {
                            String displayId = null;
                            if(contactInfo != null) {
                                displayId = contactInfo.username + "(" + phoneNumber+")";
                            }

                            LogHelper.d(TAG, "showBridgeCallReceiveActivity notifyFindCallUser end "+displayId);
                            startBridgeCallScreenActivityByNotification(phoneNumber, displayId);
                        }
                    });
                }
            } else {
                startBridgeCallReceiveActivity(phoneNumber);
            }

        } else { // 1
            findCallUserbyPhoneNumberFromServer(phoneNumber, new CallScreenActivity3.FindCallUserInterface() {
                @Override
                public void notifyFindCallUser(ContactsInfo contactInfo) {
                    String displayId = null;
                    if(contactInfo != null) {
                        displayId = contactInfo.username + "(" + phoneNumber+")";
                    }

                    LogHelper.d(TAG, "showBridgeCallReceiveActivity notifyFindCallUser end "+displayId);
                    startBridgeCallScreenActivityByNotification(phoneNumber, displayId);
                }
            });
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from a service context, not from an
     * activity.
     */
    private void startBridgeCallReceiveActivity(String phoneNumber) {
        Intent callIntent = new Intent(VOIPService.this, BridgeCallScreenActivity.class);
        callIntent.putExtra("oppNumber", phoneNumber);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    /**
     * Posts the bridge incoming-call notification with a full-screen intent, an accept action
     * through CheckJumpActivity and a reject broadcast to AutoStart, then marks the call
     * notification as live. Request codes 0, 1 and 2 keep the three PendingIntents separate, and
     * FLAG_UPDATE_CURRENT refreshes their extras for a new caller.
     */
    private void startBridgeCallScreenActivityByNotification(String oppNumber, String displayId) {
        LogHelper.e(TAG, "startBridgeCallScreenActivityByNotification");

        Intent intent = new Intent(VOIPService.this, BridgeCallScreenActivity.class);
        intent.putExtra("oppNumber", oppNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromNoti", true);

        PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(VOIPService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        Intent acceptIntent = new Intent(VOIPService.this, CheckJumpActivity.class);
        acceptIntent.setAction("kr.ne.pridania.noti.BRIDGE_CALL_ACCEPT");
        acceptIntent.putExtra("oppNumber", oppNumber);

        String packageName = VOIPService.this.getPackageName();
        acceptIntent.putExtra("packageName", packageName);
        acceptIntent.putExtra("fromNoti", true);
        acceptIntent.putExtra("notification_call_accept", true);
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentAccept = PendingIntent.getActivity(VOIPService.this, 1, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(VOIPService.this, AutoStart.class);
        rejectIntent.setAction("kr.ne.pridania.noti.BRIDGE_CALL_REJECT");
        rejectIntent.putExtra("packageName", packageName);
        rejectIntent.putExtra("oppNumber", oppNumber);
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(VOIPService.this, 2, rejectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Without a looked-up name, the formatted number is shown instead.
        if (displayId == null) {
            displayId = CommUtil.changePhoneNumberFormat(oppNumber);
        }

        String callChannelId = SharedPreferenceManager.getCallChannelId(VOIPService.this);
        NotificationCompat.Builder builder = new NotificationHelper(VOIPService.this)
                .createNotificationCompatBuilder(callChannelId,
                        NotificationHelper.CHANNEL_TYPE.CALL_NOTI_CHANNEL)
                .setSmallIcon(R.drawable.ic_phone_white_24)
                .setContentTitle(getString(R.string.call_bridge_receive))
                .setContentText(displayId)
                .setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        builder.addAction(R.drawable.selector_call_button, getString(R.string.call_accept), pendingIntentAccept);
        builder.addAction(R.drawable.selector_hangup_button, getString(R.string.call_reject), pendingIntentReject);
        builder.setFullScreenIntent(pendingIntentFullScreen, true);
        // The notification is removed after 120000 ms, which is two minutes.
        builder.setTimeoutAfter(120000);//1s = 1000ms, to seconds 120s

        // Sound and vibration are set on the builder only below API 26; from API 26 the
        // notification channel decides them.
        if (Build.VERSION.SDK_INT < 26) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (SharedPreferenceManager.getNotifySoundCallPreference(VOIPService.this))
                    builder.setSound(SharedPreferenceManager.getRingToneUriPreference(VOIPService.this), AudioManager.STREAM_RING);
                if (SharedPreferenceManager.getNotifyVibratorCallPreference(VOIPService.this))
                    builder.setVibrate(NotificationHelper.CALL_NOTI_VIBRATE);
            }
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.notify(NOTIFICATION_CALL_ID, builder.build());

        VOIPService.mIsNotificationReceiveCallAlive = true;
        VOIPService.mNotificationReceiveCallNumber = oppNumber;
    }

    /**
     * After the caller lookup, the call notification is posted only if the primary SIP call still
     * exists; if the caller hung up during the lookup, a missed call is shown instead.
     */
    private void findCallUserbyPhoneNumberFromServer(final String oppNumber, final String displayId, final PridaniaRTC.RTCType rtcType) {
        LogHelper.d(TAG, "findCallUserbyPhoneNumberFromServer oppNumber : " + oppNumber+", displayId = "+displayId);

        RequestUtils.findCallUserFromServer(VOIPService.this, oppNumber, displayId).done(new DoneCallback<String>() {
            @Override
            public void onDone(String userInfo) {
                LogHelper.d(TAG, "findCallUserFromServer userInfo : " + userInfo);

                if (VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall()) {
                    startCallScreenActivityByNotification("receive_call", oppNumber, userInfo, rtcType, displayId);
                } else {
                    LogHelper.e(TAG, "Primary call disconnected...");

                    CallUtil.showMissedCallNotificationStart(VOIPService.this, oppNumber, null, displayId, VOIPService.mUUID, false, "findCallUserbyPhoneNumberFromServer");
                }
            }
        });
    }

    /**
     * Shows the receive screen only while the primary call is alive. Popup type 0 opens the
     * activity directly, unless API 29 and above lacks overlay permission; otherwise a
     * lookup-then-notification path is used. A dead primary call stops SIP and shows a missed
     * call.
     */
    private void handleActionIncommingCall(VoipEventData callinfo, PridaniaRTC.RTCType rtcType) {

        String mOppNumber = callinfo.mVoipCallerID;
        // Stored in the shared field so later missed-call notifications for this call show the
        // same display text.
        mDisplayId = callinfo.mDisplayID;

        LogHelper.d(TAG, "handleActionIncommingCall mOppNumber = " + mOppNumber + " ,  rtcType = " + rtcType + ", displayId = " + mDisplayId);

        if (VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall()) {

            int popupType = SharedPreferenceManager.getReceiveCallPopupPreference(VOIPService.this);
            LogHelper.e(TAG, "Start Receive Call Screen... popupType : " + popupType);

            if (popupType == 0) {
                if (Build.VERSION.SDK_INT >= 29) {
                    if (Settings.canDrawOverlays(this)) {
                        startCallScreenActivity(this, "receive_call", mOppNumber, rtcType, mDisplayId);
                    } else {
                        findCallUserbyPhoneNumberFromServer(mOppNumber, mDisplayId, rtcType);
                    }
                } else {
                    startCallScreenActivity(this, "receive_call", mOppNumber, rtcType, mDisplayId);
                }
            } else {
                findCallUserbyPhoneNumberFromServer(mOppNumber, mDisplayId, rtcType);
            }

        } else {
            LogHelper.e(TAG, "Can not start Call Screen.. isAlivePrimaryCall is false");

            CallUtil.pridaNiaSipStop(VOIPService.this, "handleActionIncommingCall");

            // 통화 종료했는데요. missed call 팝업이 나와야 함!!
            CallUtil.showMissedCallNotificationStart(VOIPService.this, mOppNumber, null, mDisplayId, VOIPService.mUUID, false, "handleActionIncommingCall");
        }
    }

    /**
     * Static so code outside the service can open the call screen. The displayId extra is added
     * only when non-empty, so the activity must handle its absence.
     */
    public static void startCallScreenActivity(Context context, String callAction, String oppNumber, PridaniaRTC.RTCType rtcType, String displayId) {
        LogHelper.e(TAG, "startCallScreenActivity call_action : " + callAction + ", oppNumber : " + oppNumber + ", rtcType : " + rtcType);
        Intent intent = new Intent(context, CallScreenActivity3.class);
        intent.putExtra("call_action", callAction);
        intent.putExtra("oppNumber", oppNumber);
        intent.putExtra("rtcType", rtcType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (displayId != null && !displayId.isEmpty()) {
            intent.putExtra("displayId", displayId);
        }

        context.startActivity(intent);
    }

    /**
     * Builds the incoming audio or video notification. On API 31 and above it uses CallStyle with
     * a Person, where reject also serves as the delete intent; below that it uses a compat builder
     * with accept and reject actions, marked ongoing. Either way the call notification flag and
     * number are set afterwards.
     */
    private void startCallScreenActivityByNotification(String callAction, String oppNumber, String displayName, PridaniaRTC.RTCType rtcType, String displayId) {
        LogHelper.e(TAG, "startCallScreenActivityByNotification call_action : " + callAction + ", oppNumber : " + oppNumber + ", rtcType : " + rtcType + ", displayId : " + displayId);

        Intent intent = new Intent(VOIPService.this, CallScreenActivity3.class);
        intent.putExtra("call_action", callAction);
        intent.putExtra("oppNumber", oppNumber);
        intent.putExtra("rtcType", rtcType);

        if (displayId != null && !displayId.isEmpty())
            intent.putExtra("displayId", displayId);

        intent.putExtra("fromNoti", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(VOIPService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        Intent acceptIntent = new Intent(VOIPService.this, CallScreenActivity3.class);
        acceptIntent.putExtra("call_action", callAction);
        acceptIntent.putExtra("oppNumber", oppNumber);
        acceptIntent.putExtra("rtcType", rtcType);
        acceptIntent.putExtra("notification_call_accept", true);

        if (displayId != null && !displayId.isEmpty())
            acceptIntent.putExtra("displayId", displayId);

        acceptIntent.putExtra("fromNoti", true);
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentAccept = PendingIntent.getActivity(VOIPService.this, 1, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(VOIPService.this, AutoStart.class);
        rejectIntent.setAction("kr.ne.pridania.noti.CALL_REJECT");
        String packageName = VOIPService.this.getPackageName();
        rejectIntent.putExtra("packageName", packageName);
        rejectIntent.putExtra("oppNumber", oppNumber);
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(VOIPService.this, 2, rejectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String callActionString = getString(R.string.call_receive_audio_type);

        if (rtcType == PridaniaRTC.RTCType.VIDEO) {
            callActionString = getString(R.string.call_receive_video_type);
        }

        // A looked-up display name wins; otherwise the formatted number is shown.
        String callerName;

        if (displayName != null) {
            callerName = displayName;
        } else {
            callerName = CommUtil.changePhoneNumberFormat(oppNumber);
        }

        String callChannelId = SharedPreferenceManager.getCallChannelId(VOIPService.this);

        if (Build.VERSION.SDK_INT >= 31) {
            NotificationHelper notificationHelper = new NotificationHelper(VOIPService.this);
            Person caller = new Person.Builder()
                    .setName(callerName)
                    .setImportant(true)
                    .build();

            Notification.Builder builder = new Notification.Builder(VOIPService.this, callChannelId)
                    .setSmallIcon(R.drawable.ic_phone_white_24)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(pendingIntentFullScreen, true)
                    .setDeleteIntent(pendingIntentReject)
                    .setTimeoutAfter(120000) //1s = 1000ms, to seconds 120s
                    .setStyle(Notification.CallStyle.forIncomingCall(caller, pendingIntentReject, pendingIntentAccept));

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.notify(NOTIFICATION_CALL_ID, builder.build());

        } else {

            NotificationCompat.Builder builder = new NotificationHelper(VOIPService.this)
                    .createNotificationCompatBuilder(callChannelId,
                            NotificationHelper.CHANNEL_TYPE.CALL_NOTI_CHANNEL)
                    .setSmallIcon(R.drawable.ic_phone_white_24)
                    .setContentTitle(callActionString)
                    .setContentText(callerName)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(Notification.CATEGORY_CALL);
            }

            builder.addAction(R.drawable.selector_call_button, getString(R.string.call_accept), pendingIntentAccept);
            builder.addAction(R.drawable.selector_hangup_button, getString(R.string.call_reject), pendingIntentReject);
            builder.setFullScreenIntent(pendingIntentFullScreen, true);
            builder.setOngoing(true);
            builder.setTimeoutAfter(120000);//1s = 1000ms, to seconds 120s

            if (Build.VERSION.SDK_INT < 26) {
                if (SharedPreferenceManager.getNotifySoundCallPreference(VOIPService.this))
                    builder.setSound(SharedPreferenceManager.getRingToneUriPreference(VOIPService.this), AudioManager.STREAM_RING);
                if (SharedPreferenceManager.getNotifyVibratorCallPreference(VOIPService.this))
                    builder.setVibrate(NotificationHelper.CALL_NOTI_VIBRATE);
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.notify(NOTIFICATION_CALL_ID, builder.build());
        }

        VOIPService.mIsNotificationReceiveCallAlive = true;
        VOIPService.mNotificationReceiveCallNumber = oppNumber;
        LogHelper.d(TAG, "mNotificationReceiveCallNumber = " + VOIPService.mNotificationReceiveCallNumber);
    }

    /**
     * When checkMissedCall is true and the incoming notification is still showing (or its flag is
     * set below API 23), the stored number is reported as a missed call, i.e. the call ended
     * before the notification was acted on. The notification is then cancelled and both static
     * fields are reset.
     */
    private void clearNotificationCallScreenActivityByNotification(boolean checkMissedCall, String from) {
        LogHelper.d(TAG, "clearNotificationCallScreenActivityByNotification " + checkMissedCall + ", from = "+from);
        if (checkMissedCall) {
            boolean checkExistNotification = false;
            if (Build.VERSION.SDK_INT >= 23) {
                checkExistNotification = CommUtil.checkExistNotification(this, VOIPService.NOTIFICATION_CALL_ID);
                if (checkExistNotification) {
                    if (VOIPService.mNotificationReceiveCallNumber != null) {
                        CallUtil.showMissedCallNotificationStart(VOIPService.this, VOIPService.mNotificationReceiveCallNumber, null, VOIPService.mDisplayId, VOIPService.mUUID, false, "clearNotificationCallScreenActivityByNotification : "+from);
                    }
                }
            } else {
                if (mIsNotificationReceiveCallAlive) {
                    if (VOIPService.mNotificationReceiveCallNumber != null) {
                        CallUtil.showMissedCallNotificationStart(VOIPService.this, VOIPService.mNotificationReceiveCallNumber, null, VOIPService.mDisplayId, VOIPService.mUUID, false, "clearNotificationCallScreenActivityByNotification : "+from);
                    }
                }
            }
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.cancel(VOIPService.NOTIFICATION_CALL_ID);

        VOIPService.mIsNotificationReceiveCallAlive = false;
        VOIPService.mNotificationReceiveCallNumber = null;
    }

    /**
     * Routes the clear through the service so it runs with the service's context and its
     * static-state reset.
     */
    public static void requestClearNotificationCallScreenActivityByNotification(Context context, boolean checkMissedCall, String from) {
        LogHelper.d(TAG, "requestClearNotificationCallScreenActivityByNotification from = "+from);
        Intent sipServiceIntent = new Intent(context, VOIPService.class);
        sipServiceIntent.setAction(ACTION_CLEAR_NOTIFICATION_CALL_EVENT);
        sipServiceIntent.putExtra("checkMissedCall", checkMissedCall);
        context.startService(sipServiceIntent);
    }

    /**
     * Routes through the service because stopForeground can only be called by the service itself.
     */
    public static void requestStopForegroundService(Context context) {
        Intent sipServiceIntent = new Intent(context, VOIPService.class);
        sipServiceIntent.setAction(ACTION_STOP_FORGROUND_SERVICE_EVENT);
        context.startService(sipServiceIntent);
    }

    /**
     * Gets a fresh access token, then queries the server for the owner of the number with a 2000
     * ms timeout. On each path shown the callback is called once: with the first array element
     * parsed into a ContactsInfo, or with null on token failure, request error, empty or bad
     * reply.
     */
    public void findCallUserbyPhoneNumberFromServer(final String number, final CallScreenActivity3.FindCallUserInterface callback) {

        LogHelper.d(TAG, "findCallUserbyPhoneNumberFromServer = " + number);

        RequestUtils.getNewAccessToken(VOIPService.this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean result, FirebaseTokenManager mManager) {

                LogHelper.d(TAG, "getNewAccessToken = " + result);

                if (result) {

                    JSONObject params = new JSONObject();
                    try {
                        params.put("num", number);
                        params.put("company", mCompany);
                        // mUser and mCompany come from onCreate, so the lookup uses the user
                        // loaded when the service was created.
                        params.put("userid", mUser.user_id);
                        params.put("member_type", mUser.member_type);
                        params.put("oauth_token", mManager.getACCESS_TOKEN());
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error  " + e.getMessage());

                        if (callback != null) {
                            callback.notifyFindCallUser(null);
                        }
                        return;
                    }
                    // 1400 : REQUEST_FIND_CALL_NUMBER_USER
                    VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_FIND_CALL_NUMBER_USER, params);
                    request.setRequestTimeOut(2000);
                    request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                        @Override
                        public void notifyResult(String response) {

                            LogHelper.d(TAG, "notifyResult REQUEST_FIND_CALL_NUMBER_USER");

                            ContactsInfo receiveInfo = null;
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                if (jsonArray.length() > 0) {
                                    ContactsInfo parsedInfo = new ContactsInfo();
                                    JSONObject item = jsonArray.getJSONObject(0);

                                    if (item.has("userid")) {
                                        parsedInfo.userid = item.getString("userid");
                                    }
                                    if (item.has("username")) {
                                        parsedInfo.username = item.getString("username");
                                    }
                                    if (item.has("company")) {
                                        parsedInfo.company = item.getString("company");
                                    }
                                    if (item.has("grade")) {
                                        parsedInfo.grade = item.getString("grade");
                                    }
                                    if (item.has("avatar_url")) {
                                        parsedInfo.avatar_url = item.getString("avatar_url");
                                    }
                                    receiveInfo = parsedInfo;

                                }
                            } catch (Exception e) {
                                LogHelper.e(TAG, "Error REQUEST_FIND_CALL_NUMBER_USER " + e.getMessage());
                            }
                            if (callback != null) {
                                callback.notifyFindCallUser(receiveInfo);
                            }
                        }

                        @Override
                        public void notifyErrorResult() {
                            if (callback != null) {
                                callback.notifyFindCallUser(null);
                            }
                        }
                    });
                } else {
                    LogHelper.d(TAG, "notifyNewToken failed, just go next step");
                    if (callback != null) {
                        callback.notifyFindCallUser(null);
                    }
                }
            }
        }, "VOIPService findCallUserbyPhoneNumberFromServer");
    }

    /**
     * Sends the event within this process only; the text goes in the "PARAM1" extra.
     */
    private void sendResultBroadCastMessage(final String action, final String message) {
        Intent intent = new Intent(action);
        intent.putExtra("PARAM1", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts the direct video incoming notification under an id derived from the room key by
     * ChatUtils.getSumOfString, not NOTIFICATION_CALL_ID, so the audio busy checks in this class
     * do not look for it. Accept and full screen open VideoCallActivity; reject is a broadcast to
     * AutoStart carrying the room and invite flag.
     */
    public static void startDirectVideoCallActivityByNotification(Context context, String faceNumber, final String roomKey, final String isInviteCall, String displayId) {
        int numId = ChatUtils.getSumOfString(roomKey);

        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.putExtra("call_action", "receive_call");
        intent.putExtra("oppNumber", faceNumber);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("displayName", displayId);
        intent.putExtra("notification_call_fullscreen", true);
        intent.putExtra("isInviteCall", isInviteCall);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent acceptIntent = new Intent(context, VideoCallActivity.class);
        acceptIntent.putExtra("call_action", "receive_call");
        acceptIntent.putExtra("oppNumber", faceNumber);
        acceptIntent.putExtra("roomKey", roomKey);
        acceptIntent.putExtra("displayName", displayId);
        acceptIntent.putExtra("notification_call_accept", true);
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentAccept = PendingIntent.getActivity(context, 1, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);



        Intent rejectIntent = new Intent(context, AutoStart.class);
        rejectIntent.setAction("kr.ne.pridania.noti.WEBRTC_VIDEO_CALL_REJECT");
        String packageName = context.getPackageName();
        rejectIntent.putExtra("packageName", packageName);
        rejectIntent.putExtra("oppNumber", faceNumber);
        rejectIntent.putExtra("roomKey", roomKey);
        rejectIntent.putExtra("isInviteCall", isInviteCall);
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(context, 2, rejectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        // The title joins the app name and the video-call type string with a space.
        String notiTitleString = context.getString(R.string.app_name) + " " + context.getString(R.string.call_receive_video_type);

        String callChannelId = SharedPreferenceManager.getCallChannelId(context);

        NotificationCompat.Builder builder = new NotificationHelper(context)
                .createNotificationCompatBuilder(callChannelId,
                        NotificationHelper.CHANNEL_TYPE.CALL_NOTI_CHANNEL)
                .setSmallIcon(R.drawable.ic_phone_white_24)
                .setContentTitle(notiTitleString)
                .setContentText(displayId)
                .setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        builder.setFullScreenIntent(pendingIntentFullScreen, true);
        builder.addAction(R.drawable.selector_call_button, context.getString(R.string.call_accept), pendingIntentAccept);
        builder.addAction(R.drawable.selector_hangup_button, context.getString(R.string.call_reject), pendingIntentReject);
        // Like the audio notifications, this one is removed after two minutes; sound and vibration
        // are set only below API 26.
        builder.setTimeoutAfter(120000);//1s = 1000ms, to seconds 120s

        if (Build.VERSION.SDK_INT < 26) {
            if (SharedPreferenceManager.getNotifySoundCallPreference(context))
                builder.setSound(SharedPreferenceManager.getRingToneUriPreference(context), AudioManager.STREAM_RING);
            if (SharedPreferenceManager.getNotifyVibratorCallPreference(context))
                builder.setVibrate(NotificationHelper.CALL_NOTI_VIBRATE);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManagerCompat.notify(numId, builder.build());
    }
}

/*
 * Keeps Firebase Realtime Database value listeners on the signed-in user's push nodes and passes
 * flagged events to other services. After handling, each node is written back to an empty state so
 * it reads as handled. onCreate reads the user id and company, attaches the device-id, call,
 * message, notice, SMS and CRM listeners, and enters the foreground; onDestroy removes them
 * through the release methods. Startup from outside goes through initFirebasePush, which gets a
 * token and hands it to setAuthFirebase; that method authenticates and then starts this service,
 * retrying failed authentication with a static counter shared by all calls.
 */
package kr.ne.pridania.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class FirebasePushService extends Service {
    private static final String TAG = FirebasePushService.class.getSimpleName();
    /**
     * User id read from the local database in onCreate; together with company it forms every
     * per-user path under URI_FIREBASE_USERS.
     */
    private String myID;
    /**
     * Company read from shared preferences in onCreate; it is the path segment before myID in the
     * per-user Firebase URLs.
     */
    private String company;
    /**
     * Action put on the start intent by setAuthFirebase after a successful authentication, and
     * compared in onHandleIntent.
     */
    public static final String ACTION_START_FIREBASE = "FirebasePushService.ACTION_START_FIREBASE";
    /**
     * Static, so it describes the process rather than one instance: set true once startForeground
     * has run and reset to false in onDestroy.
     */
    private static boolean isStartForground = false;
    /**
     * The same id is passed on every startForeground call, so repeated calls update one
     * notification instead of adding new ones.
     */
    private static final int FOREGROUND_NOTI_ID = 1920;

    public FirebasePushService() {
    }

    /**
     * References pair with the listeners in the fields below. A non-null reference means its
     * listener is attached: most set methods use this to return early, and the release methods use
     * it to decide what to remove.
     */
    private Firebase callRef, msgRef, smsRef, noticeRef, crmSmsSendRef;
    private Firebase signupRef, myDeviceIdRef;
    private ValueEventListener callEventListener, msgEventListener, smsEventListener, noticeEventListener, crmSmsSendEventListener;
    private ValueEventListener signupEventListener, myDeviceIdEventListener;

    /**
     * If the user id or company is missing, onCreate calls startForeground() and returns before
     * any listener is attached.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.d(TAG, "<< FirebasePushService onCreate >>");

        // The user id comes from the local user record. A null or empty id ends setup here, so no
        // listener is attached.
        myID = DBManager.getInstance(this).selectUserInfo().user_id;

        if (myID == null || myID.isEmpty()) {
            LogHelper.e(TAG, "FirebasePushService onCreate myID empty..");
            // Android requires a service started through startForegroundService to call
            // startForeground soon after, so it is called on each exit path of onCreate, including
            // both early returns.
            startForeground();
            return;
        }

        // Company comes from shared preferences and is checked like the id, because an empty value
        // would produce a path with an empty segment.
        company = SharedPreferenceManager.getMyCompany(this);

        if (company == null || company.isEmpty()) {
            LogHelper.e(TAG, "FirebasePushService onCreate company empty..");
            startForeground();
            return;
        }

        setMyDeviceIDListener();

        // Some of these calls may leave their reference null: the message listener needs chat or
        // conference support, the SMS listener needs an SMS number, and the CRM listener needs its
        // preference. The release methods accept null references.
        setCallListener();
        setMessageListener();
        setNoticeListener();
        setSmsListener();
        setCRMSendMsgListener();

        // On the normal path, the foreground notification is posted only after every listener call
        // above has returned.
        startForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "<< FirebasePushService onDestroy >>");

        // The flag is static and outlives this instance, so it is cleared here for the next
        // service instance.
        isStartForground = false;

        // Firebase listeners stay attached to their references until they are removed. Without
        // these calls, callbacks would keep running against the destroyed service.
        releaseMyDeviceIDEvent();

        releaseCallEvent();
        releaseChatMsgEvent();
        releaseNoticeEvent();
        releaseSmsEvent();

        releaseCRMSendMsgListener();
    }

    /**
     * Removes the listener only when both reference and listener are set, then nulls both so a
     * later set call can attach again. Calling it twice does nothing the second time. The other
     * release methods below follow the same pattern.
     */
    private void releaseMyDeviceIDEvent() {
        if(myDeviceIdRef != null && myDeviceIdEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseCallEvent");
            myDeviceIdRef.removeEventListener(myDeviceIdEventListener);
            myDeviceIdRef = null;
            myDeviceIdEventListener = null;
        }
    }

    private void releaseCallEvent() {
        if(callRef != null && callEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseCallEvent");
            callRef.removeEventListener(callEventListener);
            callRef = null;
            callEventListener = null;
        }
    }

    private void releaseChatMsgEvent() {
        if(msgRef != null && msgEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseChatMsgEvent");
            msgRef.removeEventListener(msgEventListener);
            msgRef = null;
            msgEventListener = null;
        }
    }

    private void releaseNoticeEvent() {
        if(noticeRef != null && noticeEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseNoticeEvent");
            noticeRef.removeEventListener(noticeEventListener);
            noticeRef = null;
            noticeEventListener = null;
        }
    }

    private void releaseSmsEvent() {
        if(smsRef != null && smsEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseSmsEvent");
            smsRef.removeEventListener(smsEventListener);
            smsRef = null;
            smsEventListener = null;
        }
    }

    private void releaseCRMSendMsgListener() {
        if (crmSmsSendRef != null && crmSmsSendEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseCRMSendMsgListener");
            crmSmsSendRef.removeEventListener(crmSmsSendEventListener);
            crmSmsSendRef = null;
            crmSmsSendEventListener = null;
        }
    }

    private void releaseSignUpEvent() {
        if(signupRef != null && signupEventListener != null) {
            LogHelper.d(TAG, "FirebasePushService releaseSignUpEvent");
            signupRef.removeEventListener(signupEventListener);
            signupRef = null;
            signupEventListener = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are handled inline on the main thread, not on a worker thread.
        onHandleIntent(intent);
        // With START_STICKY, the system can recreate the service after killing it and deliver a
        // null intent, which onHandleIntent checks for.
        return START_STICKY;
    }

    private void onHandleIntent(Intent intent) {
        LogHelper.d(TAG, "onHandleIntent");

        // A null intent arrives when the system restarts this sticky service.
        if (intent != null) {
            final String action = intent.getAction();
            LogHelper.d(TAG, "onHandleIntent  = " + action);

            if (ACTION_START_FIREBASE.equals(action)) {
            }
        }
    }

    private void startForeground() {
        LogHelper.d(TAG, "startForeground");

        NotificationHelper notiHelper = new NotificationHelper(this);
        // Builds an ongoing notification titled with the app name. setOngoing(true) keeps the user
        // from swiping it away while the service runs.
        startForeground(FOREGROUND_NOTI_ID, notiHelper.createNotificationBuilder("service_id_1")
                .setContentTitle(this.getString(R.string.app_name))
                .setTicker(this.getString(R.string.app_name))
                .setContentText(this.getString(R.string.settings_foreground_service_desc))
                .setSmallIcon(R.drawable.app_logo_white)
                .setOngoing(true)
                .build());
        isStartForground = true;
    }

    private void stopForeground() {
        LogHelper.d(TAG, "stopForeground");
        stopForeground(true);
    }

    // resets the push node so the same event is not handled again
    private void setClearNoticeNotify(final String url) {

        LogHelper.d(TAG, "setClearNoticeNotify");

        // updateChildren writes only the keys in the map and leaves any other children of the node
        // unchanged.
        Firebase ref = new Firebase(url);

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("from_id", "");
        dict.put("message", "");
        dict.put("notice_idx", "");
        // notified "N" is the value the notice listener stops on after it clears the node.
        dict.put("notified", "N");
        dict.put("uuid", "");

        // A failed write is only logged, so the node keeps the values of the event that was just
        // handled.
        ref.updateChildren(dict, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    checkFirebaseErrorStatus(firebaseError, "setClearNoticeNotify");
                }
            }
        });
    }

    /**
     * The keys match the fields the message listener reads. Setting notified to "N" means the
     * value event caused by this write is not dispatched, because dispatch needs "Y".
     */
    private void setClearMessageNotify(final String url) {

        LogHelper.d(TAG, "setClearMessageNotify = " + url);
        final Firebase ref = new Firebase(url);

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("avatar_url","");
        dict.put("from_id", "");
        dict.put("from_name", "");
        dict.put("message", "");
        dict.put("msg_key", "");
        dict.put("notified", "N");
        dict.put("roomid", "");
        dict.put("types", "");
        dict.put("uuid", "");

        ref.updateChildren(dict, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError != null) {
                    checkFirebaseErrorStatus(firebaseError, "setClearMessageNotify");
                }
            }
        });
    }

    /**
     * Setting msg_key to "" changes the child the SMS listener watches. That listener fires again,
     * sees an empty msg_key and returns without reading the node.
     */
    private void setClearSMSNotify(final String url) {
        LogHelper.d(TAG, "setClearSMSNotify = " + url);
        final Firebase ref = new Firebase(url);

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("avatar_url", "");
        dict.put("from_id", "");
        dict.put("from_name", "");
        dict.put("message", "");
        dict.put("msg_key", "");
        dict.put("notified", "N");
        dict.put("roomid", "");
        dict.put("uuid", "");

        ref.updateChildren(dict, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError != null) {
                    checkFirebaseErrorStatus(firebaseError, "setClearSMSNotify");
                }
            }
        });
    }

    /**
     * Clearing key2 and setting notified to "N" means the value event caused by this write matches
     * none of the call listener's branches.
     */
    private void setClearNotifyCall(final String url) {

        LogHelper.d(TAG, "setClearNotifyCall");
        final Firebase ref = new Firebase(url);

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("notified", "N");
        dict.put("key1", "");
        dict.put("key2", "");
        dict.put("uuid", "");

        ref.updateChildren(dict, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    checkFirebaseErrorStatus(firebaseError, "setClearNotifyCall");
                }
            }
        });
    }

    /**
     * Unlike the other clear methods, this one has no notified field. It clears type instead, and
     * an empty type matches neither the crm_sms nor the crm_mms branch.
     */
    private void setClearCRMSendMsgNotify(final String url) {

        LogHelper.d(TAG, "setClearCRMSendMsgNotify");
        final Firebase ref = new Firebase(url);

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("dest_address", "");
        dict.put("message", "");
        dict.put("uuid", "");
        dict.put("title", "");
        dict.put("type", "");
        dict.put("attach1", "");

        ref.updateChildren(dict, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    checkFirebaseErrorStatus(firebaseError, "setClearCRMSendMsgNotify");
                }
            }
        });
    }

    /**
     * Only logs. A PERMISSION_DENIED code gets one extra log line, and nothing is retried or
     * restarted here.
     */
    private void checkFirebaseErrorStatus(FirebaseError firebaseError, String strFrom) {

        LogHelper.e(TAG, "checkFirebaseErrorStatus FirebaseError = " + firebaseError.getCode());
        if(firebaseError.getCode() == FirebaseError.PERMISSION_DENIED) {
            LogHelper.e(TAG, "FirebaseError.PERMISSION_DENIED.. so reStart");
        }
    }

    /**
     * Watches the device id stored for this account and stops the service when it differs from
     * this device's id.
     */
    private void setMyDeviceIDListener() {

        if(myDeviceIdRef != null) {
            LogHelper.d(TAG, "setMyDeviceIDListener allready listen");
            return;
        }

        // Path is URI_FIREBASE_USERS + company/myID/udid.
        final String signupURL = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/"+ myID + "/udid";

        myDeviceIdRef = new Firebase(signupURL);

        myDeviceIdEventListener  = myDeviceIdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // An empty device id from CommUtil is replaced by Build.MODEL, so the
                    // comparison always has a non-empty local value.
                    String realDeviceID = CommUtil.getMyDeviceUDID(FirebasePushService.this);

                    if (realDeviceID == null || realDeviceID.isEmpty()) {
                        realDeviceID = android.os.Build.MODEL;
                    }

                    // String concatenation turns a missing value into the text "null". For
                    // example, with no udid child the comparison is "null" against the local id,
                    // which fails and stops the service.
                    String myFirebaseDeviceID = "" + dataSnapshot.getValue();
                    LogHelper.d(TAG, "myFirebaseDeviceId = " + myFirebaseDeviceID);
                    LogHelper.d(TAG, "TelephonyManager deviceId = " + realDeviceID);

                    // the account is registered to another device: stop this service
                    if(myFirebaseDeviceID.equalsIgnoreCase(realDeviceID) == false) {
                        LogHelper.e(TAG, "OPPS.. device id different.. so self stop");
                        // stopSelf leads to onDestroy, which removes this and every other attached
                        // listener.
                        FirebasePushService.this.stopSelf();
                    }
                }
                catch (Exception e) {
                    LogHelper.e(TAG, "Error setMyDeviceIDListener " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                LogHelper.e(TAG, "setMyDeviceIDListener onCancelled");
            }
        });
    }

    /**
     * Listens on push/push_call and turns an incoming-call event into a VOIPService start.
     */
    private void setCallListener() {

        if(callRef != null) {
            LogHelper.d(TAG, "setCalListener allready listen");
            return;
        }

        final String callURL = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/"+ myID + "/push";

        callRef = new Firebase(callURL + "/push_call/");
        callEventListener = callRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Returning here skips the clear at the end, so the node keeps its values while
                // SettingsUtil.nowDisturbStatus is true.
                if (SettingsUtil.nowDisturbStatus(FirebasePushService.this)) {
                    LogHelper.d(TAG, "setCallListener - nowDisturbStatus");
                    return;
                }

                try {
                    final String packageName = FirebasePushService.this.getPackageName();
                    PowerManager powerManager =
                            (PowerManager)FirebasePushService.this.getSystemService(Context.POWER_SERVICE);
                    // isIgnoringBatteryOptimizations needs API 23 (M). Its result is only logged
                    // and does not affect handling.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean ignoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(packageName);
                        LogHelper.e(TAG, "isIgnoringBatteryOptimizations = " + ignoringBatteryOpt);
                    }

                    // key1 holds the caller number and key2 the event text. A missing child reads
                    // as "null", which matches no branch below.
                    String number = "" + dataSnapshot.child("key1").getValue();
                    LogHelper.d(TAG, "setCallListener number = " + number);
                    String msg = "" + dataSnapshot.child("key2").getValue();
                    LogHelper.d(TAG, "setCallListener msg = " + msg);
                    String notified = "" + dataSnapshot.child("notified").getValue();
                    LogHelper.d(TAG, "setCallListener notified = " + notified);
                    String uuid = "" + dataSnapshot.child("uuid").getValue();
                    LogHelper.d(TAG, "setCallListener uuid = " + uuid);

                    // Example: notified "Y", key2 "incoming call" and a logged-in user take a wake
                    // lock and start VOIPService with INIT_AND_RECEIVE. The same values with key2
                    // "cancel a call" only log.
                    if (notified.equalsIgnoreCase("Y") && msg.equalsIgnoreCase("incoming call")) {

                        if(SharedPreferenceManager.getLoginStatus(FirebasePushService.this) == true) {
                            LogHelper.d(TAG, "FirebasePushService receive new call = " + number);

                            // The CPU wake lock is taken before VOIPService is started, so the
                            // device stays awake while the call setup begins.
                            CommUtil.setCPUWakeLock(FirebasePushService.this, "FirebasePushService");
                            VOIPService.startActionInit(FirebasePushService.this, VOIPService.INIT_TYPE.INIT_AND_RECEIVE, number, uuid, "FirebasePushService");
                        }
                    }  else if (notified.equalsIgnoreCase("Y") && msg.equalsIgnoreCase("cancel a call")) {

                        if(SharedPreferenceManager.getLoginStatus(FirebasePushService.this) == true) {
                            LogHelper.d(TAG, "firebase missed call");
                        }
                    } else if(notified.equalsIgnoreCase("Log")) {
                        // notified "Log" is a separate command, and its handler gets the current
                        // time in milliseconds as a string.
                        CommUtil.getLogAction(FirebasePushService.this, String.valueOf(System.currentTimeMillis()));
                    }

                    // Runs after every branch, including no match, but an exception thrown above
                    // skips it.
                    setClearNotifyCall(callURL + "/push_call/");
                }
                catch (Exception e) {
                    LogHelper.e(TAG, "Error setCallListener " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

    /**
     * Attached only when MainMenu2 reports chat or conference support. Events go to
     * MessageNoticeService by the types field.
     */
    private void setMessageListener() {

        if(MainMenu2.isSupportChat(this) == false && MainMenu2.isSupportConference(this) == false) {
            LogHelper.d(TAG, "no support setMessageListener listen");
            return;
        }

        if(msgRef != null) {
            LogHelper.d(TAG, "setMessageListener allready listen");
            return;
        }

        final String msgURL = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/"+ myID + "/push";

        // The listener covers the whole push_message node, so a change to any of its fields
        // triggers a read.
        msgRef = new Firebase(msgURL + "/push_message/");
        msgEventListener = msgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (SettingsUtil.nowDisturbStatus(FirebasePushService.this)) {
                    LogHelper.d(TAG, "setMessageListener - nowDisturbStatus");
                    return;
                }

                try {
                    String avatar_url = "" + dataSnapshot.child("avatar_url").getValue();
                    String from_id = "" + dataSnapshot.child("from_id").getValue();
                    String from_name = "" + dataSnapshot.child("from_name").getValue();
                    String message = "" + dataSnapshot.child("message").getValue();
                    String msg_key = "" + dataSnapshot.child("msg_key").getValue();
                    String notified = "" + dataSnapshot.child("notified").getValue();
                    String roomid = "" + dataSnapshot.child("roomid").getValue();
                    String types = "" + dataSnapshot.child("types").getValue();
                    String uuid = "" + dataSnapshot.child("uuid").getValue();

                    // The node is cleared before notified is checked, so it is reset even for
                    // events that are not dispatched.
                    setClearMessageNotify(msgURL + "/push_message");

                    // Only "Y" (any case) is dispatched. After the clear, the next event carries
                    // "N" and is skipped.
                    if (notified.equalsIgnoreCase("Y")) {
                        LogHelper.d(TAG, "types = " + types);
                        LogHelper.d(TAG, "msg_key = " + msg_key);

                        Bundle bundle = new Bundle();
                        bundle.putString("type", types);
                        bundle.putString("roomid", roomid);
                        bundle.putString("from_id", from_id);
                        bundle.putString("from_name", from_name);
                        bundle.putString("message", message);
                        bundle.putString("msg_key", msg_key);
                        bundle.putString("avatar_url", avatar_url);
                        bundle.putString("uuid", uuid);
                        // func "firebase" is passed along with the event fields in the bundle.
                        bundle.putString("func", "firebase");

                        if (SharedPreferenceManager.getLoginStatus(FirebasePushService.this) == true) {
                            // "message" goes to chatMessageReceive and "conference" to
                            // conferenceMessageReceive. Any other types value is dropped, as is
                            // every event while logged out.
                            if ("message".equalsIgnoreCase(types)) {
                                LogHelper.d(TAG, "MSG_TYPE_CHAT");
                                MessageNoticeService.chatMessageReceive(FirebasePushService.this, bundle);

                            } else if ("conference".equalsIgnoreCase(types)) {
                                LogHelper.d(TAG, "MSG_TYPE_CONFERENCE");
                                MessageNoticeService.conferenceMessageReceive(FirebasePushService.this, bundle);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error setMessageListener " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

    /**
     * Listens on push/push_notice and forwards a notice to MessageNoticeService once from_id,
     * message and notice_idx are all present.
     */
    private void setNoticeListener() {
        if(noticeRef != null) {
            return;
        }

        final String pushURL = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/"+ myID + "/push";

        noticeRef = new Firebase(pushURL + "/push_notice");
        noticeEventListener = noticeRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (SettingsUtil.nowDisturbStatus(FirebasePushService.this)) {
                    LogHelper.d(TAG, "setNoticeListener - nowDisturbStatus");
                    return;
                }

                // Clearing comes before the notified check, so every event that passes the
                // do-not-disturb check resets the node.
                setClearNoticeNotify(pushURL + "/push_notice");

                // Only an explicit notified "N" stops here. A node with no notified child
                // continues to the field checks.
                if(dataSnapshot.hasChild("notified") == true && ("" + dataSnapshot.child("notified").getValue()).equalsIgnoreCase("N")) {
                    return;
                }

                String from_id = "";
                if(dataSnapshot.hasChild("from_id") == true) {
                    from_id = "" + dataSnapshot.child("from_id").getValue();
                }
                // A missing child and an empty value both leave from_id empty, so either one ends
                // handling. message and notice_idx below follow the same rule.
                if(from_id.isEmpty()) {
                    LogHelper.e(TAG, "from_id.isEmpty");
                    return;
                }

                String message = "";
                if(dataSnapshot.hasChild("message") == true) {
                    message = "" + dataSnapshot.child("message").getValue();
                }
                if(message.isEmpty()) {
                    LogHelper.e(TAG, "message.isEmpty");
                    return;
                }

                String notice_idx = "";
                if(dataSnapshot.hasChild("notice_idx") == true) {
                    notice_idx = "" + dataSnapshot.child("notice_idx").getValue();
                }
                if(notice_idx.isEmpty()) {
                    LogHelper.e(TAG, "notice_idx.isEmpty");
                    return;
                }

                // uuid is not required. A missing child is passed on as the text "null".
                String uuid = "" + dataSnapshot.child("uuid").getValue();
                LogHelper.d(TAG, "setNoticeListener uuid = " + uuid);

                Bundle bundle = new Bundle();
                bundle.putString("from_id", from_id);
                bundle.putString("message", message);
                bundle.putString("notice_idx", notice_idx);
                bundle.putString("uuid", uuid);

                // The notice is forwarded only while the login status is true, and it is dropped
                // otherwise.
                if(SharedPreferenceManager.getLoginStatus(FirebasePushService.this) == true) {
                    MessageNoticeService.noticeMessageReceive(FirebasePushService.this, bundle);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Listens to one child, push_sms/msg_key, under the user's SMS number, then reads the whole
     * push_sms node once per change.
     */
    private void setSmsListener() {

        if(smsRef != null) {
            LogHelper.d(TAG, "setSmsListener allready listen");
            return;
        }

        final String strMySmsDN = SharedPreferenceManager.getMySmsDN(this);
        // Without an SMS number the listener is not attached, and smsRef stays null.
        if(strMySmsDN == null || strMySmsDN.isEmpty()) {
            LogHelper.d(TAG, "no SmsDN.. return");
            return;
        }

        // SMS events live under URI_FIREBASE_SMS_USERS keyed by the SMS number, not under company
        // and user id.
        final String pushURL = FirebaseAddressUtil.URI_FIREBASE_SMS_USERS + strMySmsDN + "/push";

        // Only changes to msg_key fire this listener, so edits to other push_sms fields alone
        // trigger nothing.
        smsRef = new Firebase(pushURL + "/push_sms/msg_key");
        smsEventListener = smsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (SettingsUtil.nowDisturbStatus(FirebasePushService.this)) {
                    LogHelper.d(TAG, "setSmsListener - nowDisturbStatus");
                    return;
                }

                // The SMS number is read again on each event because the preference may have been
                // cleared after the listener was attached.
                final String strMySmsDN = SharedPreferenceManager.getMySmsDN(FirebasePushService.this);
                if(strMySmsDN == null || strMySmsDN.isEmpty()) {
                    LogHelper.d(TAG, "no SmsDN.. return (2)");
                    return;
                }

                final String psuhURL = pushURL + "/push_sms";

                try {
                    // After setClearSMSNotify writes msg_key "", this value is empty and the
                    // method returns. A missing msg_key reads as "null" and still triggers the
                    // node read.
                    String msg_key = "" + dataSnapshot.getValue();
                    if(msg_key == null || msg_key.isEmpty()) {
                        return;
                    }
                    LogHelper.d(TAG, "setSmsListener msg_key = " + msg_key);

                    // msg_key changed: read the whole push_sms node once
                    Firebase tempRef = new Firebase(psuhURL);
                    // A single-value read fetches the full push_sms node once, and the callback is
                    // not kept attached afterward.
                    tempRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                // Clearing comes first. That write sets msg_key to "" and refires
                                // the outer listener, which then returns on the empty key.
                                setClearSMSNotify(psuhURL);

                                // As in the notice listener, only an explicit "N" stops here.
                                if(dataSnapshot.hasChild("notified") == true && ("" + dataSnapshot.child("notified").getValue()).equalsIgnoreCase("N")) {
                                    return;
                                }

                                String roomid = "";
                                if(dataSnapshot.hasChild("roomid")) {
                                    roomid = "" + dataSnapshot.child("roomid").getValue();
                                    LogHelper.d(TAG, "roomid = " + roomid);
                                }
                                // roomid, from_id, from_name, message and msg_key must all be
                                // non-empty, and the first empty one ends handling.
                                if(roomid.isEmpty()) {
                                    return;
                                }

                                String from_id = "";
                                if(dataSnapshot.hasChild("from_id")) {
                                    from_id = "" + dataSnapshot.child("from_id").getValue();
                                    LogHelper.d(TAG, "from_id = " + from_id);
                                }
                                if(from_id.isEmpty()) {
                                    return;
                                }

                                String from_name = "";
                                if(dataSnapshot.hasChild("from_name")) {
                                    from_name = "" + dataSnapshot.child("from_name").getValue();
                                    LogHelper.d(TAG, "from_name = " + from_name);
                                }
                                if(from_name.isEmpty()) {
                                    return;
                                }

                                String message = "";
                                if(dataSnapshot.hasChild("message")) {
                                    message = "" + dataSnapshot.child("message").getValue();
                                    LogHelper.d(TAG, "message = " + message);
                                }
                                if(message.isEmpty()) {
                                    return;
                                }

                                String msg_key = "";
                                if(dataSnapshot.hasChild("msg_key")) {
                                    msg_key = "" + dataSnapshot.child("msg_key").getValue();
                                    LogHelper.d(TAG, "msg_key = " + msg_key);
                                }
                                if(msg_key.isEmpty()) {
                                    return;
                                }

                                // uuid is not checked and becomes "null" when the child is
                                // missing.
                                String uuid = "" + dataSnapshot.child("uuid").getValue();

                                LogHelper.d(TAG, "setSmsListener uuid = " + uuid);

                                Bundle bundle = new Bundle();
                                // type is fixed to "sms" because this node only carries SMS
                                // events.
                                bundle.putString("type", "sms");
                                bundle.putString("roomid", roomid);
                                bundle.putString("from_id", from_id);
                                bundle.putString("from_name", from_name);
                                bundle.putString("message", message);
                                bundle.putString("msg_key", msg_key);
                                bundle.putString("uuid", uuid);
                                bundle.putString("func", "firebase");

                                // The bundle is dispatched only while the login status is true.
                                if(SharedPreferenceManager.getLoginStatus(FirebasePushService.this) == true) {
                                    MessageNoticeService.smsMessageReceive(FirebasePushService.this, bundle);
                                }

                            }
                            catch (Exception e) {
                                LogHelper.e(TAG, "Error setSmsListener " + e.getMessage());
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }
                    });
                }
                catch (Exception e) {
                    LogHelper.e(TAG, "Error setSmsListener " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Listens on push/push_crm_send_msg for send requests, and attaches only when the CRM send
     * preference is on.
     */
    private void setCRMSendMsgListener() {
        if (SharedPreferenceManager.getCRMSendMessagePreference(this) == false) return;

        LogHelper.d(TAG, "start setCRMSendMsgListener");

        final String pushURL = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/"+ myID + "/push";

        crmSmsSendRef = new Firebase(pushURL + "/push_crm_send_msg");
        crmSmsSendEventListener = crmSmsSendRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each field defaults to "" when its child is missing, so the empty checks below
                // treat missing and empty alike.
                String type = "";
                if (dataSnapshot.hasChild("type") == true) {
                    type = "" + dataSnapshot.child("type").getValue();
                }

                String dest_address = "";
                if (dataSnapshot.hasChild("dest_address") == true) {
                    dest_address = "" + dataSnapshot.child("dest_address").getValue();
                }

                String message = "";
                if (dataSnapshot.hasChild("message") == true) {
                    message = "" + dataSnapshot.child("message").getValue();
                }

                String uuid = "";
                if (dataSnapshot.hasChild("uuid") == true) {
                    uuid = "" + dataSnapshot.child("uuid").getValue();
                }

                String title = "";
                if (dataSnapshot.hasChild("title") == true) {
                    title = "" + dataSnapshot.child("title").getValue();
                }

                String attach1 = "";
                if (dataSnapshot.hasChild("attach1") == true) {
                    attach1 = "" + dataSnapshot.child("attach1").getValue();
                }

                // The node is cleared before the preference is checked again, so it is reset even
                // when sending is now off.
                setClearCRMSendMsgNotify(pushURL + "/push_crm_send_msg");

                // The preference is checked again on every event because it can be turned off
                // after the listener was attached.
                if (SharedPreferenceManager.getCRMSendMessagePreference(FirebasePushService.this) == false) {
                    LogHelper.d(TAG, "setCRMSendMsgListener crm_sms_on false");
                    return;
                }

                // crm_sms needs dest_address, message and uuid. Any other type, including the ""
                // written by the clear, is ignored.
                if (type.equals("crm_sms")) {
                    if (dest_address.isEmpty() || message.isEmpty() || uuid.isEmpty()) return;
                    requestCRMSendSms(dest_address, message, uuid);

                } else if (type.equals("crm_mms")) {
                    // crm_mms needs attach1 instead of message, while title and message may be
                    // empty.
                    if (dest_address.isEmpty() || attach1.isEmpty() || uuid.isEmpty()) return;
                    requestCRMSendMms(dest_address, title, message, uuid, attach1);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private void requestCRMSendSms(String dest_address, String message, String uuid) {
        LogHelper.d(TAG, "FirebasePushService requestCRMSendSms");
    }

    private void requestCRMSendMms(String dest_address, String title, String message, String uuid, String attach1) {
        LogHelper.d(TAG, "FirebasePushService requestCRMSendMms");
    }

    public static void startFirebasePushService(Context ctx, String strFrom, boolean nowAppFinish) {
        LogHelper.d(TAG, "startFirebasePushService from " + strFrom);
    }

    /**
     * Gets a new access token and passes its FBTOKEN to setAuthFirebase. setAuthFirebase calls
     * back into this method to retry after an authentication error.
     */
    private static void initFirebasePush(final Context ctx) {
        LogHelper.d(TAG, "initFirebasePush");

        RequestUtils.getNewAccessToken(ctx, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean isOK, FirebaseTokenManager mTM) {

                // A token failure is only logged. It does not change reTryAuthCnt and does not
                // retry.
                if(isOK == false) {
                    LogHelper.e(TAG, "initFirebasePush get FBTOKEN failed");
                    return;
                }

                setAuthFirebase(ctx, mTM.getFBTOKEN());
            }

        }, FirebasePushService.TAG);
    }

    /**
     * Counts authentication errors in a row across all calls in the process. Only a successful
     * authentication resets it.
     */
    private static int reTryAuthCnt = 0;
    /**
     * Authenticates the Firebase root with the custom token. On success it starts this service
     * with ACTION_START_FIREBASE, and on failure it starts over from token fetching.
     */
    private static void setAuthFirebase(final Context ctx, String fbToken) {
        LogHelper.d(TAG, "setAuthFirebase");

        Firebase rootUrl = new Firebase(FirebaseAddressUtil.URI_DEFAULT_FIREBASE_ROOT);

        rootUrl.authWithCustomToken(fbToken, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {

                LogHelper.e(TAG, "Firebase AuthResultHandler success");
                // Resetting the counter on success gives the next run of failures its full set of
                // retries.
                reTryAuthCnt = 0;

                Intent intent = new Intent(ctx, FirebasePushService.class);
                intent.setAction(ACTION_START_FIREBASE);

                // From API 26 (O), starting a service from the background requires
                // startForegroundService, which is why onCreate calls startForeground on every
                // path.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                LogHelper.e(TAG, "Firebase AuthResultHandler fail.. so re-try auth");
                reTryAuthCnt++;
                // Trace: errors one to three raise the count to 1, 2 and 3 and retry, and the
                // fourth makes it 4, which is above 3, so it stops. That gives the first attempt
                // plus three retries.
                if(reTryAuthCnt > 3) {
                    LogHelper.e(TAG, " >>>>>> critical status.. reTryAuthCnt = " + reTryAuthCnt);
                    return;
                }
                // Each retry fetches a fresh token rather than reusing fbToken.
                FirebasePushService.initFirebasePush(ctx);
            }
        });
    }

    public static void stopFirebasePushService(Context ctx) {
    }
}

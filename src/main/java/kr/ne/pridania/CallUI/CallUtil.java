/*
 * Static helpers around the call flow. Most methods pass SIP actions (start, dial, answer, reject,
 * hold, mute, transfer and their second-call variants) to the shared VoipInterfaceApi instance and
 * return its int result unchanged. The two dial methods read the logged-in user from DBManager and
 * the caller number that saveChangedCIDNumPref stored for that user in the "xml.CID" preferences,
 * and they add a P-Asserted-Identity header when such a number exists. Missed voice calls enter
 * through showMissedCallNotificationStart, which skips repeated UUIDs and resolves a display name
 * before showMissedCallNotification posts the notice, bumps the missed count and sends the
 * follow-up requests. The enums and constants name call states, end causes and intent keys.
 */
package kr.ne.pridania.CallUI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.aar.VoipInterfaceApi;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;

public class CallUtil {
    private static final String TAG = CallUtil.class.getSimpleName();

    public static final String BROADCAST_CALL_ENDED = "CallUtil.callEndedBroadCast";

    /**
     * Intent extra keys and the two values of the CALL_ACTION extra; nothing inside this class
     * reads or writes them.
     */
    public static final String CALL_ACTION_SEND_CALL = "send_call";
    public static final String CALL_ACTION_RECEIVE_CALL = "receive_call";
    public static final String CALL_OPPER_NUMBER = "oppNumber";
    public static final String CALL_ACTION = "call_action";

    /**
     * Two sets of width, height, x and y values: 100, 100 at 0, 0 for the connecting state and 25,
     * 25 at 72, 72 for the connected state; this class only defines them.
     */
    public static final int LOCAL_WIDTH_CONNECTING = (int) (100);
    public static final int LOCAL_HEIGHT_CONNECTING = (int) (100);
    public static final int LOCAL_X_CONNECTING = (int) (0);
    public static final int LOCAL_Y_CONNECTING = (int) (0);
    public static final int LOCAL_WIDTH_CONNECTED = (int) (25);
    public static final int LOCAL_HEIGHT_CONNECTED = (int) (25);
    public static final int LOCAL_X_CONNECTED = (int) (72);
    public static final int LOCAL_Y_CONNECTED = (int) (72);

    private static final long vibrator_time = 400;

    /**
     * Action of the explicit broadcast built by requestSendPRMessage.
     */
    private static final String PR_SEND_ACTION = "kr.ne.pridania.prmessage.SEND_PR_MESSAGE";

    /**
     * States of the first call, kept apart from SecondCallStatus so both sessions can be tracked
     * at the same time.
     */
    public enum CallStatus {
        CALL_STATUS_NONE,
        CALL_TYPE_OUTGOING,
        CALL_TYPE_INCOMMING,
        CALL_TYPE_CONNECTING,
        CALL_TYPE_DISCONNECTING,
        CALL_TYPE_REJECT
    }

    /**
     * Causes for ending the first call that start on this device, such as buttons, timers, Wi-Fi
     * loss or a native call; RemoteCallEndAction holds the causes that come from the other side.
     */
    public enum UserCallEndAction {
        CALL_END_ACTION_NONE,
        CALL_END_ACTION_GO_HOME_BUTTON,
        CALL_END_ACTION_HANGUP_BUTTON_2MIN_TIMER,
        CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT,
        CALL_END_ACTION_HANGUP_BUTTON_USER_SELECT_BT,
        CALL_END_ACTION_REJECT_BUTTON_2MIN_TIMER,
        CALL_END_ACTION_REJECT_BUTTON,
        CALL_END_ACTION_HANGUP_FIRST_CALL_BUT_SECONDCALL_CONNECTING,
        CALL_END_ACTION_FORCE_DESTORY,
        CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED,
        CALL_END_ACTION_NATIVE_CALL_CONNECTED,
        // 아래 항목으로 callend status 가 구분이 안될 경우
        CALL_END_ACTION_CONFIRM_ERROR,
    }

    public enum RemoteCallEndAction {
        CALL_END_ACTION_NONE,
        CALL_END_ACTION_REMOTE_FIRST_OUTGOINIG_CALL,
        CALL_END_ACTION_REMOTE_INCOMMING_CALL,
        CALL_END_ACTION_REMOTE_CONNECTING_CALL,
        CALL_END_ACTION_CAUSE_REJECT_BUTTON_CALL,  // user 가 Reject Button 에 의해 취소하는 케이스
        CALL_END_ACTION_REMOTE_SECONDARYSESSIONIDISCONNECTED,
        CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_CONNECTING,
        CALL_END_ACTION_REMOTE_FIRST_CONNECTING_CALL_BUT_SECONDCALL_OUTGOING,
    }

    /**
     * Local end causes for the second call, split into the outgoing and connecting stages,
     * alongside RemoteSecondCallEndAction for the remote side.
     */
    public enum UserSecondCallEndAction {
        CALL_END_ACTION_NONE,
        CALL_END_ACTION_GO_HOME_BUTTON,
        CALL_END_ACTION_OUTGOING_HANGUP_BUTTON,
        CALL_END_ACTION_CONNECTING_HANGUP_BUTTON,
        CALL_END_ACTION_FORCE_DESTORY,
        CALL_END_ACTION_HANGUP_WIFI_DISCONNECTED,
        CALL_END_ACTION_NATIVE_CALL_CONNECTED,
    }

    public enum RemoteSecondCallEndAction {
        CALL_END_ACTION_NONE,
        CALL_END_ACTION_OUTGOING_BUT_REMOTE_DENY,
        CALL_END_ACTION_CONNECTING_BUT_REMOTE_HANGUP,
    }

    /**
     * States of the second session, covering both the secondary-session stages and the consult
     * call.
     */
    public enum SecondCallStatus {
        CALL_STATUS_NONE,
        CALL_TYPE_SS_SENDING,
        CALL_TYPE_SS_SESSIONINPROGRESS,
        CALL_TYPE_SS_SESSIONDISCONNECTED,
        CALL_TYPE_CONSULT_CALL_OUTGOING,
        CALL_TYPE_CONSULT_CALL_CONNECTING,
    }

    /**
     * One-letter history codes; the trailing comments give the call kind each one marks.
     */
    public enum CallStatusHistory {
        HISTORY_CALL_N,  // send call history
        HISTORY_CALL_O,  // send call History
        HISTORY_CALL_I,  // missed call history
        HISTORY_CALL_A,  // recv call history
        HISTORY_CALL_R, // reject call History
    }

    /**
     * Static flag shared by the whole process; this class only ever sets it to true and never
     * resets it.
     */
    public static boolean callEnd_after_finish_app = false;

    public static void setCallEnd_after_finish_app() {
        callEnd_after_finish_app = true;
    }

    /**
     * Returns the library's start result as is, so callers read success or failure from that int.
     */
    public static int pridaNiaSipStart(String displayNumber, String sip_id, String sip_server, int sip_port, boolean isVideoCall) {
        int result = VoipInterfaceApi.getSharedInstance().pridaNiaSipStart(displayNumber, sip_id, sip_server, sip_port, isVideoCall);
        LogHelper.d(TAG, "pridaNiaSipStart mCheckStartCnt result = " + result);
        return result;
    }

    /**
     * The from argument only labels the log line; the context parameter is not read.
     */
    public static void pridaNiaSipStop(Context context, String from) {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipStop();
        LogHelper.d(TAG, "pridaNiaSipStop from = " + from);
    }

    /**
     * Reads the user, then the caller number saved for user.user_id. With a saved number "1234",
     * address "h" and port 5061, the header becomes "P-Asserted-Identity: <sips:1234@h:5061>\r\n";
     * with none saved, an empty string is passed and the library gets no extra header.
     */
    public static int pridaNiaSipDial(Context context, String sip_url, PridaniaRTC.RTCType rtcMode) {
        LogHelper.d(TAG, "pridaNiaSipDial " + sip_url + " , rtcMode = " + rtcMode);
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String phoneNumber = CallUtil.getChangedCIDNumPref(context, userInfo.user_id);

        String headerValue = "";
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // The trailing CRLF ends the header line, as SIP header syntax requires.
            headerValue = String.format("P-Asserted-Identity: <sips:%s@%s:%s>\r\n", phoneNumber, userInfo.user_sip_address, userInfo.user_sip_port);
            LogHelper.d(TAG, "pridaNiaSipDial senderId = " + headerValue);
        }

        return VoipInterfaceApi.getSharedInstance().pridaNiaSipDial(sip_url, headerValue, rtcMode);
    }

    public static int pridaNiaSipDisconnect() {
        LogHelper.d(TAG, "pridaNiaSipDisconnect");
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipDisconnect();
    }

    public static int pridaNiaSipReject() {
        LogHelper.d(TAG, "pridaNiaSipReject");
        // 480 Temporarily Unavailable
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipReject(480);
    }

    /**
     * Same library reject call as pridaNiaSipReject; only the status code differs.
     */
    public static int pridaNiaSipRejectInCall () {
        LogHelper.d(TAG, "pridaNiaSipReject");
        // 486 Busy Here
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipReject(486);
    }

    public static int pridaNiaSipAnswer() {
        LogHelper.d(TAG, "pridaNiaSipAnswer");
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipAnswer();
    }

    public static void pridaNiaSipMute() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipMute();
    }

    public static void pridaNiaSipMute2() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipMute2();
    }

    public static void pridaNiaSipUnMute() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipUnMute();
    }

    public static void pridaNiaSipUnMute2() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipUnMute2();
    }

    public static void pridaNiaSipSpeakerOn() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipSpeakerOn();
    }

    public static void pridaNiaSipSpeakerOff() {
        VoipInterfaceApi.getSharedInstance().pridaNiaSipSpeakerOff();
    }

    /**
     * The string is passed through unchanged, without the number clean-up that CID numbers get.
     */
    public static int pridaNiaSipSendInfo(String number) {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipSendInfo(number);
    }

    /**
     * Second-session counterpart of pridaNiaSipSendInfo; the Hold, Retrieve and Disconnect
     * wrappers below follow the same first/second split.
     */
    public static int pridaNiaSipSendInfoSecond(String number) {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipSendInfoSecond(number);
    }

    public static int pridaNiaSipHold() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipHold();
    }

    public static int pridaNiaSipRetrieve() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipRetrieve();
    }

    /**
     * Builds the same P-Asserted-Identity header as pridaNiaSipDial but dials the second session
     * and takes no RTC mode; a change to the header format must be made in both methods.
     */
    public static int pridaNiaSipDialSecond(Context context, String sip_url) {
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String phoneNumber = CallUtil.getChangedCIDNumPref(context, userInfo.user_id);

        String headerValue = "";
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            headerValue = String.format("P-Asserted-Identity: <sips:%s@%s:%s>\r\n", phoneNumber, userInfo.user_sip_address, userInfo.user_sip_port);
            LogHelper.d(TAG, "pridaNiaSipDialSecond senderId = " + headerValue);
        }

        return VoipInterfaceApi.getSharedInstance().pridaNiaSipDialSecond(sip_url, headerValue);
    }

    public static int pridaNiaSipTransfer() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipTransfer();
    }

    public static int pridaNiaSipDisconnectSecond() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipDisconnectSecond();
    }

    public static int pridaNiaSipHoldSecond() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipHoldSecond();
    }

    public static int pridaNiaSipRetrieveSecond() {
        return VoipInterfaceApi.getSharedInstance().pridaNiaSipRetrieveSecond();
    }

    //------------------------------------------------------------------------------
    // CID 변경기능
    private static final String PREFS_NAME = "xml.CID";
    /**
     * Keys are this prefix plus the user id, so each user keeps a separate number: user "abc" is
     * stored under "CID_abc".
     */
    private static final String PREF_PHONE_NUM_PREFIX_KEY = "CID_";

    /**
     * The number is cleaned with removeExtraStringInPhoneNumber before it is stored. Mode 0 is
     * MODE_PRIVATE. apply() updates the in-memory copy at once and writes to disk later, so
     * getChangedCIDNumPref sees the new value straight away.
     */
    public static void saveChangedCIDNumPref(Context context, String userId, String phoneNum) {
        phoneNum = CommUtil.removeExtraStringInPhoneNumber(phoneNum);

        SharedPreferences shPref = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefEditor = shPref.edit();

        String key = PREF_PHONE_NUM_PREFIX_KEY + userId;
        prefEditor.putString(key, phoneNum);
        prefEditor.apply();
    }

    /**
     * A missing key and an empty string both come back as null, so saving an empty number turns
     * the header off in the dial methods.
     */
    public static String getChangedCIDNumPref(Context context, String userId) {
        SharedPreferences shPref = context.getSharedPreferences(PREFS_NAME, 0);
        String key = PREF_PHONE_NUM_PREFIX_KEY + userId;
        String value = shPref.getString(key, null);

        if (value == null || value.isEmpty()) {
            return null;
        }

        return value;
    }

    //------------------------------------------------------------------------------------
    public static void showMissedVideoCallNotification(Context context, @Nullable String userInfo, String oppnumber, String missedUuid, boolean nowDesturbMode) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final String MESSAGE_CHANNEL_ID = SharedPreferenceManager.getMessageChannelId(context);
        // In do-not-disturb mode the fixed "message_id" channel replaces the configured message
        // channel; on Android O and later sound and vibration belong to the channel, which is why
        // the builder settings below are applied only below O.
        String channelId = nowDesturbMode ? "message_id" : MESSAGE_CHANNEL_ID;
        NotificationCompat.Builder builder = new NotificationHelper(context).createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
        oppnumber = CommUtil.removeExtraStringInPhoneNumber(oppnumber);

        LogHelper.d(TAG, "sendMissedVideoCallNotification = " + oppnumber);
        // Uses the given name when it is non-empty, else the cleaned number; the value goes into
        // the content text under a fixed title.
        final String contentTitle = TextUtils.isEmpty(userInfo) ? oppnumber : userInfo;

        Intent intent = new Intent(context, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.CHECK_MISSEDVIDEOCALL");
        intent.putExtra("missed_call_number", oppnumber);
        intent.putExtra("packageName", context.getPackageName());
        // A fixed notification id, so each new missed video call replaces the previous notice
        // instead of stacking; missed voice calls use a different id, so both kinds can show at
        // once.
        final int mId = 19013;
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes the existing PendingIntent for this action
        // take the newest extras, so a tap opens the latest missed number; Android 12 and later
        // require a mutability flag, here IMMUTABLE.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int select_stauses = R.drawable.ic_call_missed_white_24;
        builder.setSmallIcon(select_stauses);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.video_call_missed));
        builder.setContentText(contentTitle);
        builder.setContentIntent(pIntent);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(context) && !nowDesturbMode) {
                Uri soundUri = SharedPreferenceManager.getNotiSoundUriPreference(context);
                // Falls back to the system default notification sound when no custom sound is
                // saved.
                if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
            }

            if(SharedPreferenceManager.getNotifyVibratorMsgPreference(context) && !nowDesturbMode) {
                builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
            }
        }
        notificationManager.notify(mId, builder.build());
        // The light is turned on only outside do-not-disturb mode, matching the sound and
        // vibration rules.
        if (!nowDesturbMode) MessageNoticeService.setLightOn(context);
    }

    /**
     * Returns null for a null number, a missing READ_CONTACTS grant, or no match; otherwise the
     * display name of the first matching row. "Range" is suppressed because getColumnIndex may
     * return -1 in general, but DISPLAY_NAME is in the projection, so the index is valid.
     */
    @SuppressLint("Range")
    public static String getContactNameByNumber(Context context, String phoneNumber) throws Exception {
        String contactName = null;
        if (phoneNumber == null) return contactName;

        // android 6.0 Read_contacts permission check
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                LogHelper.e(TAG, "getContactNameByNumber permission not granted - " + "android.permission.READ_CONTACTS");
                return null;
            }
        }

        // PhoneLookup's filter URI matches stored numbers that differ in formatting; Uri.encode
        // keeps characters such as '+' or '#' inside one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        try {
            // moveToFirst is false on an empty result, which leaves contactName null; when several
            // contacts share the number only the first one is used.
            if(cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                LogHelper.d(TAG, "getContactNameByNumber : " + contactName);
            }
        } finally {
            // Closing in finally releases the cursor even when getString throws.
            if(cursor != null) cursor.close();
        }

        return contactName;
    }

    /**
     * If the manifest declares CALL_PHONE, ACTION_CALL places the call at once but needs the
     * runtime grant on Android 6 and later, and a missing grant returns false after a toast;
     * otherwise ACTION_DIAL only opens the dialer and needs no permission. Returns true only when
     * an activity was started.
     */
    public static boolean sendCallByNativeCall(Context context, String phoneNumber) {
        Intent intent;
        if(PermissionConst.check_uses_permission_in_manifest(context, Manifest.permission.CALL_PHONE)) {
            // --------------------------------------------------
            // Permission Check(android Version >= 6.0) : Manifest Permission - CALL_PHONE
            // --------------------------------------------------
            intent = new Intent(Intent.ACTION_CALL);
            // android version >= Marshmallow - permission 없이 call 시도하면 exception 발생하므로 아래 처리
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // display toast
                LogHelper.d(TAG, "error permission.CALL_PHONE");
                Toast.makeText(context, R.string.call_request_phone_permission, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // --------------------------------------------------
            // AndroidManifest.xml으로 받은 권한이 없는경우
            // --------------------------------------------------
            intent = new Intent(Intent.ACTION_DIAL);
        }
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles tel: URIs, for example on a device
        // without telephony; that case shows a toast and returns false.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            LogHelper.d(TAG, "sendCallByNativeCall : " + phoneNumber);
            context.startActivity(intent);
            return true;
        }

        LogHelper.d(TAG, "no activity for Native call");
        Toast.makeText(context, R.string.call_cannot_use_send_call, Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * The component is set by package and class, so the broadcast is explicit and reaches only
     * that receiver, with the number and a call type such as "missed" as extras.
     */
    public static void requestSendPRMessage(Context context, String number, String callType) {
        Intent intent = new Intent();
        intent.putExtra("number", number);
        intent.putExtra("call_type", callType);

        intent.setAction(PR_SEND_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(new ComponentName("kr.ne.pridania.prmessage", "kr.ne.pridania.prmessage.BR.CallReceiver"));

        context.sendBroadcast(intent);
    }

    /**
     * Sends the stored user id, SIP id and password to the server; the request code is 120 when
     * sendMsg is true and 109 otherwise. The request runs asynchronously, and its result is not
     * looked at here.
     */
    public static void requestRejectCall(Context context, boolean sendMsg) {
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("user_id", userInfo.user_id);
        param.put("sip_id", userInfo.user_sip_id);
        param.put("password", userInfo.user_pswd);

        int REQUEST_CODE = sendMsg ? 120 : 109;
        AsyncCallSeverRequest rejectReq = new AsyncCallSeverRequest(REQUEST_CODE, param);
        rejectReq.execute();
    }

    public static void showMissedCallNotificationStart(Context context, @Nullable String oppNumber, String avatarUrl, String displayId, String uuid, boolean nowDND, String from) {
        LogHelper.d(TAG, "showMissedCallNotificationStart , oppNumber[" + oppNumber + "], displayId[" + displayId + "], uuid[" + uuid + "], nowDND[" + nowDND + "], from[" + from + "]");

        // A null uuid counts as empty, so the key is "missed-" plus the uuid: "ab" gives
        // "missed-ab", null gives "missed-".
        String missedUuid = uuid;
        if (missedUuid == null) {
            missedUuid = "";
        }

        missedUuid = "missed-" + missedUuid;

        final String finMissedUuid = missedUuid;
        // If checkExistedAndInsertUUID reports the key as already present, the method returns
        // early, so the same missed call posts only one notification.
        if (CommUtil.checkExistedAndInsertUUID(context, finMissedUuid)) {
            LogHelper.d(TAG, "showMissedCallNotificationStart existedUUID true.. so return " + finMissedUuid);
            return;
        }

        // Name order is the server's name, then the contact name, then the raw number; this code
        // only runs once the server lookup completes successfully.
        RequestUtils.findCallUserFromServer(context, oppNumber, displayId)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String userNamefromServer) {
                        LogHelper.d(TAG, "findCallUserFromServer userInfo : " + userNamefromServer);

                        // A failed contact lookup is ignored, so the notification still appears,
                        // showing the number.
                        if(TextUtils.isEmpty(userNamefromServer)) {
                            try {
                                String contactName = getContactNameByNumber(context, oppNumber);

                                if (contactName != null) {
                                    userNamefromServer = contactName;
                                }
                            } catch (Exception ex) {}
                        }

                        final String userInfo = TextUtils.isEmpty(userNamefromServer) ? oppNumber : userNamefromServer;

                        showMissedCallNotification(context, userInfo, oppNumber, avatarUrl, nowDND);
                    }
                });
    }

    private static void showMissedCallNotification(Context context, String userInfo, String oppNumber, String avatarUrl, boolean nowDesturbMode) {
        LogHelper.d(TAG, "showMissedCallNotification userInfo[" + userInfo + "], oppNumber[" + oppNumber + "], nowDND[" + nowDesturbMode + "]");
        // Clears the incoming-call screen only when the pending incoming-call notice is for this
        // same number.
        if (VOIPService.mNotificationReceiveCallNumber != null && oppNumber.equals(VOIPService.mNotificationReceiveCallNumber)) {
            // 같은번호에 대한 수신전화의 미수신은 수신화면을 종료처리한다.
            VOIPService.requestClearNotificationCallScreenActivityByNotification(context, false, "showMissedCallNotification");
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        final String MESSAGE_CHANNEL_ID = SharedPreferenceManager.getMessageChannelId(context);
        String channelId = nowDesturbMode ? "message_id" : MESSAGE_CHANNEL_ID;
        NotificationCompat.Builder builder = new NotificationHelper(context).createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        Intent intent = new Intent(context, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.CHECK_MISSEDCALL");
        intent.putExtra("missed_call_number", oppNumber);
        intent.putExtra("packageName", context.getPackageName());
        // A fixed id, so a newer missed-call notice replaces the older one.
        final int mId = 19012;

        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int select_stauses = R.drawable.ic_call_missed_white_24;
        builder.setSmallIcon(select_stauses);
        builder.setAutoCancel(true);
        builder.setContentText(userInfo);
        builder.setContentTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.call_missed_call));
        builder.setContentIntent(pIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(context) && !nowDesturbMode) {
                Uri soundUri = SharedPreferenceManager.getNotiSoundUriPreference(context);
                if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(context) && !nowDesturbMode) {
                builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
            }
        }
        notificationManager.notify(mId, builder.build());
        if (!nowDesturbMode) MessageNoticeService.setLightOn(context);

        // Bumps the missed-call count after the notification has been posted.
        CommUtil.addMissedCallCnt(context, false);

        // The missed-call business message goes out only when the feature is supported and the
        // user logged in normally.
        final boolean isSupportBizSms = FunctionMenu.isSupportBizSms(context);
        final boolean isNormalLoginUser = CommUtil.isNormalLoginUser(context);
        if (isSupportBizSms && isNormalLoginUser) {
            RequestUtils.sendMissedBizMessage(context, oppNumber, null);
        }

        // The "missed" broadcast is sent every time, whether or not the business message was
        // requested.
        requestSendPRMessage(context, oppNumber, "missed");
    }

}

/*
 * Receives Firebase Cloud Messaging data pushes and routes each one by its "type" field to the
 * app's notification, call, CRM and remote-call-control handlers. onMessageReceived takes a CPU
 * wake lock and drops payloads that are empty or have no type. It then applies the optional DND
 * fields, showing or cancelling a DND notification, and reads the "func" origin tag before
 * branching on type. Most branches copy selected payload fields into a Bundle and pass it to
 * MessageNoticeService, VOIPService or CRMIntentService only while the stored login status is
 * true. The "rcc" branch parses a JSON message and hands it to processRCC, which turns remote
 * commands into activity launches or in-process broadcasts. onNewToken stores each refreshed
 * registration token in shared preferences.
 */
package kr.ne.pridania.Service;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CallUI.RequestCallSendCheckActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.aar.VoipInterfaceApi;

import org.json.JSONObject;

/**
 * Stateless push receiver: the only values kept between calls are the constants below, and
 * everything a handler needs travels in the push payload or in the app's shared preferences.
 */
public class MyGcmListenerService extends FirebaseMessagingService {
    private static final String TAG = MyGcmListenerService.class.getSimpleName();
    /**
     * Android creates services through a public no-argument constructor, so this stays even though
     * it does nothing.
     */
    public MyGcmListenerService() {
    }

    public static final int CENTER_REQ_LOCAL_PUSH_OFF = 1;
    public static final int CENTER_REQ_LOCAL_PUSH_ON = 2;
    /**
     * Compared against the payload's from_id in the "sms" branch to pick the admin path, which
     * skips the login check.
     */
    public static final String MSG_FROM_ADMIN = "admin";
    /**
     * Values the payload "type" field is compared against. The dispatch below matches message,
     * call, sms, notice, conference, missedcall, mo_sms, consult_talk and log ignoring case, but
     * matches every other type exactly, so "Video_Call" falls through to the unknown-type log.
     */
    public static final String MSG_TYPE_CHAT = "message";
    public static final String MSG_TYPE_CALL = "call";
    public static final String MSG_TYPE_SMS = "sms";
    public static final String MSG_TYPE_MO_SMS = "mo_sms";
    public static final String MSG_TYPE_NOTICE = "notice";
    public static final String MSG_TYPE_VIDEO_CALL  = "video_call";
    public static final String MSG_TYPE_MISSED_VIDEO_CALL  = "missed_video_call";
    public static final String MSG_TYPE_VMS  = "vms";
    public static final String MSG_TYPE_FAX  = "fax";
    public static final String MSG_TYPE_FAX_SENT  = "fax_sent";
    public static final String MSG_TYPE_CONFERENCE  = "conference";
    public static final String MSG_TYPE_CALLBACK  = "callback";
    public static final String MSG_TYPE_MISSEDCALL  = "missedcall";

    public static final String MSG_TYPE_LOG = "log";
    public static final String MSG_TYPE_MANAGE_COUNSEL_PROC = "manage_counsel_proc";
    public static final String MSG_TYPE_HISTORY_COUNSEL_PROC = "history_counsel_proc";
    public static final String MSG_TYPE_COUNSEL_PROC_CHANGE = "counsel_proc_change";
    public static final String MSG_TYPE_STORAGE = "storage";
    public static final String MSG_TYPE_BADGE_SYNC = "badge_sync";
    public static final String MSG_TYPE_TEST_NAME_CARD = "namecard";
    public static final String MSG_TYPE_CONSULT_TALK = "consult_talk";
    public static final String MSG_TYPE_NATIVE_CALL_SEND = "native_call_send";
    public static final String MSG_TYPE_CENTER_REQ = "center_req";
    public static final String MSG_TYPE_CRM_SMS = "crm_sms";
    public static final String MSG_TYPE_CRM_MMS = "crm_mms";
    public static final String MSG_TYPE_RCC = "rcc";

    /**
     * Recognised by the dispatch but handled only by the DND block that runs for every push; the
     * branch itself does nothing more.
     */
    public static final String MSG_DND_SYNC = "dnd_sync";

    /**
     * Entry point for every incoming data push. Everything after the wake lock sits inside one
     * try, so any parse error or missing field ends in a single logged error rather than crashing
     * the service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogHelper.d(TAG, "MyGcmListenerService onMessageReceived");
        // Requested before any check or early return, so even pushes that are later ignored take
        // the wake lock.
        CommUtil.setCPUWakeLock(this, "MyGcmListenerService");

        try{
            // Only logs here; processing continues, and each branch that must respect logout
            // checks the login status again itself.
            if(!SharedPreferenceManager.getLoginStatus(this)) {
                LogHelper.d(TAG, "now logout status");
            }

            // A push without data fields carries nothing to route, so it returns before the type
            // lookup.
            if (remoteMessage.getData().size() == 0) {
                return;
            }
            Map<String, String> data = remoteMessage.getData();
            String type = data.get("type");
            // A missing or empty type cannot be dispatched; the push is logged and dropped.
            if(type == null || type.isEmpty()){
                LogHelper.e(TAG,"onMessageReceived type is null");
                return;
            }

            // nowDND defaults to false when the payload has no "nowDND" key. Boolean.parseBoolean
            // gives true only for "true" in any case, so "1" or "yes" count as false. If a later
            // DND field fails to parse, nowDND keeps the value already assigned. For example,
            // nowDND="true" with dnd_sunday missing leaves nowDND true while no DND notification
            // is shown.
            boolean nowDND = false;
            try {
                if (data.containsKey("nowDND")) {
                    nowDND = Boolean.parseBoolean(data.get("nowDND"));
                    if (nowDND) {
                        LogHelper.d(TAG, "now DNS active status");

                        DNDInfo dndInfo = new DNDInfo();
                        // Integer.parseInt throws NumberFormatException on a missing (null) or
                        // non-numeric field. The inner catch absorbs it so that routing still
                        // proceeds.
                        dndInfo.always = Integer.parseInt(data.get("dnd_always"));
                        dndInfo.use_time_dnd = Integer.parseInt(data.get("dnd_use_time"));

                        dndInfo.sunday = Integer.parseInt(data.get("dnd_sunday"));
                        dndInfo.monday = Integer.parseInt(data.get("dnd_monday"));
                        dndInfo.tuesday = Integer.parseInt(data.get("dnd_tuesday"));
                        dndInfo.wednesday = Integer.parseInt(data.get("dnd_wednesday"));
                        dndInfo.thurday = Integer.parseInt(data.get("dnd_thurday"));
                        dndInfo.friday = Integer.parseInt(data.get("dnd_friday"));
                        dndInfo.saturday = Integer.parseInt(data.get("dnd_saturday"));

                        // Start and end times are passed through as raw strings without any
                        // parsing or validation here.
                        dndInfo.start_time = data.get("dnd_start_time");
                        dndInfo.end_time = data.get("dnd_end_time");

                        // Every push that reports active DND refreshes the DND notification,
                        // whatever its type.
                        SettingsUtil.showDNDNotification(this, dndInfo);
                    } else {
                        // Reached only when "nowDND" is present and not "true"; if the key is
                        // absent, the DND notification is left as it was.
                        SettingsUtil.cancelDNDNotification(this);
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "DND params error = "+e.getMessage());
            }

            // Origin tag forwarded to the notice handlers; it defaults to "firebase" when the
            // payload does not name one.
            String func = "firebase";
            if(data.containsKey("func")){
                func = data.get("func");
            }
            LogHelper.d(TAG,"func = "+func);


            // Chat message: the fields are copied one to one into the Bundle together with func
            // and the DND flag, and are delivered only while logged in.
            if (type.equalsIgnoreCase("message")) {
                LogHelper.d(TAG, "<<Chat Message received>>");
                LogHelper.d(TAG, "roomid = " + data.get("roomid"));
                LogHelper.d(TAG, "from id = " + data.get("from_id"));
                LogHelper.d(TAG, "from name = " + data.get("from_name"));
                LogHelper.d(TAG, "message_key = " + data.get("msg_key"));
                LogHelper.d(TAG, "avatar_url = " + data.get("avatar_url"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("roomid", data.get("roomid"));
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("msg_key", data.get("msg_key"));
                msgBundle.putString("avatar_url", data.get("avatar_url"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.chatMessageReceive(this, msgBundle);
                }
            } else if (type.equalsIgnoreCase("call")) {
                LogHelper.d(TAG, "<<Call received>>");
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    if (nowDND) {
                        LogHelper.d(TAG, "<<now dnd time.. return MSG_TYPE_CALL received>>");
                        return;
                    }

                    // The caller identifier arrives in the generic "key1" field, not in a named
                    // one.
                    String from = data.get("key1");
                    LogHelper.d(TAG, "from = " + from);

                    String uuid = data.get("uuid");
                    LogHelper.d(TAG, "uuid = " + uuid);

                    // Starts the VoIP service in INIT_AND_RECEIVE mode with the caller and the
                    // push uuid; the last argument labels the requester.
                    VOIPService.startActionInit(this, VOIPService.INIT_TYPE.INIT_AND_RECEIVE, from, uuid, "MyGcmListenerService");
                }
            } else if (type.equalsIgnoreCase("sms")) {
            // Appending "" turns a missing from_id into the text "null", so the comparison cannot
            // throw. Admin SMS pushes are delivered regardless of login status or DND and return
            // immediately.
            if ( MSG_FROM_ADMIN.equals(data.get("from_id") + "") ) {
                LogHelper.d(TAG, "<<SMS MSG_FROM_ADMIN Message received>>");
                Bundle msgBundle = new Bundle();
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("to", data.get("to"));
                msgBundle.putString("func", func);
                MessageNoticeService.adminMessageReceive(this, msgBundle);
                return;
            } else {
                // Ordinary SMS: the same field set as a chat message, delivered through the SMS
                // handler only when logged in.
                LogHelper.d(TAG, "<<SMS Message received>>");
                LogHelper.d(TAG, "roomid = " + data.get("roomid"));
                LogHelper.d(TAG, "from id = " + data.get("from_id"));
                LogHelper.d(TAG, "from name = " + data.get("from_name"));
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "message_key = " + data.get("msg_key"));
                LogHelper.d(TAG, "avatar_url = " + data.get("avatar_url"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("roomid", data.get("roomid"));
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("msg_key", data.get("msg_key"));
                msgBundle.putString("avatar_url", data.get("avatar_url"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.smsMessageReceive(this, msgBundle);
                }
                return;
            }
        } else if (type.equalsIgnoreCase("notice")) {
            LogHelper.d(TAG, "<<Notice received>>");
            LogHelper.d(TAG, "notice_idx = " + data.get("notice_idx"));
            LogHelper.d(TAG, "from_id = " + data.get("from_id"));
            Bundle msgBundle = new Bundle();
            msgBundle.putString("notice_idx", data.get("notice_idx"));
            msgBundle.putString("from_id", data.get("from_id"));
            msgBundle.putString("uuid", data.get("uuid"));
            msgBundle.putString("message", data.get("message"));
            msgBundle.putString("is_modify", data.get("is_modify"));
            msgBundle.putBoolean("nowDND", nowDND);
            if(SharedPreferenceManager.getLoginStatus(this)) {
                MessageNoticeService.noticeMessageReceive(this, msgBundle);
            }
        } else if (type.equals("video_call")) {
            LogHelper.d(TAG, "<<Video Call received>>");
            if(SharedPreferenceManager.getLoginStatus(this)) {
                if (nowDND) {
                    LogHelper.d(TAG, "<<now dnd time.. return MSG_TYPE_VIDEO_CALL received>>");
                    return;
                }
                String from_number = data.get("from_number");
                String roomKey = data.get("roomKey");
                String uuid = data.get("uuid");
                String isInviteCall = data.get("isInviteCall");
                LogHelper.d(TAG, "from_number = " + from_number+", roomKey = "+roomKey+", isInviteCall="+isInviteCall);
                Bundle msgBundle = new Bundle();
                msgBundle.putString("from_number", from_number);
                msgBundle.putString("roomKey", roomKey);
                msgBundle.putString("uuid", uuid);
                msgBundle.putString("isInviteCall", isInviteCall);
                // The support check runs after the Bundle is built, so an unsupported device
                // simply discards it.
                if(MainMenu2.isSupportWebRtcVideoCall(this)) {
                    VOIPService.startDirectVideoCall(this, msgBundle);
                }
            }
        } else if (type.equals("missed_video_call")) {
            LogHelper.d(TAG, "<<Missed Video Call received>>");
            if(SharedPreferenceManager.getLoginStatus(this)) {
                String from_number = data.get("from_number");
                String roomKey = data.get("roomKey");
                String uuid = data.get("uuid");
                LogHelper.d(TAG, "from_number = " + from_number+", roomKey = "+roomKey);
                if(MainMenu2.isSupportWebRtcVideoCall(this)) {
                    VOIPService.showMissedVideoCallNotification(this, from_number, uuid, roomKey, nowDND);
                }
            }

        } else if (type.equals("callback")) {
                LogHelper.d(TAG, "<<Callback Message received>>");
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.callBackMessageReceive(this, msgBundle);
                }
            } else if (type.equals("vms")) {
                LogHelper.d(TAG, "<<VMS Message received>>");
                LogHelper.d(TAG, "from id = " + data.get("from_id"));
                LogHelper.d(TAG, "from name = " + data.get("from_name"));
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.vmsMessageReceive(this, msgBundle);
                }
            } else if (type.equals("storage")) {
                LogHelper.d(TAG, "<<Storage received>>");
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putString("type", type);
                    msgBundle.putString("message", data.get("message"));
                    msgBundle.putString("uuid", data.get("uuid"));
                    msgBundle.putBoolean("nowDND", nowDND);
                    MessageNoticeService.storageMessageReceive(this, msgBundle);
                }
                return;
            } else if (type.equals("badge_sync")) {
                LogHelper.d(TAG, "<<badge sync>>");
                return;
            } else if(type.equals(MSG_DND_SYNC)) {
                LogHelper.d(TAG, "<<MSG_DND_SYNC>>");
                return;
            } else if (type.equals("fax")) {
                LogHelper.d(TAG, "<<FAX Message received>>");
                LogHelper.d(TAG, "from id = " + data.get("from_id"));
                LogHelper.d(TAG, "from name = " + data.get("from_name"));
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.faxMessageReceive(this, msgBundle);
                }
            } else if (type.equals("fax_sent")) {
                LogHelper.d(TAG, "<<FAX Sent notify received>>");
                LogHelper.d(TAG, "from id = " + data.get("callerID"));
                LogHelper.d(TAG, "from name = " + data.get("callerID"));
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("from_id", data.get("callerID"));
                msgBundle.putString("from_name", data.get("callerID"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.faxMessageReceive(this, msgBundle);
                }
            } else if (type.equalsIgnoreCase("conference")) {
                LogHelper.d(TAG, "<<Conference Message received>>");
                LogHelper.e(TAG, "roomid = " + data.get("roomid"));
                LogHelper.e(TAG, "from id = " + data.get("from_id"));
                LogHelper.e(TAG, "from name = " + data.get("from_name"));
                LogHelper.e(TAG, "message_key = " + data.get("msg_key"));
                LogHelper.e(TAG, "avatar_url = " + data.get("avatar_url"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("roomid", data.get("roomid"));
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("msg_key", data.get("msg_key"));
                msgBundle.putString("avatar_url", data.get("avatar_url"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.conferenceMessageReceive(this, msgBundle);
                }
            } else if (type.equalsIgnoreCase("missedcall")) {
                LogHelper.d(TAG, "<<missedCall received>>");
                String from_number = data.get("key1");
                LogHelper.e(TAG, "from = " + from_number);
                String uuid = data.get("uuid");
                LogHelper.e(TAG, "uuid = " + uuid);

                //remote에서 disconnection이 발생중이다.
                VOIPService.sendRemoteMissedCallDisconnect(this, from_number);

                // The remote-disconnect request above runs whether or not the user is logged in;
                // only the missed-call notification depends on login.
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    CallUtil.showMissedCallNotificationStart(this, from_number, null, null, uuid, nowDND, "MSG_TYPE_MISSEDCALL");
                }
            } else if (type.equalsIgnoreCase("mo_sms")) {
                LogHelper.d(TAG, "<<MO SMS Message received>>");
                LogHelper.d(TAG, "roomid = " + data.get("roomid"));
                LogHelper.d(TAG, "from id = " + data.get("from_id"));
                LogHelper.d(TAG, "from name = " + data.get("from_name"));
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "message_key = " + data.get("msg_key"));
                LogHelper.d(TAG, "avatar_url = " + data.get("avatar_url"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));

                // silent_push equal to "1" forces nowDND true for this push only, so the
                // notification is delivered quietly without touching the DND notification. Any
                // other value leaves nowDND unchanged.
                if(data.containsKey("silent_push")) {
                    LogHelper.d(TAG, "silent_push = " + data.get("silent_push"));
                    if(TextUtils.equals("1", data.get("silent_push"))) {
                        nowDND = true;
                    }
                }

                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("roomid", data.get("roomid"));
                msgBundle.putString("from_id", data.get("from_id"));
                msgBundle.putString("from_name", data.get("from_name"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("msg_key", data.get("msg_key"));
                msgBundle.putString("avatar_url", data.get("avatar_url"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putString("func", func);
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    //상담톡 지원 시 상담톡 메시지로 전달한다.
                    if(MainMenu2.isSupportConsultTalk(this)) {
                        // Overwrites the "type" entry already in the Bundle. The message becomes
                        // an outbound ("mo") consult talk with an empty customer_key, and the
                        // sender's from_id becomes customer_number.
                        msgBundle.putString("type", MSG_TYPE_CONSULT_TALK);
                        msgBundle.putString("service_type", "mo");
                        msgBundle.putString("customer_key", "");
                        msgBundle.putString("customer_number", data.get("from_id"));
                        MessageNoticeService.consultTalkMessageReceive(this, msgBundle);
                    } else {
                        MessageNoticeService.moSmsMessageReceive(this, msgBundle);
                    }
                }
            } else if (type.equalsIgnoreCase("consult_talk")) {
                LogHelper.d(TAG, "<<Consult Message received>>");
                LogHelper.d(TAG, "room_id = " + data.get("room_id"));
                LogHelper.d(TAG, "msg_type = " + data.get("msg_type"));

                LogHelper.d(TAG, "ch_id = " + data.get("ch_id"));
                LogHelper.d(TAG, "service_type = " + data.get("service_type"));
                LogHelper.d(TAG, "customer_key = " + data.get("customer_key"));
                LogHelper.d(TAG, "customer_number = " + data.get("customer_number"));

                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "avatar_url = " + data.get("avatar_url"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));

                // Same silent-push rule as mo_sms: "1" marks this delivery as DND without showing
                // the DND notification.
                if(data.containsKey("silent_push")) {
                    LogHelper.d(TAG, "silent_push = " + data.get("silent_push"));
                    if(TextUtils.equals("1", data.get("silent_push"))) {
                        nowDND = true;
                    }
                }

                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("roomid", data.get("room_id"));
                msgBundle.putString("from_id", data.get("customer_key"));
                msgBundle.putString("from_name", data.get("customer_key"));
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("msg_key", "");
                msgBundle.putString("avatar_url", data.get("avatar_url"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putBoolean("nowDND", nowDND);

                msgBundle.putString("ch_id", data.get("ch_id"));
                msgBundle.putString("service_type", data.get("service_type"));
                msgBundle.putString("customer_key", data.get("customer_key"));
                msgBundle.putString("customer_number", data.get("customer_number"));

                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.consultTalkMessageReceive(this, msgBundle);
                }
            } else if(type.equals(MSG_TYPE_CENTER_REQ)) {
                LogHelper.d(TAG, "<<MSG_TYPE_CENTER_REQ>>");
                int req_type = Integer.parseInt(data.get("msg_key"));
                checkCenterRequest(req_type);
                return;
            } else if(type.equals(MSG_TYPE_CRM_SMS)) {
                LogHelper.d(TAG, "<<MSG_TYPE_CRM_SMS>>");
                if(nowDND) {
                    LogHelper.d(TAG, "<<now dnd time.. return MSG_TYPE_CRM_SMS received>>");
                    return;
                }
                String destAddr = data.get("dest_address");
                String message = data.get("message");
                String uuid = data.get("uuid");
                // The && chain stops at a false login status before touching the fields. When
                // logged in, a missing dest_address, message or uuid makes isEmpty throw; the
                // outer catch then logs it and nothing is sent.
                if(SharedPreferenceManager.getLoginStatus(this) && !destAddr.isEmpty() && !message.isEmpty() && !uuid.isEmpty()) {
                    CRMIntentService.startCRMSendSmsService(this, destAddr, message, uuid);
                }
                return;
            } else if(type.equals(MSG_TYPE_CRM_MMS)) {
                LogHelper.d(TAG, "<<MSG_TYPE_CRM_MMS>>");
                if(nowDND) {
                    LogHelper.d(TAG, "<<now dnd time.. return MSG_TYPE_CRM_MMS received>>");
                    return;
                }
                String destAddr = data.get("dest_address");
                String message = data.get("message");
                String uuid = data.get("uuid");
                String attach1 = data.get("attach1");
                String title = data.get("title");
                // Here attach1 must be non-empty instead of message; title and message are passed
                // on without being checked.
                if(SharedPreferenceManager.getLoginStatus(this) && !destAddr.isEmpty() && !attach1.isEmpty() && !uuid.isEmpty()) {
                    CRMIntentService.startCRMSendMmsService(this, destAddr, title, message, uuid, attach1);
                }
                return;
            } else if(type.equalsIgnoreCase("log")) {
                LogHelper.d(TAG, "<<log received>>");
                String uuid = data.get("uuid");
                CommUtil.getLogAction(this, uuid);

            } else if (type.equals(MSG_TYPE_NATIVE_CALL_SEND)) {
                LogHelper.d(TAG, "<<Native Call Send Message received>>");
                if(nowDND) {
                    LogHelper.d(TAG, "<<now dnd time.. return MSG_TYPE_NATIVE_CALL_SEND received>>");
                    return;
                }
                String send_call_number = data.get("send_call_number");
                String user_id = data.get("user_id");
                String user_number = data.get("user_number");
                String uuid = data.get("uuid");

                LogHelper.d(TAG, "send_call_number : " + send_call_number);
                LogHelper.d(TAG, "user_id : " + user_id);
                LogHelper.d(TAG, "user_number : " + user_number);
                LogHelper.d(TAG, "uuid : " + uuid);

                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("send_call_number", send_call_number);
                msgBundle.putString("user_id", user_id);
                msgBundle.putString("user_number", user_number);
                msgBundle.putString("uuid", data.get("uuid"));
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    CRMIntentService.sendNativeCall(this, msgBundle);
                }

            } else if(type.equals(MSG_TYPE_MANAGE_COUNSEL_PROC) || type.equals(MSG_TYPE_HISTORY_COUNSEL_PROC) || type.equals(MSG_TYPE_COUNSEL_PROC_CHANGE)) {
                LogHelper.d(TAG, "<<CRM Assign Message received>>");
                LogHelper.e(TAG, "message = " + data.get("message"));
                LogHelper.d(TAG, "uuid = " + data.get("uuid"));
                Bundle msgBundle = new Bundle();
                msgBundle.putString("type", type);
                msgBundle.putString("message", data.get("message"));
                msgBundle.putString("uuid", data.get("uuid"));
                msgBundle.putBoolean("nowDND", nowDND);
                if(SharedPreferenceManager.getLoginStatus(this)) {
                    MessageNoticeService.crmAssignMessageReceive(this, msgBundle);
                }
            } else if(type.equals(MSG_TYPE_RCC)) {
                String messageString = data.get("message");
                JSONObject messageJson = new JSONObject(messageString);
                // toString(2) pretty-prints the JSON with two-space indentation for the log.
                LogHelper.d(TAG, "MSG_TYPE_RCC  messageJson = "+messageJson.toString(2));
                processRCC(messageJson);
            } else {
                LogHelper.d(TAG, "MyGcmListenerService BAD type GCM = " + type);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error MyGcmListenerService "+e);
        }
    }

    /**
     * Maps one remote-call-control command onto the call UI. Commands are acted on only on API 23
     * or later and only while the app holds the draw-over-other-apps permission; otherwise they
     * are logged and ignored. Most commands become a local broadcast with action
     * "kr.ne.pridania.util.csta_rcc" and an "rcc_action" extra naming the command. The broadcast
     * reaches only receivers registered in this process. Answer and clear-connection instead act
     * on the incoming-call notification directly when no call screen is showing.
     */
    private void processRCC(JSONObject messageJson) {
        // optString with a null fallback returns null when the key is absent, which the check
        // below treats as an unusable command.
        String cmd = messageJson.optString("uacsta_cmd", null);
        if (cmd == null) {
            LogHelper.e(TAG,"uacsta_cmd is null");
            return;
        }

        // Settings.canDrawOverlays exists only from API 23, so the version check must come before
        // it is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                // Make-call: opens the confirmation activity with the target number. A service
                // context requires FLAG_ACTIVITY_NEW_TASK to start an activity.
                if ("uacsta_makecall".equals(cmd)) {
                    String calledNumber = messageJson.optString("calledDirectoryNumber", null);
                    if (calledNumber == null) {
                        LogHelper.e(TAG, "calledDirectoryNumber is null");
                        return;
                    }
                    if (calledNumber != null) {
                        Intent intent = new Intent(this, RequestCallSendCheckActivity.class);
                        intent.putExtra("number", calledNumber);
                        intent.putExtra("from", "CRMIntentService");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else if ("uacsta_answercall".equals(cmd)) {
                    String firstRemoteDeviceID = messageJson.optString("firstRemoteDeviceID", null);
                    if (firstRemoteDeviceID == null) {
                        LogHelper.e(TAG, "firstRemoteDeviceID is null");
                        return;
                    }
                    if (VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall()) {
                        // If the call screen is already showing, it is told to answer through the
                        // broadcast. Otherwise the call is answered by launching
                        // CallScreenActivity3, but only if the notification with id 33445 is
                        // present.
                        if (PridaniaRTCApplication.getInstance().isCallScreen()) {
                            Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                            intent.putExtra("rcc_action", "uacsta_answercall");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (CommUtil.checkExistNotification(this, 33445)) {
                                    // These extras make the activity treat the launch as accepting
                                    // an audio call from the notification, with
                                    // firstRemoteDeviceID as the other party. CLEAR_TOP reuses an
                                    // existing instance instead of stacking a new one.
                                    Intent intent = new Intent(this, CallScreenActivity3.class);
                                    intent.putExtra("call_action", "receive_call");
                                    intent.putExtra("oppNumber", firstRemoteDeviceID);
                                    intent.putExtra("rtcType", PridaniaRTC.RTCType.AUDIO);
                                    intent.putExtra("notification_call_accept", true);
                                    intent.putExtra("fromNoti", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    LogHelper.d(TAG, "can not CSTA RCC CALL receive action");
                                }
                            }
                        }

                    } else {
                        LogHelper.e(TAG, "Can not start CSTA RCC Call receive.. isAlivePrimaryCall is false");
                    }
                } else if ("uacsta_clearconnection".equals(cmd)) {
                    String whichCall = messageJson.optString("whichCall", null);
                    if (PridaniaRTCApplication.getInstance().isCallScreen()) {
                        Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                        intent.putExtra("rcc_action", "uacsta_clearconnection");
                        intent.putExtra("whichCall", whichCall);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (CommUtil.checkExistNotification(this, 33445)) {
                                CallUtil.pridaNiaSipReject();
                                VOIPService.requestClearNotificationCallScreenActivityByNotification(this, false, "uacsta_clearconnection");
                                VOIPService.requestStopForegroundService(this);
                                CallUtil.pridaNiaSipStop(this, "uacsta_clearconnection");
                            }
                        }
                    }
                } else if ("uacsta_holdcall".equals(cmd)) {
                    Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                    intent.putExtra("rcc_action", "uacsta_holdcall");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if ("uacsta_retrievecall".equals(cmd)) {
                    Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                    intent.putExtra("rcc_action", "uacsta_retrievecall");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if ("uacsta_consultationcall".equals(cmd)) {
                    // Consultation call requires the consulted device, which is passed to
                    // receivers in the "consultedDevice" extra.
                    String consultedDevice = messageJson.optString("consultedDevice", null);
                    if (consultedDevice == null) {
                        LogHelper.e(TAG, "no exist consultedDevice");
                        return;
                    }
                    Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                    intent.putExtra("rcc_action", "uacsta_consultationcall");
                    intent.putExtra("consultedDevice", consultedDevice);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if ("uacsta_transfercall".equals(cmd)) {
                    Intent intent = new Intent("kr.ne.pridania.util.csta_rcc");
                    intent.putExtra("rcc_action", "uacsta_transfercall");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    LogHelper.e(TAG, "unknown uacsta_cmd : "+cmd);
                }
            } else {
                LogHelper.e(TAG, "processRCC - Need to canDrawOverlays permission");
            }
        } else {
            LogHelper.d(TAG, "can not CSTA RCC CALL processRCC - under M OS");
        }

    }

    /**
     * Receives the center-request code parsed from msg_key and only writes it to the log.
     */
    private void checkCenterRequest(int req_type) {
        LogHelper.d(TAG, "checkCenterRequest = " + req_type);
    }

    /**
     * Called when Firebase issues a new registration token. The token is only saved to shared
     * preferences here, through the base context.
     */
    @Override
    public void onNewToken(String token) {
        LogHelper.d(TAG, "onNewToken token: " + token);
        SharedPreferenceManager.setGCMTokenPreferences(getBaseContext(), token);
    }
}

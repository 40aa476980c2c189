/*
 * Handles the two actions that chat notifications send to this service: marking a conversation as
 * read, and sending an inline reply typed into the notification. onHandleIntent dispatches on the
 * intent action. Both paths first cancel the notification whose id is in the "chatNotificationID"
 * extra, then call RequestUtils.getNewAccessToken and do their network work only inside its
 * success callback. Every request reads oauth_token from the FirebaseTokenManager singleton, so it
 * has to be built after that callback reports success. The "msgType" extra selects chat, sms,
 * mo_sms or consult_talk handling; the chat, sms and mo_sms send paths also post a read
 * confirmation, and every send path calls a CommUtil unread-count helper.
 */
package kr.ne.pridania.Service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it runs onHandleIntent for each queued intent, one at a time, on a worker
 * thread, and stops itself once the queue is empty.
 */
public class MessageReplyIntentService extends IntentService {
    private static final String TAG = "MessageReplyIntentService";

    /**
     * These are the action strings a notification intent must carry for onHandleIntent to do any
     * work; any other action is ignored.
     */
    public static final String ACTION_READ = "kr.ne.pridania.Service.handlers.action.READ";
    public static final String ACTION_REPLAY = "kr.ne.pridania.Service.handlers.action.REPLAY";
    /**
     * This is the key the notification's RemoteInput must use for its result, because getMessage
     * looks up the typed text under it.
     */
    public static final String EXTRA_REPLAY = "kr.ne.pridania.Service.handlers.extra.REPLAY";

    /**
     * The name passed to the superclass constructor is used for the IntentService worker thread.
     */
    public MessageReplyIntentService() {
        super("MessageReplyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.d(TAG, "MessageReplyIntentService onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "MessageReplyIntentService onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogHelper.d(TAG, "onHandleIntent(): " + intent);

        // A null intent, or one whose action matches neither constant, falls through without any
        // work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REPLAY.equals(action)) {
                // getMessage may return null; handleActionReplay treats null and empty text alike
                // and sends nothing.
                final CharSequence replayMsg = getMessage(intent);
                handleActionReplay(intent, replayMsg);
            } else if (ACTION_READ.equals(action)) {
                handleActionRead(intent);
            }
        }
    }

    /**
     * Reads the reply text from the notification's remote input.
     */
    private CharSequence getMessage(Intent intent) {
        // getResultsFromIntent returns null when the intent carries no remote input results, and
        // the reply is then null.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_REPLAY);
        }
        return null;
    }

    /**
     * Handle action Read in the provided background thread with the provided
     * parameters.
     */
    private void handleActionRead(Intent intent) {
        final String roomKey = intent.getStringExtra("roomKey");
        final String msgType = intent.getStringExtra("msgType");
        // The default of -1 stands for an absent extra, and in that case no notification is
        // cancelled.
        final int chatNotificationID =  intent.getIntExtra("chatNotificationID", -1);

        if ( chatNotificationID != -1 ) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(chatNotificationID);
        }

        LogHelper.d(TAG, "handleActionRead roomKey[" + roomKey + "], " +
                " msgType[" + msgType + "]" + ", chatNotificationID[" + chatNotificationID + "]");

        // Confirmation runs only when the callback reports success, so on failure the notification
        // is already gone but nothing is marked read on the server.
        RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean result , FirebaseTokenManager tokenManager) {
                if(result) {
                    // The user's SMS number read here is used as from_user only for the sms
                    // confirmation.
                    String myDNInfo = SharedPreferenceManager.getMySmsDN(getApplicationContext());
                    if(TextUtils.equals(msgType, "message")) {
                        confirmAllChatMsg(roomKey);
                        CommUtil.addUnreadChatCnt(getApplicationContext(),true);
                    } else if(TextUtils.equals(msgType, "sms")) {
                        confirmSmsMsg(roomKey, myDNInfo);
                        CommUtil.addUnreadSmsCnt(getApplicationContext(),true);
                    } else if(TextUtils.equals(msgType, "mo_sms")) {
                        // mo_sms and consult_talk both post the MO confirmation with an empty
                        // message key; only the unread counter that is updated differs.
                        confirmMoMsg(roomKey, "");
                        CommUtil.addUnreadMoSmsCnt(getApplicationContext(),true);
                    } else if(TextUtils.equals(msgType, "consult_talk")) {
                        confirmMoMsg(roomKey, "");
                        CommUtil.addUnreadConsultTalkCnt(getApplicationContext(), true);
                    } else {
                        LogHelper.e(TAG, "unknown msg type");
                    }

                } else {
                    LogHelper.d(TAG, "notifyNewToken failed");
                }
            }
        }, "MessageReplyIntentService");
    }


    /**
     * Handle action replay in the provided background thread with the provided
     * parameters.
     * get a new oauth_token for message
     */
    private void handleActionReplay(Intent intent, CharSequence replayMsg) {

        LogHelper.d(TAG, "handleActionReplay");

        // This is the same cancel-by-id step as in handleActionRead, and it runs before the reply
        // text is checked, so an empty reply still removes the notification.
        final int chatNotificationID =  intent.getIntExtra("chatNotificationID", -1);

        if ( chatNotificationID != -1 ) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(chatNotificationID);
        }

        // TextUtils.isEmpty is true for both null and zero-length text, so in either case the
        // reply is only logged and no token request or send happens.
        if(TextUtils.isEmpty(replayMsg)) {
            LogHelper.d(TAG, "replayMsg is empty");
        } else {

            RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
                @Override
                public void notifyNewToken(boolean result , FirebaseTokenManager tokenManager) {
                    if(result) {

                        // replayMsg is non-empty by this point, so toString is called on a
                        // non-null value.
                        sendReplyMessage(intent, replayMsg.toString());

                    } else {
                        LogHelper.d(TAG, "notifyNewToken failed");
                    }
                }
            }, "MessageReplyIntentService");
        }
    }

    /**
     * All routing data comes from string extras on the intent that carried the reply, and a
     * missing extra reads as null.
     */
    private void sendReplyMessage(Intent intent, String replayMsg) {
        final String roomKey = intent.getStringExtra("roomKey");
        final String msgType = intent.getStringExtra("msgType");
        final String to_user = intent.getStringExtra("to_user");
        final String service_type = intent.getStringExtra("service_type");
        final String ch_id = intent.getStringExtra("ch_id");
        final String customer_key = intent.getStringExtra("customer_key");

        LogHelper.d(TAG, "sendReplyMessage roomKey[" + roomKey + "], " +
                " msgType[" + msgType + "], to_user[" + to_user + "]");

        if( TextUtils.equals(msgType, "message")) {
            sendChatReplyMessage(roomKey, replayMsg);
        } else if(TextUtils.equals(msgType, "sms")) {
            sendSmsSingleMessage(roomKey, replayMsg, "text", to_user);
        } else if(TextUtils.equals(msgType, "mo_sms")) {
            sendMoSmsSingleMessage(roomKey, replayMsg, "text", to_user);
        } else if(TextUtils.equals(msgType, "consult_talk")) {

            // consult_talk replies are routed by service_type: "mo" goes through the MO SMS path,
            // and any other non-empty value goes to the consult talk endpoint together with ch_id
            // and customer_key.
            if(TextUtils.isEmpty(service_type)) {
                LogHelper.e(TAG, "consult talk need a service_type");
                return;
            }

            LogHelper.d(TAG, "consult talk service_type = " + service_type);

            if(TextUtils.equals(service_type, "mo")) {
                sendMoSmsSingleMessage(roomKey, replayMsg, "text", to_user);
            } else {
                sendConsultTalkMessage(service_type, roomKey,ch_id, customer_key, replayMsg);
            }
        } else {
            LogHelper.e(TAG, "unknown msg type");
        }
    }

    /**
     * The client key is the user key, then "_a_", then the current epoch milliseconds; for
     * example, user "A" at 1000 ms gives "A_a_1000".
     */
    private String makeClientMsgKey( String userKey ) {
        return userKey + "_a_" + System.currentTimeMillis();
    }

    /**
     * Marks all chat messages of the room as read.
     * @param roomKey room id
     */
    public void confirmAllChatMsg(String roomKey) {
        // The stored user's id becomes from_user, the request is sent with the current access
        // token, and no result listener is passed.
        UserInfo userInfo = DBManager.getInstance(getApplicationContext()).selectUserInfo();

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);
            params.put("room_id", roomKey);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException err) {
            err.printStackTrace();
            // If building the JSON fails, the method returns before any request is sent.
            return;
        }
        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_ALL_MSG, params);
        httpRequest.request(null);
    }


    /**
     * 채팅 답장 전송
     */
    public void sendChatReplyMessage(String roomKey, String replayMsg) {

        UserInfo userInfo = DBManager.getInstance(getApplicationContext()).selectUserInfo();

        // A room key that does not contain the user's id counts as a single room and is sent with
        // command 2014; otherwise 2013 is used. For example, user "kim" with key "kim_lee" gives
        // 2013.
        boolean isSingleRoom = !roomKey.contains(userInfo.user_id);

        LogHelper.d(TAG, "sendChatMessage room_id[" + roomKey + "], isSingleRoom[" + isSingleRoom + "]");

        int requestCmd;
        JSONObject params = new JSONObject();

        try {
            params.put("room_id", roomKey);
            params.put("from_user", userInfo.user_id);
            // from_name is filled with the user id as well, not a separate name.
            params.put("from_name", userInfo.user_id);
            params.put("msg_type", "text");
            params.put("msg", replayMsg);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            if (isSingleRoom) {
                requestCmd = 2014;
            } else {
                requestCmd = 2013;
            }
        } catch (JSONException err) {
            err.printStackTrace();
            return;
        }
        VolleyHttpRequest httpRequest = new VolleyHttpRequest(requestCmd, params);
        httpRequest.request(null);

        // The reply is followed by a confirm-all request and an unread chat count update for the
        // same room.
        confirmAllChatMsg(roomKey);
        CommUtil.addUnreadChatCnt(getApplicationContext(),true);
    }

    public void sendSmsSingleMessage(String roomKey, String replayMsg, String msgType, String to_user) {

        String from_user = SharedPreferenceManager.getMySmsDN(getApplicationContext());
        String msg = replayMsg;
        String device_type = "android";

        // The client key for SMS is built from the user's SMS number, not from the user id.
        String clientKey = makeClientMsgKey(from_user);
        JSONObject params = new JSONObject();

        String orgSmsSendNumberinfo = SharedPreferenceManager.getSmsChangedSendNumber(getApplicationContext());

        try {
            params.put("from_user", from_user);
            params.put("from_name", from_user);
            params.put("room_id", roomKey);
            params.put("to_user", to_user);
            params.put("msg_type", msgType);
            params.put("msg", msg);
            params.put("client_key",clientKey);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("device_type", device_type);
            // callback_no falls back to the user's own SMS number when the stored send number is
            // "Default" (in any letter case) or empty; any other stored value is used as is.
            params.put("callback_no", (orgSmsSendNumberinfo.equalsIgnoreCase("Default") || orgSmsSendNumberinfo.isEmpty()) ? from_user : orgSmsSendNumberinfo);

        } catch (Exception err) {
            // Any exception while building the params ends the method before the send, the
            // confirmation and the counter update.
            return;
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SMS_SINGLE_MSG, params);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {

            @Override
            public void notifyResult(String result) {
                LogHelper.e(TAG, "sendSmsSingleMessage response : " + result);
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult");
            }
        });


        // The confirmation is not tied to the callbacks above, so it is issued whichever of them
        // fires.
        confirmSmsMsg(roomKey, from_user);
        CommUtil.addUnreadSmsCnt(getApplicationContext(),true);
    }

    /**
     * 일반 SMS Msg Count 읽음
     */
    public void confirmSmsMsg(String roomKey, String from_user) {
        JSONObject params = new JSONObject();
        try {
            params.put("from_user", from_user);
            params.put("room_id", roomKey);
            // The counter is always sent as 0 for this confirmation.
            params.put("counter", 0);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException err) {
            err.printStackTrace();
            return;
        }
        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_SMS_MSG, params);
        httpRequest.request(null);
    }

    public void sendMoSmsSingleMessage(String roomKey, String replayMsg, String msgType, String to_user) {

        try {
            // the representative number is the room key's first part
            String rep_number = roomKey.split("_")[0];
            String from_user = SharedPreferenceManager.getMySmsDN(getApplicationContext());
            String room_id = roomKey;
            String msg = replayMsg;
            String company = SharedPreferenceManager.getMyCompany(getApplicationContext());
            String device_type = "android";
            // Here the representative number is also the callback number, unlike the sms path,
            // which uses the stored send number. For example, key "0101_0202" gives "0101" for
            // both, and a key without an underscore gives the whole key.
            String callback_no = rep_number;

            String clientKey = makeClientMsgKey(from_user);
            JSONObject params = new JSONObject();
            params.put("from_name", from_user);
            params.put("from_user", from_user);
            params.put("room_id", room_id);
            params.put("to_user", to_user);
            params.put("msg_type", msgType);
            params.put("msg", msg);
            params.put("company", company);
            params.put("client_key", clientKey);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("device_type", device_type);
            params.put("callback_no", callback_no);
            params.put("rep_number", rep_number);

            // The request, the confirmation and the counter update all sit inside the try, so an
            // exception thrown before this line skips all three.
            VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MO_SMS_MSG, params);
            httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {

                @Override
                public void notifyResult(String result) {
                    LogHelper.e(TAG, "sendMoSmsSingleMessage response : " + result);
                }

                @Override
                public void notifyErrorResult() {

                }
            });

            confirmMoMsg(roomKey, "");
            CommUtil.addUnreadMoSmsCnt(getApplicationContext(),true);

        } catch (Exception e) {

            // Exceptions from the split, the preference reads or the JSON building are logged here
            // rather than propagated.
            LogHelper.e(TAG, "sendMoSmsSingleMessage err = " + e.getMessage());
        }
    }

    /**
     * 수신번호 개별 읽음 처리
     */
    public void confirmMoMsg(String room_id, String msg_keys) {
        // The request identifies the user by both the stored user id and the SMS number.
        UserInfo userInfo = DBManager.getInstance(getApplicationContext()).selectUserInfo();
        String usernumber = SharedPreferenceManager.getMySmsDN(getApplicationContext());

        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userInfo.user_id);
            params.put("user_number", usernumber);
            params.put("room_id", room_id);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            JSONArray jsonArray = new JSONArray();
            // msg_keys is always a one-element array holding the given key; every caller in this
            // class passes "", so the array sent is [""].
            jsonArray.put(msg_keys);
            params.put("msg_keys", jsonArray);
        } catch (JSONException err) {
            err.printStackTrace();
            return;
        }
        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_MO_SMS_MSG, params);
        httpRequest.request(null);
    }

    public void sendConsultTalkMessage(String service_type, String roomKey, String ch_id, String user_key, String replayMsg) {
        // Consult talk replies use the user's SMS number as both from_user and from_name, and as
        // the base of the client key.
        String from_user = SharedPreferenceManager.getMySmsDN(getApplicationContext());
        String msg = replayMsg;

        String clientKey = makeClientMsgKey(from_user);
        JSONObject params = new JSONObject();

        try {

            params.put("service_type", service_type);
            params.put("from_name", from_user);
            params.put("from_user", from_user);
            params.put("room_id", roomKey);
            params.put("ch_id", ch_id);
            // user_key receives the customer_key extra passed in from sendReplyMessage.
            params.put("user_key", user_key);
            params.put("msg", msg);
            params.put("client_key", clientKey);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception err) {
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_CONSULT_TALK_MESSAGE, params);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {

            @Override
            public void notifyResult(String result) {
                LogHelper.e(TAG, "sendConsultTalkMessage response : " + result);
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "notifyErrorResult sendConsultTalkMessage");
            }
        });

        // Only the consult talk unread counter is updated; no read confirmation request is sent
        // for this path.
        CommUtil.addUnreadConsultTalkCnt(getApplicationContext(),true);
    }
}

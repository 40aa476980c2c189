/*
 * Static helpers for direct WebRTC video calls. Each call-setup method reads the local user from
 * DBManager, builds a JSON body with the local and remote device ids, and posts it through
 * VolleyHttpRequest with a 10-second timeout; reject and busy send no access token, the others do.
 * A successful create response carries a roomKey that either launches VideoCallActivity or, when
 * the video-call-app preference holds another value, opens the response url through CommUtil. The
 * call-log fetch and delete methods return jdeferred promises that are resolved from both the
 * result and error callbacks and are never rejected. The remaining helpers map log call types to
 * icons and text, send local broadcasts, and deliver invites by native SMS or the share sheet.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallUtil {
    /**
     * Package-private so SendSmsPermissionListener, in the same package, logs under this tag.
     */
    static final String TAG = "VideoCallUtil";

    /**
     * Action of the local broadcast that sendUpdateVideoCallLogBR sends with no extras.
     */
    public static final String ACTION_UPDATE_VIDEO_CALL_LOG = "update_video_call_log";

    /**
     * Action of the local broadcast that sendMissedVideoCallBR sends with roomKey and from_number
     * extras.
     */
    public static final String ACTION_MISSED_VIDEO_CALL_EVENT = "missed_video_call";


    /**
     * Cancels the notification whose id is the integer ChatUtils.getSumOfString derives from the
     * room key. It removes something only if the notification was posted under that same derived
     * id.
     */
    public static void removeCallNotification(Context context, String remoteRoomKey) {
        int roomKeyNumber = ChatUtils.getSumOfString(remoteRoomKey);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManagerCompat.cancel(roomKeyNumber);
    }


    /**
     * Starts an outgoing direct video call to opperNumber. It returns early with a toast when a
     * call is already active or the number is the user's own SIP id. Otherwise the room is created
     * on the server, and the activity or browser is opened later, in the asynchronous response
     * handler.
     */
    public static void createCall(final Context context, final String opperNumber) {
        LogHelper.d(TAG, "createCall - opperNumber = " + opperNumber);

        // On API 23 and later, CommUtil.checkExistNotification looks for a call notification with
        // a fixed id. Older versions fall back to the static flag on VOIPService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CommUtil.checkExistNotification(context, 33445)) {
                LogHelper.e(TAG, "now checkExistNotification true, another call reveived...phoneNumber : " + opperNumber);
                Toast.makeText(context, "통화 상태에서는 발신 할 수 없습니다.", Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            if (VOIPService.mIsNotificationReceiveCallAlive) {
                LogHelper.e(TAG, "now mIsNotificationReceiveCallAlive true, another call reveived...phoneNumber : " + opperNumber);
                Toast.makeText(context, "통화 상태에서는 발신 할 수 없습니다.", Toast.LENGTH_LONG).show();
                return;
            }
        }


        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        // Calling your own SIP id is refused before any request is made.
        if (userInfo.user_sip_id.equals(opperNumber)) {
            Toast.makeText(context, R.string.call_cannot_send_to_myself, Toast.LENGTH_SHORT).show();
            return;
        }

        // With Android's org.json, put with a null value removes the key instead of throwing. A
        // null token or opperNumber therefore yields a body without that field.
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("remote_device_id", opperNumber);
            sendData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_CREATE_CALL, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    // The whole success path, including startActivity, is inside one try. A 200
                    // reply without roomKey, for example, is only logged, and no call is opened.
                    JSONObject json = new JSONObject(result);
                    LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL = " + json.toString(2));

                    int code = json.getInt("code");
                    if (code == 200) {
                        String roomKey = json.getString("roomKey");

                        // The preference defaults to the same video_call_app string it is compared
                        // with, so an unset preference selects the in-app VideoCallActivity. Any
                        // other stored value takes the browser path with the response's url field.
                        String videoCallAppKey = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_video_call_app_key), context.getString(R.string.video_call_app));
                        if (TextUtils.equals(videoCallAppKey, context.getString(R.string.video_call_app))) {
                            final Intent intent = new Intent(context, VideoCallActivity.class);
                            // send_call marks the caller side. inviteType is call here, and sms or
                            // share in the sibling create methods.
                            intent.putExtra("call_action", "send_call");
                            intent.putExtra("oppNumber", opperNumber);
                            intent.putExtra("roomKey", roomKey);
                            intent.putExtra("inviteType", "call");
                            context.startActivity(intent);
                        } else {
                            String url = json.getString("url");
                            CommUtil.loadUrlByChrome(context, url);
                        }

                    } else {
                        // Non-200 codes start from the sms_cant_using_a_second message and
                        // override it only for 404, 410 and 480. For example, 480 shows
                        // video_call_opper_busy, while 500 keeps the default.
                        String toastString = context.getString(R.string.sms_cant_using_a_second);
                        if (code == 404) {
                            toastString = context.getString(R.string.video_call_send_error);
                        } else if (code == 410) { // NO ATALK NUMBER
                            toastString = context.getString(R.string.video_call_no_atalk_number);
                        } else if (code == 480) { // BUSY
                            toastString = context.getString(R.string.video_call_opper_busy);
                        }

                        if (toastString != null) {
                            Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "Exception REQUEST_DIRECT_WEB_RTC_CREATE_CALL " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Reports to the server that the call in roomKey was rejected. isInviteCall is forwarded as
     * the given string. The reply is not read, and no access token is included.
     */
    public static void rejectCall(final Context context, final String roomKey, final String opperNumber, final String isInviteCall) {
        LogHelper.d(TAG, "rejectCall roomKey[" + roomKey + "] opperNumber[" + opperNumber + "]");

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("remote_device_id", opperNumber);
            sendData.put("roomKey", roomKey);
            sendData.put("isInviteCall", isInviteCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_REJECT_CALL, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {

            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Same body as rejectCall, posted to the busy-call endpoint. The reply is not read.
     */
    public static void busyCall(final Context context, final String roomKey, final String opperNumber, final String isInviteCall) {
        LogHelper.d(TAG, "busyCall roomKey[" + roomKey + "] opperNumber[" + opperNumber + "]");

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("remote_device_id", opperNumber);
            sendData.put("roomKey", roomKey);
            sendData.put("isInviteCall", isInviteCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_BUSY_CALL, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {

            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }


    /**
     * Overload that creates the SMS-invited call without also texting the invite from this device.
     */
    public static void createCallBySms(final Context context, final String opperNumber) {
        createCallBySms(context, opperNumber, false);
    }

    /**
     * Creates an SMS-invited call. On code 200 it shows a toast, opens the call the same way
     * createCall does but with inviteType sms, and, when sendNativeSMS is true, sends the invite
     * link by SMS from this device. SendSmsPermissionListener passes true only after SEND_SMS is
     * granted.
     */
    public static void createCallBySms(final Context context, final String opperNumber, final boolean sendNativeSMS) {
        LogHelper.d(TAG, "createCallBySms - opperNumber = " + opperNumber);

        // Final because the response callback reads user_sip_id when sending the native SMS.
        final UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();


        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("remote_device_id", opperNumber);
            sendData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SMS, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SMS = " + json.toString(2));

                    int code = json.getInt("code");
                    if (code == 200) {
                        // The toast comes before roomKey is read, so it still shows if a malformed
                        // reply then throws.
                        Toast.makeText(context, R.string.video_call_send_sms, Toast.LENGTH_SHORT).show();

                        String roomKey = json.getString("roomKey");

                        String videoCallAppKey = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_video_call_app_key), context.getString(R.string.video_call_app));
                        if (TextUtils.equals(videoCallAppKey, context.getString(R.string.video_call_app))) {
                            final Intent intent = new Intent(context, VideoCallActivity.class);
                            intent.putExtra("call_action", "send_call");
                            intent.putExtra("oppNumber", opperNumber);
                            intent.putExtra("roomKey", roomKey);
                            intent.putExtra("inviteType", "sms");
                            context.startActivity(intent);
                        } else {
                            String url = json.getString("url");
                            CommUtil.loadUrlByChrome(context, url);
                        }


                        // Runs only if the launch above did not throw. For example, in browser
                        // mode a reply without url skips the SMS. It uses the roomKey returned by
                        // the server.
                        if (sendNativeSMS) {
                            sendInviteSMS_NativeSMS(context, userInfo.user_sip_id, opperNumber, roomKey);
                        }


                    } else {
                        // Error codes map to messages: 404 is a send error, 447 means no sendable
                        // SMS count, and 403 has its own text. Any other code shows
                        // sms_send_error_unknown.
                        String toastString = context.getString(R.string.sms_send_error_unknown);
                        if (code == 404) {
                            toastString = context.getString(R.string.video_call_send_error);
                        } else if (code == 447) {
                            toastString = context.getString(R.string.sms_sendable_count_0);
                        } else if (code == 403) {
                            toastString = context.getString(R.string.video_call_error_403);
                        }

                        if (toastString != null) {
                            Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "Exception REQUEST_DIRECT_WEB_RTC_CREATE_CALL " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Creates a call to be shared by link. On success the server's share_message goes to
     * VideoCallActivity; in browser mode the callee number is added to the returned url instead.
     */
    public static void createCallByShare(final Context context, final String opperNumber) {
        LogHelper.d(TAG, "createCallByShare - opperNumber = " + opperNumber);

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("remote_device_id", opperNumber);
            sendData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE = " + json.toString(2));

                    int code = json.getInt("code");
                    if (code == 200) {
                        String roomKey = json.getString("roomKey");
                        // Read before the branch, so a reply without share_message aborts the
                        // success path even in browser mode, where the value is not used.
                        String shareMessage = json.getString("share_message");

                        String videoCallAppKey = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_video_call_app_key), context.getString(R.string.video_call_app));
                        if (TextUtils.equals(videoCallAppKey, context.getString(R.string.video_call_app))) {
                            final Intent intent = new Intent(context, VideoCallActivity.class);
                            intent.putExtra("call_action", "send_call");
                            intent.putExtra("oppNumber", opperNumber);
                            intent.putExtra("roomKey", roomKey);
                            intent.putExtra("inviteType", "share");
                            intent.putExtra("share_message", shareMessage);
                            context.startActivity(intent);
                        } else {
                            String url = json.getString("url");
                            // Appended with &, so it joins the url's existing query. For example,
                            // a url ending in ?roomKey=abc becomes ?roomKey=abc&share_number=
                            // followed by opperNumber, unencoded.
                            url = url + "&share_number=" + opperNumber;
                            CommUtil.loadUrlByChrome(context, url);
                        }
                    } else {
                        // Every non-200 code gets this same generic toast.
                        Toast.makeText(context, R.string.sms_cant_using_a_second, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "Exception REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }


    /**
     * Fetches the user's call log and resolves the returned promise with the parsed entries.
     * Because it is never rejected, an empty list can mean either no history or a failed request.
     */
    public static Promise<ArrayList<VideoCallLogInfo>, String, String> getCallLog(Context context) {
        final Deferred<ArrayList<VideoCallLogInfo>, String, String> deferred = new DeferredObject<>();
        Promise<ArrayList<VideoCallLogInfo>, String, String> promise = deferred.promise();

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            sendData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_CALL_LOG, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                ArrayList<VideoCallLogInfo> videoCallLogInfoArrayList = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(result);
                    // The log field is read as a string and parsed into an array. Each element is
                    // then read with getString and parsed again, which works whether the element
                    // is a JSON string or an object, since getString stringifies objects.
                    String logString = json.getString("log");

                    JSONArray logArray = new JSONArray(logString);

                    // A JSONException on any entry jumps to the catch, keeping only the entries
                    // already added. For example, if entry 3 of 10 lacks call_duration, the
                    // promise resolves with entries 0 to 2.
                    for (int i = 0; i < logArray.length(); i++) {
                        JSONObject logJson = new JSONObject(logArray.getString(i));
                        VideoCallLogInfo videoCallLogInfo = new VideoCallLogInfo();
                        videoCallLogInfo.idx = logJson.getInt("idx");
                        videoCallLogInfo.local_device_id = logJson.getString("local_device_id");
                        videoCallLogInfo.remote_device_id = logJson.getString("remote_device_id");
                        videoCallLogInfo.call_connected = logJson.getString("call_connected");
                        videoCallLogInfo.call_type = logJson.getString("call_type");
                        videoCallLogInfo.create_type = logJson.getString("create_type");
                        videoCallLogInfo.call_duration = logJson.getInt("call_duration");
                        videoCallLogInfo.call_create_time = logJson.getString("call_create_time");
                        videoCallLogInfo.call_connect_time = logJson.getString("call_connect_time");
                        videoCallLogInfo.call_end_time = logJson.getString("call_end_time");

                        videoCallLogInfoArrayList.add(videoCallLogInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Outside the try, so partial and empty results still complete the promise.
                deferred.resolve(videoCallLogInfoArrayList);
            }

            @Override
            public void notifyErrorResult() {
                ArrayList<VideoCallLogInfo> videoCallLogInfoArrayList = new ArrayList<>();
                deferred.resolve(videoCallLogInfoArrayList);
            }
        });


        return promise;
    }

    /**
     * Asks the server to delete the log rows with the given idx values. The promise resolves with
     * "success" whenever a reply arrives, without reading its body, and with "fail" on a request
     * error.
     */
    public static Promise<String, String, String> deleteCall(Context context, List<Integer> idxs) {
        LogHelper.d(TAG, "deleteCall");

        final Deferred<String, String, String> deferred = new DeferredObject<>();
        Promise<String, String, String> promise = deferred.promise();

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("local_device_id", userInfo.user_sip_id);
            JSONArray idxsArray = new JSONArray();
            // An empty list sends an empty array. A null element throws NullPointerException from
            // intValue, which this JSONException catch does not handle.
            for (Integer idx : idxs) {
                idxsArray.put(idx.intValue());
            }
            sendData.put("idxs", idxsArray);

            sendData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DIRECT_WEB_RTC_DELETE_CALL, sendData);
        volleyHttpRequest.setRequestTimeOut(10000);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                deferred.resolve("success");
            }

            @Override
            public void notifyErrorResult() {
                deferred.resolve("fail");
            }
        });


        return promise;
    }

    public static void setCallTypeImage(ImageView ivCallType, VideoCallLogInfo videoCallLogInfo) {
        String callType = videoCallLogInfo.call_type;

        if (callType.equalsIgnoreCase("O")) {
            ivCallType.setBackgroundResource(R.drawable.ic_call_outgoing_orange_24);
        } else if (callType.equalsIgnoreCase("I")) {
            ivCallType.setBackgroundResource(R.drawable.ic_call_incoming_green_24);
        } else if (callType.equalsIgnoreCase("R")) {
            ivCallType.setBackgroundResource(R.drawable.ic_call_noanswer_red_24);
        } else if (callType.equalsIgnoreCase("BR")) {
            ivCallType.setBackgroundResource(R.drawable.ic_call_noanswer_red_24);
        } else if (callType.equalsIgnoreCase("M")) {
            ivCallType.setBackgroundResource(R.drawable.ic_call_missed_red_24);
        } else {
            ivCallType.setBackgroundResource(R.drawable.ic_close_black_24);
        }
    }

    /**
     * Uses the same codes as setCallTypeImage, but BR gets its own reject/block text instead of
     * sharing R's. Unknown codes show call_user_unknown.
     */
    public static void setCallTypeText(Context context, TextView tvCallType, VideoCallLogInfo videoCallLogInfo) {
        String callType = videoCallLogInfo.call_type;

        if (callType.equalsIgnoreCase("O")) {
            tvCallType.setText(context.getString(R.string.call_type_o));
        } else if (callType.equalsIgnoreCase("I")) {
            tvCallType.setText(context.getString(R.string.call_type_i));
        } else if (callType.equalsIgnoreCase("R")) {
            tvCallType.setText(context.getString(R.string.call_type_r));
        } else if (callType.equalsIgnoreCase("M")) {
            tvCallType.setText(context.getString(R.string.call_type_m));
        } else if (callType.equalsIgnoreCase("BR")) {
            tvCallType.setText(context.getString(R.string.video_call_reject_block));
        } else {
            tvCallType.setText(context.getString(R.string.call_user_unknown));
        }
    }


    public static void sendUpdateVideoCallLogBR(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_VIDEO_CALL_LOG);
        // Delivered only to receivers registered in this process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers of ACTION_MISSED_VIDEO_CALL_EVENT read the room key and caller number from these
     * two extras.
     */
    public static void sendMissedVideoCallBR(Context context, String roomKey, String fromNumber) {
        Intent intent = new Intent(ACTION_MISSED_VIDEO_CALL_EVENT);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("from_number", fromNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Texts the invite link from the device's default SMS subscription. The sender is named by
     * their organization username when fromNumber matches a known contact, otherwise by the raw
     * number. context is used only for that lookup.
     */
    public static void sendInviteSMS_NativeSMS(Context context, String fromNumber, String toNumber, String roomKey) {
        SmsManager smsManager = SmsManager.getDefault();

        String remoteNumber = null;

        OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(fromNumber);
        if (orgUserInfo != null) {
            remoteNumber = orgUserInfo.username;
        } else {
            remoteNumber = fromNumber;
        }


        StringBuilder sb = new StringBuilder();

        sb.append("[SKYRTC 영상통화]").append("\n");
        sb.append(remoteNumber).append("님이 영상 통화를 요청하였습니다. 아래 URL을 클릭하시면 영상통화로 연결됩니다.").append("\n");
        // The link targets port 9815 on the HTTPS server address, with the room key and the
        // recipient number as query parameters.
        sb.append(ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/video_call.html?roomKey=" + roomKey + "&number=" + toNumber);

        // divideMessage splits text longer than one SMS into parts, and the multipart send
        // delivers them as a single message. Null sent and delivery intents mean the outcome is
        // not reported back.
        ArrayList<String> messageList = smsManager.divideMessage(sb.toString());
        smsManager.sendMultipartTextMessage(toNumber, null, messageList, null, null);
    }


    /**
     * Opens the system chooser with shareMessage as plain text, also set as EXTRA_TITLE. The null
     * chooser title leaves the system's default heading.
     */
    public static void sendShareVideoCall(Context context, String shareMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareMessage);

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        context.startActivity(shareIntent);
    }
}

/*
 * Checks with the server whether an incoming call identified by uuid should go ahead, and if so
 * looks up who is calling. startReceiveCallAction calls requestCallCheck, which posts the stored
 * user's SIP id to the call-check address and turns the JSON reply into a promise. That promise is
 * resolved with a CallCheckResponse when the server says yes, resolved with null when it says no,
 * and rejected on a parse error or a network failure. For a non-null response, the displayId and
 * the phone number go to RequestUtils.findCallUserFromServer, and on success the receive-call
 * popup preference is read and logged.
 */
package kr.ne.pridania.CallUI;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONObject;

public class CallProcess_over_ROS {
    private static final String TAG = CallProcess_over_ROS.class.getSimpleName();

    /**
     * Result of a positive call check: the media type is decided from video_sdp, and displayId
     * stays null when the reply has no display key.
     */
    static class CallCheckResponse
    {
        public PridaniaRTC.RTCType rtcType;
        public String displayId;
    }

    /**
     * synchronized locks on the class only while the two requests are being set up; the done and
     * fail callbacks run later, outside that lock.
     */
    synchronized public static void startReceiveCallAction(Context context, String phoneNumber, String uuid, String from) {
        LogHelper.d(TAG, "startReceiveCallAction phoneNumber["+phoneNumber+"], uuid["+uuid+"], from["+from+"]");

        Promise<CallProcess_over_ROS.CallCheckResponse, String, String> promise_check = requestCallCheck(context, uuid);

        promise_check.done(new DoneCallback<CallCheckResponse>() {
            @Override
            public void onDone(CallCheckResponse response) {
                if (response != null) {
                    // Reached only for a yes answer, since a no answer resolves with null; the
                    // server's display id and the caller's phone number together select the user
                    // to look up.
                    Promise<String, String, String> promise_req_call_user_from_server = RequestUtils.findCallUserFromServer(context, phoneNumber, response.displayId);
                    promise_req_call_user_from_server.done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String call_user_name) {
                            // Read only after the caller lookup has succeeded, so the popup type
                            // always belongs to a confirmed call.
                            int popupType = SharedPreferenceManager.getReceiveCallPopupPreference(context);
                            LogHelper.d(TAG, "startReceiveCallAction - Start Receive Call Screen... popupType : " + popupType);
                        }
                    });

                }
            }

        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String strMessage) {
                // Reached when requestCallCheck rejects; strMessage is then either the exception's
                // message or the literal network err.
                LogHelper.e(TAG, "startReceiveCallAction - ERR = " + strMessage);

            }
        });
    }

    /**
     * Returns at once with a pending promise, which Volley later settles through notifyResult or
     * notifyErrorResult. A stored UserInfo row is required, because its user_sip_id is the only
     * request parameter.
     */
    public static Promise<CallCheckResponse, String, String> requestCallCheck(Context context, final String uuid) {
        Deferred<CallCheckResponse, String, String> deferred;
        deferred = new DeferredObject<>();
        Promise <CallCheckResponse, String, String> promise = deferred.promise();

        UserInfo item_userInfo = DBManager.getInstance(context).selectUserInfo();

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", item_userInfo.user_sip_id);

        LogHelper.d(TAG, "REQUEST_CALL_CHECK START");
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CALL_CHECK, params);

        volleyHttpRequest.setRequestTimeOut(10000);

        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {

            @Override
            public void notifyResult(String resultJson) {
                try {
                    JSONObject jsonObj = new JSONObject(resultJson);
                    LogHelper.d(TAG, "REQUEST_CALL_CHECK = " + jsonObj.toString(2));

                    // A missing response key counts as no, so only the exact, case-sensitive
                    // string yes lets the call proceed; a reply such as Yes or true resolves with
                    // null.
                    String valueResponse = jsonObj.has("response") ?  jsonObj.getString("response") : "no";

                    final String STRING_RESULT_YES = "yes";

                    boolean mCallGoYn = false;
                    if (valueResponse.equals(STRING_RESULT_YES)) {
                        mCallGoYn = true;
                    }

                    if (mCallGoYn) {
                        LogHelper.e(TAG, "REQUEST_CALL_CHECK - yes call : "+uuid);
                        CallCheckResponse result = new CallCheckResponse();

                        String valueDisplay = jsonObj.has("display") ? jsonObj.getString("display") : null;
                        // A missing video_sdp defaults to the -1 sentinel, which keeps AUDIO; any
                        // other value, even an empty string, selects VIDEO. For example, response
                        // yes with video_sdp -1 gives AUDIO, and response yes with video_sdp abc
                        // gives VIDEO.
                        String videoSdp = jsonObj.has("video_sdp") ? jsonObj.getString("video_sdp") : "-1";

                        result.rtcType = PridaniaRTC.RTCType.AUDIO;
                        if (!"-1".equals(videoSdp)) {
                            result.rtcType = PridaniaRTC.RTCType.VIDEO;
                        }
                        result.displayId = valueDisplay;
                        deferred.resolve(result);
                    } else {
                        LogHelper.e(TAG, "REQUEST_CALL_CHECK - no call : "+uuid);
                        // A no answer is a success carrying null rather than a rejection, so done
                        // handlers must null-check the value.
                        deferred.resolve(null);
                    }

                } catch (Exception exception) {
                    LogHelper.e(TAG, "REQUEST_CALL_CHECK - Exception : " + exception.getMessage());

                    // Covers malformed JSON and fields of the wrong type; getMessage can return
                    // null, so the fail value can be null.
                    deferred.reject(exception.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "REQUEST_CALL_CHECK - network err");

                deferred.reject("network err");
            }
        });
        return promise;
    }

}

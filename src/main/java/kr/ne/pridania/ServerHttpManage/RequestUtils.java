/*
 * Static helpers that build request data from the locally stored user record, shared preferences
 * and the shared token object. They send that data through VolleyHttpRequest, keyed by numeric
 * request codes, and handle replies by writing to preferences or the local DB, by calling a
 * callback, or by resolving a jdeferred promise. A token refresh is the first step of
 * findCallUserFromServer, which then runs a number-name lookup and a display-id lookup in parallel
 * and merges their names. Business-message sending takes two requests: an "allowed" check, then
 * the send. The send reads the flags, intervals and message texts that the two server-fetch
 * methods store in preferences.
 */
package kr.ne.pridania.ServerHttpManage;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.DeferredManager;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;
import org.jdeferred2.impl.DeferredObject;
import org.jdeferred2.multiple.MultipleResults;
import org.jdeferred2.multiple.OneReject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and state is shared only through DBManager,
 * SharedPreferenceManager and the FirebaseTokenManager singleton.
 */
public class RequestUtils {
    private static final String TAG = "RequestUtils";

    /**
     * Receives the outcome of getNewAccessToken. isNewToken is true only after a reply with code
     * 200 and result ok, and data is non-null only in that case; every other path passes false and
     * null.
     */
    public interface NewTokenRequestInterface {
        void notifyNewToken(boolean isNewToken, FirebaseTokenManager data);
    }

    /**
     * Requests fresh tokens using the stored user id and password. The callback gets exactly one
     * notifyNewToken for a logged-out user, for a server reply, for an unparsable reply, or for a
     * transport error. It gets none if building the body throws, so a caller waiting on it can be
     * left hanging in that case.
     */
    public static void getNewAccessToken(final Context context, final NewTokenRequestInterface callback, String from) {
        // The from argument is used only in this log line, to record which caller asked for the
        // refresh.
        LogHelper.d(TAG, "RequestUtils.getNewAccessToken from = " + from);
        // A logged-out state sends no request and the callback hears false at once. The 400 branch
        // below clears this flag, so after such a reply every later call stops here.
        if(!SharedPreferenceManager.getLoginStatus(context)) {
            LogHelper.d(TAG, "user not login status");
            if(callback != null) callback.notifyNewToken(false, null);
            return;
        }
        // The numeric code is handed straight to the VolleyHttpRequest constructor, which decides
        // what it maps to.
        final int REQUEST_GET_NEW_ACCESS_TOKEN = 1200;
        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", info.user_id);
            jsonObject.put("password", info.user_pswd);
        } catch (Exception e) {
            LogHelper.e(TAG, "error getNewAccessToken " + e.getMessage());
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_GET_NEW_ACCESS_TOKEN, jsonObject);
        // The timeout here is 10000; the two name lookups further down use 5000.
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Missing keys become empty strings, so a reply without them falls into the
                    // failure branch rather than throwing.
                    String result = json.has("result") ? json.getString("result") : "";
                    String code = json.has("code") ? json.getString("code") : "";
                    // the response carries tokens, so only code and result are logged
                    LogHelper.d(TAG, "REQUEST_GET_NEW_ACCESS_TOKEN code = " + code + ", result = " + result);
                    // Both checks are case-insensitive: code "200" with result "OK" passes. Code
                    // "200" with result "fail", or a missing code, goes to the else branch.
                    if(code.equalsIgnoreCase("200") && result.equalsIgnoreCase("ok")) {
                        // The shared singleton is changed in place and then handed to the
                        // callback, so every other getInstance reader sees the new values. A field
                        // missing from the reply keeps its earlier value.
                        FirebaseTokenManager newTokenData = FirebaseTokenManager.getInstance();
                        if(json.has("fbtoken")) newTokenData.setFBTOKEN(json.getString("fbtoken"));
                        if(json.has("access_token")) {
                            newTokenData.setACCESS_TOKEN(json.getString("access_token"));
                            // Of the received fields, only the access token is also written to
                            // preferences here; the others live only on the singleton.
                            SharedPreferenceManager.setAccessTokenPreferences(context, newTokenData.getACCESS_TOKEN());
                        }
                        if(json.has("refresh_token")) newTokenData.setREFRESH_TOKEN(json.getString("refresh_token"));
                        if(json.has("expires_in")) newTokenData.setEXPIRES_IN(json.getString("expires_in"));

                        if(callback != null) callback.notifyNewToken(true, newTokenData);
                    } else {
                        LogHelper.d(TAG, "REQUEST_GET_NEW_ACCESS_TOKEN fail...");
                        // Only code 400 changes the login flag; other failure codes just report
                        // false.
                        if(code.equalsIgnoreCase("400")) {
                            LogHelper.e(TAG, "user not found code 400, so force set log off");
                            SharedPreferenceManager.setLoginStatus(context, false);
                        }
                        if(callback != null) callback.notifyNewToken(false, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_NEW_ACCESS_TOKEN = " + e.getMessage());
                    if(callback != null) callback.notifyNewToken(false, null);
                }
            }

            // On a transport error the callback is told that no new token was obtained.
            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "REQUEST_GET_NEW_ACCESS_TOKEN notifyErrorResult");
                if(callback != null) callback.notifyNewToken(false, null);
            }
        });
    }

    /**
     * Sends the stored name-card terms agreement as 1 or 0 together with the user id and current
     * access token. The reply is not read.
     */
    public static void updateConfirmNameCard(final Context context) {
        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        boolean confirm = SharedPreferenceManager.getAgreeNamecardTerm(context);

        final int REQUEST_UPDATE_CONFIRM = 1101;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", info.user_id);
            jsonObject.put("confirm", confirm ? 1 : 0);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_UPDATE_CONFIRM, jsonObject);
        // With a null listener, nothing in this class observes the outcome of the request.
        request.request(null);
    }

    /**
     * Unlike most calls here, the user id and token travel in a header map, through the
     * VolleyHttpRequest constructor overload that takes a Map.
     */
    public static void checkNameCardEnable(final Context context) {
        UserInfo info = DBManager.getInstance(context).selectUserInfo();

        Map<String, String> headers = new HashMap<>();
        headers.put("userid", info.user_id);
        headers.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        final int REQUEST_CHECK_NAMECARD_ENABLE = 1102;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_CHECK_NAMECARD_ENABLE, headers);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_CHECK_NAMECARD_ENABLE = " + json.toString(2));
                    // Missing fields default to 0: a reply without namecard_enable but with code
                    // 200 stores false.
                    int code = json.has("code") ? json.getInt("code") : 0;
                    int namecard_enable = json.has("namecard_enable") ? json.getInt("namecard_enable") : 0; // 1 : 발송가능, 0 : 발송불가
                    // The preference changes only on code 200. Any other code, a parse error or a
                    // transport error leaves the stored value as it was.
                    if(code == 200) {
                        SharedPreferenceManager.setNameCardSendEnablePreference(context, (namecard_enable == 1));
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_CHECK_NAMECARD_ENABLE " + e.getMessage());
                }
            }

            // Transport errors are ignored, so the previous name-card preference stays in force.
            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Fetches the check-message target number and count and stores them in the local DB. Only the
     * access token is sent, as a header.
     */
    public static void getNamecardCheckMsgInfo(final Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        final int REQUEST_GET_CHECK_MSG_INFO = 1103;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_GET_CHECK_MSG_INFO, headers);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_GET_CHECK_MSG_INFO = " + json.toString(2));
                    int code = json.has("code") ? json.getInt("code") : 0;
                    if(code == 200) {
                        // The info field holds a JSON document encoded as a string, so it is
                        // parsed a second time into infoObj.
                        String infoStr = json.getString("info");
                        JSONObject infoObj = new JSONObject(infoStr);
                        // getString throws when TO_NUMBER or CHECK_CNT is absent, which skips the
                        // DB update and lands in the catch.
                        String toNumber = infoObj.getString("TO_NUMBER");
                        String checkCount = infoObj.getString("CHECK_CNT");

                        if(toNumber != null && checkCount != null) {
                            // Both values are stored as strings; the third argument is passed as
                            // null.
                            DBManager.getInstance(context).updateCheckMsgInfo(toNumber, checkCount, null);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_CHECK_MSG_INFO " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Sends the badge type given by the caller along with the user's SIP id and token. The reply
     * is only logged.
     */
    public static void resetVmsFaxBadgeCnt(final Context context, final int type) {
        UserInfo info = DBManager.getInstance(context).selectUserInfo();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("user_number", info.user_sip_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {}

        final int REQUEST_VMS_FAX_BADGE_RESET = 1203;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_VMS_FAX_BADGE_RESET, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                LogHelper.d(TAG, "type : " + type + " REQUEST_VMS_FAX_BADGE_RESET  = " + response);
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * 담당번호 부재중 문자 발송
     */
    public static void sendBizMessage(final Context context, final String phoneNumber, final String gdnNumber) {
        // Any non-zero flag lets sending go ahead; requestGetBizSmsSendOptonFromServer stores this
        // flag as 1 or 0.
        int bizSmsUseFlag = SharedPreferenceManager.getBizSmsUseFlag(context);
        if(bizSmsUseFlag == 0) {
            LogHelper.d(TAG, "sendBizMessage getBizSmsUseFlag false");
            return;
        }
        LogHelper.d(TAG, "sendBizMessage = " + phoneNumber);
        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        // The sender is user_sip_id only when rcc_use is exactly "N". Any other value, including
        // null, picks rcc_dn. "N".equals avoids a null dereference.
        String userSipId = "N".equals(info.rcc_use) ? info.user_sip_id : info.rcc_dn;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_user", userSipId);
            jsonObject.put("dest_num", phoneNumber);
            // The interval is stored as text and parsed here. A non-numeric value throws inside
            // the try, so company and oauth_token are never put, and the check request goes out
            // without them.
            jsonObject.put("interval", Integer.parseInt(SharedPreferenceManager.getBizSmsInterval(context)));
            jsonObject.put("company", info.company);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {}

        // The first of two steps: this request asks whether a message may go to dest_num, given
        // the interval. The send itself happens only in requestSendBizMessage.
        final int REQUEST_CHECK_BIZ_SMS_ENABLE = 1274;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_CHECK_BIZ_SMS_ENABLE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_CHECK_BIZ_SMS_ENABLE = " + json.toString(2));
                    int code = json.has("code") ? json.getInt("code") : 0;
                    String result = json.has("result") ? json.getString("result") : "";
                    // Both conditions must hold, and the comparison is case-sensitive: code 200
                    // with "Allowed" does not send.
                    if(code == 200 && "allowed".equals(result)) {
                        requestSendBizMessage(context, phoneNumber, gdnNumber);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_CHECK_BIZ_SMS_ENABLE " + e.getMessage());
                }
            }

            // A transport error on the check means no message is sent and nothing is retried.
            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * The second step of sendBizMessage. It quits without a request when no SMS DN is stored or
     * MainMenu2.isSupportParseSms is false, and otherwise builds the message from the normal
     * (non-missed) preference texts.
     */
    private static void requestSendBizMessage(final Context context, final String phoneNumber, final String gdnNumber) {
        String mySmsDN = SharedPreferenceManager.getMySmsDN(context);
        if(mySmsDN == null || mySmsDN.isEmpty()) {
            LogHelper.e(TAG, "The User have no sms dn");
            return;
        }

        if(!MainMenu2.isSupportParseSms(context)) {
            LogHelper.e(TAG, "The User not support SMS");
            return;
        }

        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        String messageTitle = SharedPreferenceManager.getBizSmsMessageTitle(context);
        String messageBody = SharedPreferenceManager.getBizSmsMessageBody(context);
        String messageImage = SharedPreferenceManager.getBizSmsMessageImage(context);
        // The path is built even when messageImage is null or empty. It only reaches the body
        // inside the attachment branch, which requires a non-empty image.
        String messageImagePath = ServerAddress.MMS_UPLOAD_URL + messageImage;

        // 1275 is the default request code; it becomes 1276 only when an attachment object is
        // added below.
        int requestCode = 1275;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_user", mySmsDN);
            // The stored SMS DN is sent both as sender and as callback number.
            jsonObject.put("callback_no", mySmsDN);
            jsonObject.put("to_user", phoneNumber);
            jsonObject.put("user_type", info.payment_type);
            jsonObject.put("title", messageTitle);
            jsonObject.put("msg", messageBody);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            // An attachment needs both the feature check from FunctionMenu and a non-empty stored
            // image name. If either is missing, the text-only code and body are kept.
            if(FunctionMenu.isSupportBizSmsUseMMS(context) && messageImage != null && !messageImage.isEmpty()) {
                requestCode = 1276;
                JSONObject imageObject = new JSONObject();
                imageObject.put("upload_file", messageImage);
                imageObject.put("upload_path", messageImagePath);
                jsonObject.put("attach1", imageObject);
            }
        } catch (Exception e) {}

        // The code chosen above, 1275 or 1276, decides which request VolleyHttpRequest sends.
        VolleyHttpRequest request = new VolleyHttpRequest(requestCode, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestSendBizMessage = " + json.toString(2));
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestSendBizMessage " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * 부재중 문자 발송
     */
    public static void sendMissedBizMessage(final Context context, final String phoneNumber, final String gdnNumber) {
        // Works like sendBizMessage, but uses the missed-call flag and interval preferences and
        // adds gdn_num when a GDN number is given.
        int bizSmsUseFlag = SharedPreferenceManager.getBizSmsMissedUseFlag(context);
        if(bizSmsUseFlag == 0) {
            LogHelper.d(TAG, "sendMissedBizMessage getBizSmsUseFlag false");
            return;
        }
        LogHelper.d(TAG, "sendMissedBizMessage = " + phoneNumber);
        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        String userSipId = "N".equals(info.rcc_use) ? info.user_sip_id : info.rcc_dn;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_user", userSipId);
            jsonObject.put("dest_num", phoneNumber);
            // As in sendBizMessage, a non-numeric stored interval stops the body early: company,
            // token and gdn_num are then left out.
            jsonObject.put("interval", Integer.parseInt(SharedPreferenceManager.getBizSmsMissedInterval(context)));
            jsonObject.put("company", info.company);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            // gdn_num is left out for null or empty input, so the check body then has only the
            // base fields.
            if(gdnNumber != null && !gdnNumber.isEmpty()) jsonObject.put("gdn_num", gdnNumber);
        } catch (Exception e) {}

        // Uses the same check code, 1274, as sendBizMessage; the bodies differ by the optional
        // gdn_num.
        final int REQUEST_CHECK_BIZ_SMS_ENABLE = 1274;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_CHECK_BIZ_SMS_ENABLE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_CHECK_BIZ_SMS_ENABLE = " + json.toString(2));
                    int code = json.has("code") ? json.getInt("code") : 0;
                    String result = json.has("result") ? json.getString("result") : "";
                    // Only code 200 with the exact result "allowed" leads to the missed-message
                    // send.
                    if(code == 200 && "allowed".equals(result)) {
                        requestSendMissedBizMessage(context, phoneNumber, gdnNumber);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_CHECK_BIZ_SMS_ENABLE " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * The second step of sendMissedBizMessage. It has the same guards and attachment rule as
     * requestSendBizMessage, but reads the missed-message title, body and image, and forwards
     * gdn_num.
     */
    private static void requestSendMissedBizMessage(final Context context, final String phoneNumber, final String gdnNumber) {
        String mySmsDN = SharedPreferenceManager.getMySmsDN(context);
        if(mySmsDN == null || mySmsDN.isEmpty()) {
            LogHelper.e(TAG, "The User have no sms dn");
            return;
        }

        if(!MainMenu2.isSupportParseSms(context)) {
            LogHelper.e(TAG, "The User not support SMS");
            return;
        }

        UserInfo info = DBManager.getInstance(context).selectUserInfo();
        String messageTitle = SharedPreferenceManager.getBizSmsMissedMessageTitle(context);
        String messageBody = SharedPreferenceManager.getBizSmsMissedMessageBody(context);
        String messageImage = SharedPreferenceManager.getBizSmsMissedMessageImage(context);
        // As in requestSendBizMessage, this path is only used when the missed image name is
        // non-empty.
        String messageImagePath = ServerAddress.MMS_UPLOAD_URL + messageImage;

        int requestCode = 1275;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_user", mySmsDN);
            jsonObject.put("callback_no", mySmsDN);
            jsonObject.put("to_user", phoneNumber);
            jsonObject.put("user_type", info.payment_type);
            jsonObject.put("title", messageTitle);
            jsonObject.put("msg", messageBody);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            // gdn_num is put before the attachment, so it is present in both the 1275 and the 1276
            // body.
            if(gdnNumber != null && !gdnNumber.isEmpty()) jsonObject.put("gdn_num", gdnNumber);
            // Needs both the MMS feature check and a non-empty image name; otherwise the request
            // stays at 1275.
            if(FunctionMenu.isSupportBizSmsUseMMS(context) && messageImage != null && !messageImage.isEmpty()) {
                requestCode = 1276;
                JSONObject imageObject = new JSONObject();
                imageObject.put("upload_file", messageImage);
                imageObject.put("upload_path", messageImagePath);
                jsonObject.put("attach1", imageObject);
            }
        } catch (Exception e) {}

        VolleyHttpRequest request = new VolleyHttpRequest(requestCode, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestSendMissedBizMessage = " + json.toString(2));
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestSendMissedBizMessage " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * 서버에 있는 담당번호 자동 부재중 문자 발송 옵션 가져오기
     */
    public static void requestGetBizSmsSendOptonFromServer(final Context context, String userId) {
        // Copies the server's business-message options into preferences, and the send methods read
        // them later. Preferences are written only on code 200.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException this method returns without sending anything.
            return;
        }
        final int REQUEST_PREFERENCE_BIZSMS = 1270;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_PREFERENCE_BIZSMS, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    int code = json.has("code") ? json.getInt("code") : 0;
                    if(code == 200) {
                        // Only the exact text "1" enables sending; any other value stores 0.
                        int useFlag = ("1".equals(json.getString("bizSmsEnable")) ? 1 : 0);
                        SharedPreferenceManager.setBizSmsUseFlag(context, useFlag);

                        // The interval is stored as received, as text. The senders later parse it
                        // with Integer.parseInt.
                        String interval = json.getString("bizSmsInterval");
                        SharedPreferenceManager.setBizSmsInterval(context, interval);

                        // The IO flag is stored here, but no method in this class reads it.
                        String ioFlag = json.getString("bizSmsIOFlag");
                        SharedPreferenceManager.setBizSmsIOFlag(context, ioFlag);

                        // The preferences are written one by one. If a missed-call key is absent,
                        // getString throws after the normal-call values were already saved,
                        // leaving the two sets out of step.
                        useFlag = ("1".equals(json.getString("bizSmsEnable_missed")) ? 1 : 0);
                        SharedPreferenceManager.setBizSmsMissedUseFlag(context, useFlag);

                        interval = json.getString("bizSmsInterval_missed");
                        SharedPreferenceManager.setBizSmsMissedInterval(context, interval);
                    } else {
                        // Any code other than 200 leaves all five preferences unchanged.
                        LogHelper.e(TAG, "requestGetBizSmsSendOptonFromServer can't biz sms send option");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestGetBizSmsSendOptonFromServer " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * 서버에 있는 담당번호 자동 부재중 문자 내용 가져오기
     */
    public static void requestGetBizSmsMessageFromServer(final Context context, String userId) {
        // Copies the server's message texts, for both normal and missed-call messages, into the
        // preferences that the send methods read.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final int REQUEST_PREFERENCE_BIZSMS = 1272;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_PREFERENCE_BIZSMS, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    int code = json.has("code") ? json.getInt("code") : 0;
                    if(code == 200) {
                        String title = json.getString("bizSmsTitle");
                        // A title that comes back as the text "null" is stored as an empty string,
                        // so the send body carries "" instead of that word.
                        title = "null".equals(title) ? "" : title;

                        String body = json.getString("bizSmsBody");
                        body = "null".equals(body) ? "" : body;

                        // An empty stored image later turns off the attachment branch in the send
                        // methods.
                        String image = json.getString("bizSmsImage");
                        image = "null".equals(image) ? "" : image;

                        // The normal set is saved before any missed-call field is read, so a
                        // missing missed-call key leaves only the normal set updated.
                        SharedPreferenceManager.setBizSmsMessageTitle(context, title);
                        SharedPreferenceManager.setBizSmsMessageBody(context, body);
                        SharedPreferenceManager.setBizSmsMessageImage(context, image);

                        title = json.getString("bizSmsTitle_missed");
                        title = "null".equals(title) ? "" : title;

                        body = json.getString("bizSmsBody_missed");
                        body = "null".equals(body) ? "" : body;

                        image = json.getString("bizSmsImage_missed");
                        image = "null".equals(image) ? "" : image;

                        SharedPreferenceManager.setBizSmsMissedMessageTitle(context, title);
                        SharedPreferenceManager.setBizSmsMissedMessageBody(context, body);
                        SharedPreferenceManager.setBizSmsMissedMessageImage(context, image);
                    } else {
                        // On a non-200 code every stored message preference keeps its previous
                        // value.
                        LogHelper.e(TAG, "requestGetBizSmsMessageFromServer can't get biz sms message info");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestGetBizSmsMessageFromServer " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * 상대방의 Display ID와 전화번호를 통해서 가장 유력한 정보를 가져와서 이름을 리턴
     * 1. 전화번호로 등록됭니 이름이 가장 높은 우선순위
     * 2. 전화번호가 등록되어 있지 않는다면, GDN/AccessCode 등의 이름을 가져옴
     * 3. 전화번호, Display ID 둘다 이름이 없다면 전화번호로 디바이스 연락저에서 이름을 찾는다.
     * 디바이스 연락처에서 이름을 찾았다면 그 이름을 표시하고, 그래도 이름을 못찾았다면 null을 리턴
     */
    public static Promise<String, String, String> findCallUserFromServer(final Context context, final String oppNumber, final String displayId) {
        // Every path below resolves the deferred, and none rejects it. A caller waiting on the
        // promise sees failure as a null value and needs no fail handler.
        final Deferred<String, String, String> deferred = new DeferredObject<>();
        final Promise<String, String, String> promise = deferred.promise();

        LogHelper.d(TAG, "findCallUserInfoFromServer oppNumber[" + oppNumber + "], displayId[" + displayId + "]");
        // The token is refreshed first, and both lookups use the returned access token rather than
        // the previously stored one.
        getNewAccessToken(context, new NewTokenRequestInterface() {
                    @Override
                    public void notifyNewToken(boolean isNewToken, FirebaseTokenManager data) {
                        if (isNewToken) {
                            DeferredManager dm = new DefaultDeferredManager();
                            // Both lookups are started before anything waits, so they run at the
                            // same time; when() then waits for both to settle.
                            Promise<String, String, String> callNumberPromise = findCallNumberName(context, oppNumber, data.getACCESS_TOKEN());
                            Promise<String, String, String> gdnNumberPromise = findGDNNumberName(context, displayId, data.getACCESS_TOKEN());
                            // A raw List<Promise> fits the when() overload that takes a list of
                            // promises.
                            List<Promise> promises = new ArrayList<>();
                            promises.add(callNumberPromise);
                            promises.add(gdnNumberPromise);
                            dm.when(promises)
                                    .done(new DoneCallback<MultipleResults>() {
                                        @Override
                                        public void onDone(MultipleResults result) {
                                            // Result indexes follow the order of the adds above: 0
                                            // is the number lookup and 1 is the display-id lookup.
                                            String callNumberName = (String) result.get(0).getValue();
                                            String gdnNumberName = (String) result.get(1).getValue();

                                            // Example: "A" and "B" give "A(B)". "A" with no GDN
                                            // name and oppNumber "1234" gives "A(1234)". No number
                                            // name with GDN name "B" gives "B(1234)". Two nulls
                                            // resolve null.
                                            String returnName = null;
                                            if (callNumberName != null && gdnNumberName != null) {
                                                returnName = callNumberName + "(" + gdnNumberName+ ")";
                                            } else if(callNumberName != null) {
                                                returnName = callNumberName + "(" + oppNumber+ ")";
                                            } else if(gdnNumberName != null) {
                                                returnName = gdnNumberName + "(" + oppNumber+ ")";
                                            }

                                            LogHelper.e(TAG, "findCallUserFromServer returnName = " + returnName);
                                            deferred.resolve(returnName);
                                        }
                                    }).fail(new FailCallback<OneReject<?>>() {
                                // A rejection from either lookup resolves null instead of passing
                                // the rejection on.
                                @Override
                                public void onFail(OneReject<?> result) {
                                    deferred.resolve(null);
                                }
                            });
                        } else {
                            // When the refresh fails, neither lookup is started and the caller
                            // gets null.
                            deferred.resolve(null);
                        }
                    }
                }, "findCallUserFromServer");

        return promise;
    }

    // 상대방의 이름을 서버로 부터 가져온다.
    public static Promise<String, String, String> findCallNumberName(final Context context, final String number, String token) {
        // Resolves a name for number: first from the server reply, then from the device contacts.
        // Like the other promise helpers here it never rejects; failure resolves null.
        final Deferred<String, String, String> deferred = new DeferredObject<>();
        final Promise<String, String, String> promise = deferred.promise();

        UserInfo info = DBManager.getInstance(context).selectUserInfo();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("num", number);
            jsonObject.put("company", info.company);
            jsonObject.put("userid", info.user_id);
            jsonObject.put("member_type", info.member_type);
            jsonObject.put("oauth_token", token);
        } catch (Exception e) {
        }

        final int REQUEST_GET_CALL_NUMBER_NAME = 1400;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_GET_CALL_NUMBER_NAME, jsonObject);
        // The shorter timeout keeps the combined lookup in findCallUserFromServer from waiting as
        // long as the token refresh may.
        request.setRequestTimeOut(5000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                String username = null;
                try {
                    // The reply is read as a JSON array and only the first element's username is
                    // used. An empty array, a non-array reply or a missing key leaves username
                    // null.
                    JSONArray jsonArray = new JSONArray(response);
                    int json_size = jsonArray.length();
                    if (json_size > 0) {
                        JSONObject json = jsonArray.getJSONObject(0);
                        if(json.has("username")) username = json.getString("username");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error findCallNumberName " + e.getMessage());
                }

                // The device contacts are searched only when the server gave no name, so a server
                // name always wins.
                if(username == null) {
                    try {
                        String contactName = CallUtil.getContactNameByNumber(context, number);
                        if(contactName != null) {
                            username = contactName;
                        }
                    } catch (Exception e) {}
                }
                LogHelper.d(TAG, "findCallNumberName = " + username);

                deferred.resolve(username);
            }

            @Override
            public void notifyErrorResult() {
                // A transport error skips the device-contact fallback and resolves null right
                // away.
                LogHelper.d(TAG, "findCallNumberName notifyErrorResult");
                deferred.resolve(null);
            }
        });

        return promise;
    }

    // GDN or AccessId 를 통해서 Display ID의 이름을 가져온다.
    public static Promise<String, String, String> findGDNNumberName(final Context context, String mDisplayId, final String token) {
        final Deferred<String, String, String> deferred = new DeferredObject<>();
        final Promise<String, String, String> promise = deferred.promise();

        LogHelper.d(TAG, "findGDNNumberName mDisplayId = " + mDisplayId);
        if(FunctionMenu.isSupportGDNNameDisplay(context)) {
            if(!TextUtils.isEmpty(mDisplayId)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceID", mDisplayId);
                    jsonObject.put("oauth_token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unlike the other calls here, the request code comes from a named constant in
                // HttpRequestServerAddress.
                VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_GDN_NAME, jsonObject);
                request.setRequestTimeOut(5000);
                request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                    @Override
                    public void notifyResult(String response) {
                        String gdnName = null;
                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply without code makes getInt throw; the catch leaves gdnName
                            // null.
                            if(json.getInt("code") == 200) {
                                gdnName = json.getString("gdnName");

                                // "", "unknown" and "null" all become null, so
                                // findCallUserFromServer treats them as a missing name.
                                if(gdnName.isEmpty() || "unknown".equals(gdnName) || "null".equals(gdnName)) {
                                    gdnName = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        LogHelper.d(TAG, "findGDNNumberName resolve = " + gdnName);
                        deferred.resolve(gdnName);
                    }

                    @Override
                    public void notifyErrorResult() {
                        LogHelper.d(TAG, "findGDNNumberName notifyErrorResult");
                        deferred.resolve(null);
                    }
                });
            } else {
                LogHelper.d(TAG, "findGDNNumberName mDisplayId is null");
                deferred.resolve(null);
            }
        } else {
            LogHelper.d(TAG, "findGDNNumberName isSupportGDNNameDisplay not support");
            deferred.resolve(null);
        }

        return promise;
    }

    /**
     * 특정 회선의 가입 여부 체크 API
     *
     * @param hpNumber : 가입 여부를 알고자 하는 대상 회선의 전화번호
     * @param itemCode : 아이템 구독에 대한 조건
     */
    public static Promise<Boolean, Boolean, Boolean> requestCheckServiceItem(final String hpNumber, final String itemCode) {
        final Deferred<Boolean, Boolean, Boolean> deferred = new DeferredObject<>();
        final Promise<Boolean, Boolean, Boolean> promise = deferred.promise();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("svcno", hpNumber);
            jsonObject.put("svcne_item_cod", itemCode);
            // The current token is read from the singleton as it stands, without a refresh first.
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final int REQUEST_CHECK_SERVICE_ITEM = 1236;
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_CHECK_SERVICE_ITEM, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "REQUEST_CHECK_SERVICE_ITEM : " + json.toString(2));

                    // The defaults -1, -99 and -98 differ from the accepted values, so a missing
                    // field always leads to false.
                    int code = json.optInt("code", -1);
                    if (code == 200) {
                        JSONObject result = json.getJSONObject("result");
                        int result_code = result.optInt("result_code", -99);
                        if (result_code == 0) {
                            // Only the first entry counts. An empty vas_list makes
                            // getJSONObject(0) throw, and the catch resolves false.
                            JSONArray vasList = result.getJSONArray("vas_list");
                            JSONObject vasObject = vasList.getJSONObject(0);
                            int itemValue = vasObject.optInt("item_value1", -98);

                            // Only an item_value1 of exactly 1 counts as subscribed; 0, 2 or a
                            // missing value resolve false.
                            if (itemValue == 1) {
                                deferred.resolve(true);
                            } else {
                                deferred.resolve(false);
                            }
                        } else {
                            deferred.resolve(false);
                        }
                    } else {
                        deferred.resolve(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deferred.resolve(false);
                }
            }

            @Override
            public void notifyErrorResult() {
                deferred.resolve(false);
            }
        });

        return promise;
    }

}

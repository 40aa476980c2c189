/*
 * Sends a name-card MMS in an asynchronous chain: refresh the access token, ask the server whether
 * sending is enabled, then act on the reply. When enabled, it starts the MMS on a background
 * thread, bumps a local send counter that may trigger a check SMS, and posts a history record.
 * mAccessToken is shared state: the token callback writes it and checkNameCardEnable reads it. A
 * direct call to checkNameCardEnable uses whatever token was last stored, an empty string at
 * first. Failures along the chain are logged or ignored, not reported to the caller.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

public class NameCardSendManager {
    private final static String TAG = "NameCardSendManager";

    //엑세스 토큰 초기화
    private String mAccessToken = "";

    private final Context context;

    /**
     * Turns on debug logging in the klinker send_message library. The setting is static, so it
     * applies to every sender, not just this instance.
     */
    public NameCardSendManager(Context context){
        this.context = context;
        //클라이언트 라이브러리에서 log 출력을 on/off 한다.
        com.klinker.android.logger.Log.setDebug(true);
    }

    /**
     * Wraps the single number in a one-element array and reuses the multi-recipient path.
     */
    public void sendNameCardMessage(String toPhoneNum, NameCardMsgInfo nameCardMsgInfo){
        String[] toNumberArray = new String[]{toPhoneNum};
        sendNameCardMessage(toNumberArray, nameCardMsgInfo);
    }

    //멀티
    public void sendNameCardMessage(String[] toPhoneNum, NameCardMsgInfo nameCardMsgInfo) {
        // Returns without sending when the record is null or its title is missing or empty, and
        // also when the device is not on a Korean network.
        if(nameCardMsgInfo == null || nameCardMsgInfo.title == null || nameCardMsgInfo.title.isEmpty()) {
            LogHelper.e(TAG, "sendNameCardMessage nameCardMsgInfo is abnormal data");
            return;
        }
        if(!CommUtil.isKoreaNetwork(context)){
            android.util.Log.d(TAG, "isKoreaNetwork false");
            return;
        }
        // New AccessToken 요청

        RequestUtils.getNewAccessToken(context, new RequestUtils.NewTokenRequestInterface (){
            @Override
            public void notifyNewToken(boolean success, FirebaseTokenManager firebaseTokenManager) {
                // new AccessToken 요청의 응답 확인
                if(success) {
                    // The token is stored before checkNameCardEnable runs, because that method
                    // reads mAccessToken. A failed refresh or any exception ends the chain without
                    // a send.
                    try {
                        mAccessToken = firebaseTokenManager.getACCESS_TOKEN();
                        checkNameCardEnable(toPhoneNum, nameCardMsgInfo);
                    }catch (Exception e) {
                    }
                }
            }
        }, TAG);
    }

    //명컨 전송 가능 여부를 서버에 확인한 뒤 발송.
    public void checkNameCardEnable(String[] toPhoneNum, NameCardMsgInfo nameCardMsgInfo) {

        // The stored user id and current token form the request body for the enable check.
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        Map<String, String> SendPkt = new HashMap<>();
        SendPkt.put("userid", userInfo.user_id);
        SendPkt.put("oauth_token", mAccessToken);

        VolleyHttpRequest volleyHttpRequestToNameCardManager = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CHECK_NAMECARD_ENABLE, SendPkt);

        volleyHttpRequestToNameCardManager.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyErrorResult() {
            }

            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    android.util.Log.d(TAG, "REQUEST_CHECK_NAMECARD_ENABLE = " + json.toString(2));
                    // Missing keys default to 0. For example, a reply of {"code":200} without
                    // namecard_enable blocks the send, and only code 200 with namecard_enable 1
                    // sends.
                    int code = 0;
                    int namecard_enable = 0;

                    if(json.has("code")){
                        code = json.getInt("code");
                    }

                    if(json.has("namecard_enable")){
                        namecard_enable = json.getInt("namecard_enable");
                    }

                    if (code == 200) {
                        if(namecard_enable == 1) {
                            // sendRealMMS only starts a thread and returns. The counter step and
                            // the history post run at once, without waiting for the MMS to finish.
                            sendRealMMS(toPhoneNum, nameCardMsgInfo);

                            sendEpleRequestPR();

                            sendNamecardHistory(toPhoneNum, nameCardMsgInfo);
                        }else{
                            android.util.Log.d(TAG, "checkNameCardEnable can not send PR Message by Server Disable");
                        }
                    } else {
                        android.util.Log.d(TAG, "checkNameCardEnable can not send PR Message by Code Error");
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG,"error REQUEST_CHECK_NAMECARD_ENABLE " + e.getMessage());
                }
            }
        });
    }

    /**
     * Increments the saved send counter on every enabled send. Every limit_cnt-th send then texts
     * a timestamp to the configured check number. For example, with a limit of "5", counts 5, 10
     * and 15 trigger a check message.
     */
    private void sendEpleRequestPR(){
        //발신 카운트를 증가시킨다.

        int sendPRMessageCnt = SharedPreferenceManager.getSendPRMessageCntPreference(context);
        // The counter is saved before the check-info lookup, so sends are counted even when no
        // check info is stored.
        sendPRMessageCnt ++;
        SharedPreferenceManager.setSendPRMessageCntPreference(context, sendPRMessageCnt);

        NameCardCheckMsgInfo nameCardCheckMsgInfo = DBManager.getInstance(context).getCheckMsgInfo();

        if (nameCardCheckMsgInfo == null) {
            android.util.Log.e(TAG, "nameCardCheckMsgInfo is null");
            return;
        }

        String to_number = nameCardCheckMsgInfo.getTo_number(); // 받는사람 번호
        String limit_cnt = nameCardCheckMsgInfo.getCheck_cnt(); // 보내는 간격.


        if (to_number == null || limit_cnt == null) {
            return;
        }

        // A non-numeric limit throws NumberFormatException here. It propagates to the catch in
        // notifyResult, so sendNamecardHistory is skipped for that send.
        Integer intlimit = Integer.parseInt(limit_cnt);

        // A limit of zero or less returns before the modulo, which would otherwise divide by zero.
        if(intlimit<=0) {
            android.util.Log.e(TAG, "limit_cnt abnormal : " + intlimit);
            return;
        }

        if (sendPRMessageCnt % intlimit == 0) {
            android.util.Log.d(TAG, "Send check PR Check msg. sentCnt : " + sendPRMessageCnt);

            String myNum = SharedPreferenceManager.getMySmsDN(context);

            // The same millisecond timestamp string is stored with updateCheckMsgInfo and sent as
            // the message text, from the number saved as the user's SMS number.
            String inc_time = String.valueOf(System.currentTimeMillis());

            DBManager.getInstance(context).updateCheckMsgInfo(null, null, inc_time);

            Settings sendSettings = new Settings();
            // Sends through the system messaging path instead of the library's own MMS handling.
            sendSettings.setUseSystemSending(true);
            Transaction sendTransaction = new Transaction(context, sendSettings);

            Message messageTxT = new Message(inc_time, to_number, myNum);

            sendTransaction.sendNewMessage(messageTxT, Transaction.NO_THREAD_ID);
        }
    }

    //명컨 이미지를 여기서 추가하여 발신
    private void sendRealMMS(String[] toPhoneNum, NameCardMsgInfo nameCardMsgInfo){
        // Image resizing and sending run on a new thread that nobody joins. The caller is not told
        // whether the send succeeded.
        Thread MMSThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Settings sendSettings = new Settings();
                sendSettings.setUseSystemSending(true);
                Transaction sendTransaction = new Transaction(context, sendSettings);

                // The message body is the record's message and its title becomes the MMS subject,
                // addressed to every number in the array.
                Message message = new Message(nameCardMsgInfo.message, toPhoneNum, nameCardMsgInfo.title);
                
                try{
                    // Image problems never block the send. A missing path, a resize that returns
                    // no data, or an exception all still reach sendNewMessage, which then sends
                    // text only.
                    if(nameCardMsgInfo.imgFilePath != null && !nameCardMsgInfo.imgFilePath.isEmpty()) {
                        File file = new File(nameCardMsgInfo.imgFilePath);
                        UriImage image = new UriImage(context, Uri.fromFile(file));
                        image.getHeight();
                        image.getWidth();
                        // The size limit passed to the resize call comes from
                        // MMSUtil.MAX_MESSAGE_SIZE. The resized bytes are decoded back into a
                        // Bitmap, since that is what setImage takes.
                        byte[] res = image.getResizedImageData(image.getWidth(), image.getHeight(), 1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
                        if (res != null && res.length > 0) {
                            message.setImage(BitmapFactory.decodeByteArray(res, 0, res.length));
                        } else {
                            android.util.Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<< sendRealMMS Image process error >>>>>>>>>>>>>>>>>> ");
                        }
                    }
                }catch (Exception e){
                    android.util.Log.e(TAG, "sendRealMMS error " + e.getMessage());
                }
                sendTransaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
            }
        });
        MMSThread.start();
    }

    //명컨 발송 이력을 서버에 전송.
    private void sendNamecardHistory(String[] phone, NameCardMsgInfo nameCardMsgInfo){
        // History uses a second, separate token refresh, not the stored mAccessToken. Both the
        // success and error replies of the history request are ignored.
        String company = SharedPreferenceManager.getMyCompany(context);
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        RequestUtils.getNewAccessToken(context, new RequestUtils.NewTokenRequestInterface (){
            @Override
            public void notifyNewToken(boolean success, FirebaseTokenManager firebaseTokenManager) {
                LogHelper.d(TAG, "sendNamecardHistory notifyNewToken = " + success);
                // new AccessToken 요청의 응답 확인
                if(success) {
                    LogHelper.d(TAG, "sendNamecardHistory");
                    try{
                        JSONObject object = new JSONObject();
                        object.put("userid",  userInfo.user_id);
                        // Only the first recipient is recorded. A multi-number send produces a
                        // single history entry for phone[0].
                        object.put("recipient",  phone[0]);
                        object.put("company",  company);
                        object.put("title",  nameCardMsgInfo.title);
                        object.put("message",  nameCardMsgInfo.message);
                        object.put("oauth_token", firebaseTokenManager.getACCESS_TOKEN());
                        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_INSERT_NAMECARD_HISTORY, object);
                        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                            @Override
                            public void notifyErrorResult() {

                            }

                            @Override
                            public void notifyResult(String response) {

                            }
                        });
                    }catch(Exception e){
                        LogHelper.d(TAG, "error sendNamecardHistory " + e.getMessage());
                    }
                }else{
                    LogHelper.d(TAG, "sendNamecardHistory failed.. new access token");
                }
            }
        },"NameCardSendManager");
    }
}

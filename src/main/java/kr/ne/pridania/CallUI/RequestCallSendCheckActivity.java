/*
 * Activity that gets a phone number (and a source label) in its launch intent, checks whether a
 * VoIP call can be placed now, and asks VOIPService to initialise and dial. Everything runs in
 * onCreate: requestCallSend decides and sets resultMsg, the result is returned through setResult,
 * and the activity finishes at once. Callers read the boolean "result" extra for success and
 * "resultMsg" for the reason.
 */
package kr.ne.pridania.CallUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class RequestCallSendCheckActivity extends BaseAppCompatActivity {
    private static final String TAG = RequestCallSendCheckActivity.class.getSimpleName();
    /**
     * Stays "success" unless a failed check replaces it with the same localized text shown in that
     * check's toast.
     */
    String resultMsg = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String number = intent.getStringExtra("number");
        String from_package = intent.getStringExtra("from");
        LogHelper.d(TAG, "onCreate RequestCallSendCheckActivity number = " + number + " , from_package = " + from_package);

        // requestCallSend must run before the result intent is built so that resultMsg already
        // holds the outcome.
        boolean resultCheck = requestCallSend(RequestCallSendCheckActivity.this, number);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", resultCheck);
        resultIntent.putExtra("resultMsg", resultMsg);
        // RESULT_OK is set on failure too; only the "result" extra tells success from refusal.
        setResult(Activity.RESULT_OK, resultIntent); // 정상호출

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks run in a fixed order: an active call screen, login status, user info with a non-empty
     * id and SIP id, then a non-empty number. The first failure wins, so a logged-out user with an
     * empty number gets the logout message.
     */
    private boolean requestCallSend(Context context, String phoneNumber) {
        PridaniaRTCApplication appInstance = PridaniaRTCApplication.getInstance();
        if (appInstance.isCallScreen()) {
            LogHelper.e(TAG, "onReceive - now CallScreenActivity is running..");
            Toast.makeText(context, R.string.call_toast_cant_call_send_now_call_status, Toast.LENGTH_SHORT).show();
            resultMsg = getString(R.string.call_toast_cant_call_send_now_call_status);
            return false;
        }

        // The user info is loaded before the login check but is only examined after it.
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        if(!SharedPreferenceManager.getLoginStatus(context)) { // logout status - 안내메시지만 받음..
            Toast.makeText(context, R.string.toast_now_logout, Toast.LENGTH_SHORT).show();
            LogHelper.e(TAG, "requestCallSend now logout status.. so cant send call");
            resultMsg = getString(R.string.toast_now_logout);
            return false;
        }

        if (userInfo == null || userInfo.user_id == null || userInfo.user_id.isEmpty() || userInfo.user_sip_id == null || userInfo.user_sip_id.isEmpty()) {
            Toast.makeText(context, R.string.toast_no_user_information, Toast.LENGTH_SHORT).show();
            LogHelper.e(TAG, "requestCallSend no user information");
            resultMsg = getString(R.string.toast_no_user_information);
            return false;
        }

        if(phoneNumber == null || phoneNumber.isEmpty()) {
            LogHelper.e(TAG, "phoneNum is null");
            String msg = getString(R.string.call_no_send_number);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            resultMsg = msg;
            return false;
        }

        LogHelper.e(TAG, "requestCallSend - make dial call = " + phoneNumber);
        // Returns true once the service start has been requested; whether the call later connects
        // is not reported to the caller.
        VOIPService.startActionInit(context, VOIPService.INIT_TYPE.INIT_AND_SEND, phoneNumber, "", "RequestCallSendCheckActivity");

        return true;
    }
}

/*
 * Handles broadcasts that report native call status as string extras. req_type must be
 * "callStatus"; then callStatus names the phone event and number gives the caller. It follows
 * CallReceiver's CRM and local-broadcast handling, but without name cards, auto-reject or the
 * rcc_use checks.
 */
package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class ExternRequestProcessReceiver extends BroadcastReceiver {

    private static final String TAG = ExternRequestProcessReceiver.class.getSimpleName();

    private static final String CALL_STATUS = "callStatus";

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogHelper.d(TAG, "onReceive");
        CommUtil.setCPUWakeLock(context, TAG);

        // Putting the constant first in the equals call means a missing req_type extra falls to
        // the unknown branch instead of throwing.
        if(CALL_STATUS.equals(intent.getStringExtra("req_type"))) { // 상태체크
            handle_callStatus(context, intent);
        } else {
            LogHelper.d(TAG, "unknown request type");
        }
    }

    private void handle_callStatus(Context context, Intent intent) {
        String callStatus = intent.getStringExtra("callStatus");
        String number = intent.getStringExtra("number");
        LogHelper.d(TAG, "handle_callStatus : " + callStatus + ", number : " + number);

        // Both extras are required; if either is missing, handling stops quietly after the log
        // line above.
        if(callStatus == null || number == null) {
            return;
        }

        if("onIncomingCallReceived".equals(callStatus)) { // 전화 받음
            displayCRMInfo(context, number);
        } else if("onIncomingCallAnswered".equals(callStatus)) { // 전화 연결 됨
            sendLocalBroadcastForNativeCallConnected(context, number);
        } else if("onIncomingCallEnded".equals(callStatus)) { // 전화 종료
            closeCRMInfo(context, number);
        } else if("onOutgoingCallStarted".equals(callStatus)) { // 전화 걸기
            // A started outgoing call is broadcast the same way as an answered incoming call. The
            // "onOutgoingCallEnded" status that follows is recognised but has an empty branch, so
            // it triggers no action.
            sendLocalBroadcastForNativeCallConnected(context, number);
        } else if("onOutgoingCallEnded".equals(callStatus)) { // 전화걸고 종료 후

        } else if("onMissedCall".equals(callStatus)) { // 부재중 전화
            closeCRMInfo(context, number);
        } else {
            LogHelper.e(TAG, "unknown callStatus type");
        }
    }

    /**
     * Uses the same login and CRM-preference gate as closeCRMInfo below and as the CallReceiver
     * versions.
     */
    private void displayCRMInfo(Context context, String number) {
        if(SharedPreferenceManager.getLoginStatus(context) == false) { // 로그아웃 상태 이면 그냥 리턴
            return;
        }

        // 설정창 체크
        if(SharedPreferenceManager.getCRMInfoPreference(context) == false) { // Off상태
            return;  // 그냥 종료
        }

        LogHelper.d(TAG, "displayCRMInfo");
        CRMCallingService.startCRMService(context, number);
    }

    private void closeCRMInfo(Context context, String number) {
        if(SharedPreferenceManager.getLoginStatus(context) == false) { // 로그아웃 상태 이면 그냥 리턴
            return;
        }

        // 설정창 체크
        if(SharedPreferenceManager.getCRMInfoPreference(context) == false) { // Off상태
            return;  // 그냥 종료
        }

        LogHelper.d(TAG, "closeCRMInfo");
        CRMCallingService.callEnded(context, number);
    }

    private void sendLocalBroadcastForNativeCallConnected(Context context, String number) {
        Intent sendIntent =
                new Intent("kr.ne.pridania.service.action.NativeCallOutGoingAndConnected");
        // add data
        sendIntent.putExtra("PARAM1", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }
}

/*
 * Runs on an alarm broadcast: it takes a CPU wake lock through CommUtil and, only when the
 * local-push preference is on, asks PushService to check its connection.
 */
package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class CheckConnectAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = CheckConnectAlarmReceiver.class.getSimpleName();


    @Override public void onReceive(final Context context, Intent intent) {
        LogHelper.d(TAG, "CheckConnectAlarmReceiver onReceive");
        // The wake lock is taken before the preference check, so it is acquired even when local
        // push is off.
        CommUtil.setCPUWakeLock(context, TAG);

        if(SharedPreferenceManager.getLocalPushPreference(context)) { // LocalPush 사용일 경우만..
            PushService.checkConnectFromBR(context);
        }
    }
}

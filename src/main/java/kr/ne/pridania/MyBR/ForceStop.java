/*
 * Only logs each broadcast it receives. FORCE_STOP_APP is a public action string that onReceive
 * never checks.
 */
package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.ne.pridania.aar.LogHelper;

public class ForceStop extends BroadcastReceiver {

    private static final String TAG = ForceStop.class.getSimpleName();

    public static final String FORCE_STOP_APP = "kr.ne.pridania.BackgroundSoForceStop";

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogHelper.d(TAG, "onReceive ====> ForceStop");
    }
}

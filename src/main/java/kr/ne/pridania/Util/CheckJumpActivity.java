package kr.ne.pridania.Util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.CallUI.BridgeCallScreenActivity;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.aar.LogHelper;

/**
 * Target of a notification tap. The notification's action names what to open; it becomes the
 * extra key that LoginActivity and MainActivity read. With the main screen alive it is told to
 * jump and brought to the front; otherwise the app starts from LoginActivity, which passes the
 * extras on after logging in. A bridge-call accept opens the bridge call screen directly.
 */
public class CheckJumpActivity extends Activity {
    private static final String TAG = CheckJumpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        String action = received.getAction();
        LogHelper.d(TAG, "notification jump " + action);

        // A bridge-call accept bypasses the main screen. Every extra of the notification goes
        // along to the call screen.
        if ("kr.ne.pridania.noti.BRIDGE_CALL_ACCEPT".equals(action)) {
            Intent call = new Intent(this, BridgeCallScreenActivity.class);
            call.putExtras(received);
            call.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(call);
            finish();
            return;
        }

        // This has no target yet. It becomes MainActivity or LoginActivity below, depending on
        // which one is alive.
        Intent jump = new Intent();
        if (received.getExtras() != null) {
            jump.putExtras(received.getExtras());
        }
        if (action != null) {
            switch (action) {
                case "kr.ne.pridania.CHECK_MISSEDCALL":
                case "kr.ne.pridania.CHECK_MISSEDVIDEOCALL":
                    // The missed-call number is stored under the action's own name, which is the
                    // key the receiving screen looks for.
                    jump.putExtra(action, received.getStringExtra("missed_call_number"));
                    break;
                case "kr.ne.pridania.RequestNoticeView":
                    jump.putExtra(action, received.getStringExtra("notice_idx"));
                    break;
                case "kr.ne.pridania.push.VMS":
                case "kr.ne.pridania.push.FAX":
                case "kr.ne.pridania.push.CALLBACK":
                case "kr.ne.pridania.push.PUSH_CRM_ASSIGN":
                    // The whole extras bundle is stored under the action's name, or an empty
                    // bundle when there is none, so the key is always present.
                    jump.putExtra(action, received.getExtras() != null ? received.getExtras() : new Bundle());
                    break;
                default:
                    // chat, SMS, MO SMS, conference and consult talk rooms already carry their
                    // room key under the action's name
                    break;
            }
        }

        PridaniaRTCApplication app = (PridaniaRTCApplication) getApplication();
        // Any status but NO_ACTIVITY means MainActivity exists. The broadcast tells it what to
        // open, and REORDER_TO_FRONT brings that instance forward instead of creating a second
        // one.
        if (app.getForegroundMainActivityStatus() != ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            Intent change = new Intent(jump);
            change.setAction(MainActivity.ACTION_MAIN_ACTIVITY_CHANGE_MAINMENU);
            LocalBroadcastManager.getInstance(this).sendBroadcast(change);
            jump.setClass(this, MainActivity.class);
            jump.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            jump.setClass(this, LoginActivity.class);
            // CLEAR_TOP starts the path again from the login screen, which forwards these extras
            // after login.
            jump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(jump);
        // This activity shows nothing of its own and ends as soon as it has handed on.
        finish();
    }
}

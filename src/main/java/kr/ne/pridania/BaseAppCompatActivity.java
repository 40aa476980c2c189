package kr.ne.pridania;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the app's screens. Each screen shows the language chosen in the settings. When the main
 * screen jumps to a menu ("kr.ne.pridania.clearTopActivity"), every screen stacked on it closes,
 * except the screens that declared themselves owners with setOwnerActivity (main, login and call
 * screens).
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    public static final String ACTION_CLEAR_TOP_ACTIVITY = "kr.ne.pridania.clearTopActivity";

    private Activity ownerActivity = null;

    private final BroadcastReceiver clearTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Owner screens ignore the broadcast. The isFinishing check keeps repeated broadcasts
            // from finishing a screen twice.
            if (ownerActivity == null && !isFinishing()) {
                finish();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before super, so resources loaded through this context use the
        // chosen language.
        super.attachBaseContext(LanguageHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives from onCreate to onDestroy, so stopped screens lower in the stack
        // also close. Only senders in this process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(clearTopReceiver, new IntentFilter(ACTION_CLEAR_TOP_ACTIVITY));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearTopReceiver);
        super.onDestroy();
    }

    public void setOwnerActivity(Activity activity) {
        ownerActivity = activity;
    }
}

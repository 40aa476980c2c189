/*
 * Shows the call-forward setting screen with an up button that closes it. Temporary users are
 * turned away: the activity finishes before any layout is set. Because RESULT_CANCELED is set
 * first, the caller gets a cancelled result in that case.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class CallForwardSettingActivity extends BaseAppCompatActivity {
    private static final String TAG = CallForwardSettingActivity.class.getSimpleName();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the early exit, so a caller using startActivityForResult sees a cancelled
        // result unless a later call changes it.
        setResult(RESULT_CANCELED);

        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "requestCheckCallForward current user is temp user.. so can not check CallForward");
            finish();
            return;
        }

        setContentView(R.layout.activity_call_forward_setting);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.settings_call_forward_setting);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Closes the signed-in user's account after two local checks and a confirmation dialog, then
 * resets the app. Tapping the button runs checkWithdrawal, which passes control to
 * requestWithdrawal only after the dialog is confirmed. requestWithdrawal sends the user id, the
 * stored password and the Firebase access token to the server. Only a response whose "code" is 200
 * leads to logoutAndRestart; every other outcome shows an error toast and leaves the user on this
 * screen.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Membership withdrawal: the user agrees, confirms with the account password and the server
 * closes the account (1217). On success the app logs out and restarts at the login screen.
 */
public class WithdrawalMembershipActivity extends BaseAppCompatActivity {
    private static final String TAG = WithdrawalMembershipActivity.class.getSimpleName();

    /**
     * Looked up once in onCreate; checkWithdrawal reads both on each tap.
     */
    private CheckBox withdrawalAgreeCheck;
    private EditText withdrawalPasswordEdit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_membership);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.secession);
        ab.setDisplayHomeAsUpEnabled(true);

        withdrawalAgreeCheck = (CheckBox) findViewById(R.id.withdrawalAgreeCheck);
        withdrawalPasswordEdit = (EditText) findViewById(R.id.withdrawalPasswordEdit);

        // The button does nothing by itself; every check happens in checkWithdrawal.
        findViewById(R.id.withdrawalBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                checkWithdrawal();
            }
        });
    }

    /**
     * The checks run in a fixed order: agreement box, then password, then a dialog. Each failed
     * check shows its own toast and returns, so the server is contacted only after both checks
     * pass and the user confirms.
     */
    private void checkWithdrawal() {
        if (!withdrawalAgreeCheck.isChecked()) {
            Toast.makeText(this, R.string.withdrawal_check_agree, Toast.LENGTH_SHORT).show();
            return;
        }
        // Final so the dialog's listener can pass the same record to requestWithdrawal.
        final UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        // Exact, case-sensitive match against the password stored in the local DB, with no
        // trimming. For example, "abc " does not match "abc".
        if (!withdrawalPasswordEdit.getText().toString().equals(userInfo.user_pswd)) {
            Toast.makeText(this, R.string.withdrawal_wrong_password, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.withdrawal_confirm)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button; cancel or an outside tap dismisses the
                        // dialog with no request sent.
                        requestWithdrawal(userInfo);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Sends the locally stored password, not the text the user typed. They are equal here, because
     * checkWithdrawal only calls this after they matched.
     */
    private void requestWithdrawal(UserInfo userInfo) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", userInfo.user_id);
            param.put("password", userInfo.user_pswd);
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            LogHelper.e(TAG, "requestWithdrawal " + e.getMessage());
            return;
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_WITHDRAWAL_MEMBERSHIP, param);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override public void notifyResult(String data) {
                // -1 stands for "no usable code". A body that is not JSON, or that lacks "code",
                // falls through to the error toast.
                int code = -1;
                try {
                    code = new JSONObject(data).optInt("code", -1);
                } catch (Exception e) {
                    LogHelper.e(TAG, "REQUEST_WITHDRAWAL_MEMBERSHIP " + e.getMessage());
                }
                // Only 200 counts as success; any other code, such as 500, keeps the user on this
                // screen.
                if (code == 200) {
                    Toast.makeText(WithdrawalMembershipActivity.this, R.string.withdrawal_done, Toast.LENGTH_SHORT).show();
                    logoutAndRestart();
                } else {
                    Toast.makeText(WithdrawalMembershipActivity.this, R.string.common_error_happend, Toast.LENGTH_SHORT).show();
                }
            }

            // Called when the request itself fails rather than returning a body; the user sees the
            // same error as for a non-200 code.
            @Override public void notifyErrorResult() {
                Toast.makeText(WithdrawalMembershipActivity.this, R.string.common_error_happend, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The restart comes last, so the relaunched app starts with the login status and auto-login
     * already turned off and the user values already cleared.
     */
    private void logoutAndRestart() {
        PushService.stopPushService(this, "WithdrawalMembership");
        SharedPreferenceManager.setLoginStatus(this, false);
        CommUtil.setAutoLogin(this, false, "WithdrawalMembership");
        CommUtil.initUserValue(getApplicationContext());
        CommUtil.reStartApplication(this, "WithdrawalMembership");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen; nothing is sent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts a single settings page picked by the "menuID" extra. createDetailFragment maps the id to a
 * fragment, merges the id and any flags into its arguments, and places it in settingsContainer. An
 * id without a page closes the activity at once. Both Back and the up arrow go through one
 * dispatcher callback. With the DO_NOT_EXIT extra, that callback shows a confirmation, and
 * confirming clears the login status and asks CommUtil to restart the application.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Hosts one settings detail page, chosen by the "menuID" extra (the SettingsFragment2 SETTINGS_*
 * values). Each page sets the title itself through setTitleSettings.
 */
public class SettingsDetailViewActivity extends BaseAppCompatActivity {
    private static final String TAG = SettingsDetailViewActivity.class.getSimpleName();

    /**
     * Stays -1 when the extra is missing, which createDetailFragment treats as unknown.
     */
    private int menuID = -1;
    private boolean doNotExit = false;

    /**
     * With doNotExit (a temporary user sent to payment) Back does not return to the app: leaving
     * cancels the payment, logs out and restarts the application.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (doNotExit) {
                showCancelPaymentDialog();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail_view);

        // Bound to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        menuID = getIntent().getIntExtra(SettingsFragment2.MENU_ID, -1);
        doNotExit = getIntent().getBooleanExtra(SettingsUtil.DO_NOT_EXIT, false);
        LogHelper.d(TAG, "onCreate menuID = " + menuID + ", doNotExit = " + doNotExit);

        // A re-created activity keeps the fragment the system restored.
        if (savedInstanceState != null) return;

        // An unknown id finishes the activity before any content is shown.
        Fragment fragment = createDetailFragment(menuID);
        if (fragment == null) {
            LogHelper.e(TAG, "no detail view for menuID = " + menuID);
            finish();
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace keeps at most one page in the container.
        transaction.replace(R.id.settingsContainer, fragment);
        transaction.commit();
    }

    private Fragment createDetailFragment(int id) {
        Bundle args = new Bundle();
        // Several ids share a page class: push and notify share NotifySettingFragment, and six
        // payment ids share GoodTelPaymentWebViewFragment. The id in the arguments is what tells
        // these apart.
        args.putInt(SettingsFragment2.MENU_ID, id);
        Fragment fragment = null;

        switch (id) {
            case SettingsFragment2.SETTINGS_VERSION_INFO:
                fragment = VersionSettingFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_DEVELOP:
                fragment = new DevelopSettingFragment();
                break;
            case SettingsFragment2.SETTINGS_ACCOUNT_INFO:
                fragment = AccountSettingFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_CHANGE_PASSWORD:
                fragment = ChangePasswordFragment.newInstance();
                // Copied from the launching intent, and false when absent.
                args.putBoolean("need_pswd_update", getIntent().getBooleanExtra("need_pswd_update", false));
                break;
            case SettingsFragment2.SETTINGS_CALL_SETTINIG:
                fragment = CallSettingFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_PUSH_SETTINIG:
            case SettingsFragment2.SETTINGS_NOTIFY_SETTINIG:
                fragment = NotifySettingFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_NAMECARD_SETTINIG:
                fragment = NameCardSettingsFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_DO_NOT_DISTURB:
                fragment = DisturbSettingFragment.newInstance();
                break;
            case SettingsFragment2.SETTINGS_CRM:
                fragment = new CRMSettingFragment();
                break;
            case SettingsFragment2.SETTINGS_BIZ_SMS_MISSED:
                fragment = new BizSmsMissedSettingFragment();
                break;
            case SettingsFragment2.SETTINGS_DND:
                fragment = new DNDSettingFragment();
                break;
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT:
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT_CHARGE:
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT_HISTORY:
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT_BALANCE_EXPIRATION:
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT_COUPON_CHARGE:
            case SettingsFragment2.SETTINGS_GOODTEL_PAYMENT_AUTO_PAYMENT:
                fragment = new GoodTelPaymentWebViewFragment();
                break;
            default:
                // Returning here skips the argument merge, so the caller sees null.
                return null;
        }

        // newInstance may already have set arguments; the menu id and flags are added to them.
        Bundle current = fragment.getArguments();
        if (current != null) {
            // putAll overwrites keys the fragment already had with the values from args.
            current.putAll(args);
        } else {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void setTitleSettings(String title) {
        ActionBar ab = getSupportActionBar();
        // Without an action bar, the activity's own title is used instead.
        if (ab != null) {
            ab.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    private void showCancelPaymentDialog() {
        // Cancel or a tap outside only closes the dialog and leaves the user on the page.
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.sign_up_canecl_payment_and_exit)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.d(TAG, "payment canceled, logout");
                        // The login status is cleared before the restart is requested.
                        SharedPreferenceManager.setLoginStatus(SettingsDetailViewActivity.this, false);
                        CommUtil.reStartApplication(SettingsDetailViewActivity.this, TAG);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is routed through the dispatcher, so it follows the same doNotExit rule
            // as Back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick the contact for a newly placed contact widget and saves that choice per
 * widget id in SharedPreferences. onCreate reads the widget id and exits unless a stored user has
 * auto login on and a user id. It then shows a ContactFragment, first fetching an access token if
 * none is held. notifySelectContactInfo, called with the chosen contact, saves name, number and
 * avatar, redraws the widget through SKYRTCContactWidget.updateAppWidget and returns RESULT_OK
 * with the id. The static save, load and delete helpers are shared with the widget provider.
 */
package xml;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The SKY RTC Contact Widget Information screen.
 */
public class SKYRTCContactWidgetConfigureActivity extends BaseAppCompatActivity {

    private static final String TAG = SKYRTCContactWidgetConfigureActivity.class.getSimpleName();

    /**
     * All widgets share one preferences file, and each key is a prefix plus the widget id; for
     * widget 7 the number key is appwidget_phoneNum_7.
     */
    private static final String PREFS_NAME = "xml.SKYRTCContactWidget";
    private static final String PREF_PHONE_NAME_PREFIX_KEY = "appwidget_phoneName_";
    private static final String PREF_PHONE_NUM_PREFIX_KEY = "appwidget_phoneNum_";
    private static final String PREF_PHONE_AVATAR_PREFIX_KEY = "appwidget_phoneAvatar_";

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no id, and that makes onCreate
     * finish at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            LogHelper.d(TAG, "mAppWidgetId = " + mAppWidgetId);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // These checks run before setContentView, so a refused launch never inflates the layout
        // and the host still sees RESULT_CANCELED.
        UserInfo checkUserInfo = DBManager.getInstance(this).selectUserInfo();
        if(checkUserInfo == null) {
            Toast.makeText(this, R.string.toast_no_user_information, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Auto login counts as on for any value other than null, empty or "N", and a non-empty
        // user id is also required.
        if(checkUserInfo.auto_login == null || checkUserInfo.auto_login.isEmpty() ||
                checkUserInfo.auto_login.equals("N") ||
                checkUserInfo.user_id == null || checkUserInfo.user_id.isEmpty()) {
            Toast.makeText(this, R.string.toast_now_logout, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.skyrtccontact_widget_configure);

        String access_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        // With no access token held, the contact list waits for a fresh one. If that request
        // fails, only a log line is written and the screen stays without the fragment.
        if(access_token.isEmpty()) {
            execGetNewAccessToken();
        } else {
            createContactFragment();
        }
    }

    public void execGetNewAccessToken() {
        LogHelper.d(TAG, "execGetNewAccessToken");

        // The result arrives later through the callback, and only a successful result builds the
        // contact fragment.
        RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean result, FirebaseTokenManager accessTokenInfo) {
                if (result) {
                    createContactFragment();
                } else {
                    LogHelper.d(TAG, "notifyNewToken failed");
                }
            }
        }, "SKYRTCContactWidgetConfigureActivity");
    }

    private void createContactFragment() {
        LogHelper.d(TAG, "createContactFragment");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ContactFragment currFragment = ContactFragment.newInstance(2);
        ft.replace(R.id.contactContainer, currFragment, "dialSelect");
        ft.commit();
        // Runs the commit right away instead of on a later main-loop pass, so the fragment is
        // attached before this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * A null contact is ignored and the screen stays open. A contact whose cleaned number is null
     * or empty closes the screen without saving, and the placement ends as cancelled.
     */
    public void notifySelectContactInfo(ContactsInfo selContactsInfo) {
        LogHelper.d(TAG, "notifySelectContactInfo");

        if(selContactsInfo != null) {
            String number = ContactUtil.findRepresentNumber(selContactsInfo);
            String remove_extra_number = CommUtil.removeExtraStringInPhoneNumber(number);

            if(remove_extra_number != null && !remove_extra_number.isEmpty()) {
                LogHelper.d(TAG, "widget call number = " + remove_extra_number);

                // The values must be saved before updateAppWidget runs, because it reads them back
                // from preferences. apply changes the in-memory preferences at once, so that read
                // sees them even before the disk write finishes.
                savePhoneNamePref(this, mAppWidgetId, selContactsInfo.username);
                savePhoneNumPref(this, mAppWidgetId, remove_extra_number);
                savePhoneAvatarPref(this, mAppWidgetId, selContactsInfo.avatar_url);

                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                SKYRTCContactWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host keeps the widget only when it gets RESULT_OK together with the same
                // widget id.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } else {
                LogHelper.d(TAG, "notifySelectContactInfo number error");

                finish();
            }
        }
    }

    /**
     * Closing here leaves the RESULT_CANCELED set in onCreate, so the host drops the widget.
     */
    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");

        finish();
    }

    // Write the value to the SharedPreferences object for this widget
    static void savePhoneNamePref(Context context, int appWidgetId, String text) {
        // Mode 0 is MODE_PRIVATE; apply writes to disk in the background.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PHONE_NAME_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    static void savePhoneNumPref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PHONE_NUM_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    static void savePhoneAvatarPref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PHONE_AVATAR_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    // Read the value from the SharedPreferences object for this widget.
    // If there is no preference saved, return null
    static String loadPhoneNamePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String titleValue = prefs.getString(PREF_PHONE_NAME_PREFIX_KEY + appWidgetId, null);
        if(titleValue != null) {
            return titleValue;
        } else {
            return null;
        }
    }

    static String loadPhoneNumPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String numberValue = prefs.getString(PREF_PHONE_NUM_PREFIX_KEY + appWidgetId, null);
        if(numberValue != null) {
            return numberValue;
        } else {
            return null;
        }
    }

    static String loadPhoneAvatarPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String numberValue = prefs.getString(PREF_PHONE_AVATAR_PREFIX_KEY + appWidgetId, null);
        if(numberValue != null && !numberValue.isEmpty()) {
            return numberValue;
        } else {
            return null;
        }
    }

    /**
     * All three keys for the widget are removed in one edit.
     */
    static void deleteWidgetInfoPref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PHONE_NAME_PREFIX_KEY + appWidgetId);
        prefs.remove(PREF_PHONE_NUM_PREFIX_KEY + appWidgetId);
        prefs.remove(PREF_PHONE_AVATAR_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }
}

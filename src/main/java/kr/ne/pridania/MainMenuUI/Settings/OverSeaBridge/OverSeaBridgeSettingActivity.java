/*
 * Edits the user's overseas bridge setting: a mode switch, a country phone code and a local
 * number. On open the screen first shows the copy kept in shared preferences. It then asks the
 * server for its copy and, if that arrives, overwrites both the preferences and the views with it.
 * The country code is held in bridgePhoneCode, set either by that load or by the country picker,
 * and read when saving. Saving validates, converts the number to the server's form and sends it;
 * only on success does it store the local form, return RESULT_OK and close.
 */
package kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.SimpleArrayMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.SelectCountryPhoneNumberActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Overseas bridge: mode 1 connects calls through the number of the chosen country. Reads the
 * server config (119), saves it (121) and the local copy; RESULT_OK after a save.
 */
public class OverSeaBridgeSettingActivity extends BaseAppCompatActivity {
    private static final String TAG = OverSeaBridgeSettingActivity.class.getSimpleName();

    private SwitchCompat bridgeModeSwitch;
    private TextView bridgeCountryTxt;
    private EditText bridgePhoneNumEdit;
    /**
     * The selected country code without the plus sign; empty means none chosen, which blocks
     * saving while mode 1 is on.
     */
    private String bridgePhoneCode = "";
    private UserInfo mUserInfo;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_over_sea_bridge_setting);
        // Default result, so leaving by back or Up without a successful save reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.overseas);
        ab.setDisplayHomeAsUpEnabled(true);

        mUserInfo = DBManager.getInstance(this).selectUserInfo();

        bridgeModeSwitch = (SwitchCompat) findViewById(R.id.bridgeModeSwitch);
        bridgeCountryTxt = (TextView) findViewById(R.id.bridgeCountryTxt);
        bridgePhoneNumEdit = (EditText) findViewById(R.id.bridgePhoneNumEdit);

        findViewById(R.id.selectCountryBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launcher_select_country.launch(new Intent(OverSeaBridgeSettingActivity.this, SelectCountryPhoneNumberActivity.class));
            }
        });
        findViewById(R.id.saveBridgeBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestSetOverSeaBridgeConfig();
            }
        });

        // Fills the form at once from the stored copy; the server reply, if any, replaces it.
        showBridgeInfo(SharedPreferenceManager.getOverSeaBridgeInfoPreference(this));
        requestGetOverSeaBridgeConfig();
    }

    /**
     * Registered as a field initializer, which runs during construction, before the activity is
     * started, as the activity result API requires.
     */
    ActivityResultLauncher<Intent> launcher_select_country = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // Only a RESULT_OK reply carrying a non-null selectCountry parcel changes
                        // the code; cancelling the picker keeps the previous choice.
                        OverSeaBridgeCountryInfo country = result.getData().getParcelableExtra("selectCountry");
                        if (country != null) {
                            bridgePhoneCode = country.phonecode;
                            bridgeCountryTxt.setText("+" + bridgePhoneCode);
                        }
                    }
                }
            });

    /**
     * Null code or number become empty strings, so the views show no stray "+" or "null". Any mode
     * other than 1 shows the switch off.
     */
    private void showBridgeInfo(OverSeaBridgeInfo info) {
        bridgeModeSwitch.setChecked(info.bridge_mode == 1);
        bridgePhoneCode = info.bridge_phonecode != null ? info.bridge_phonecode : "";
        bridgeCountryTxt.setText(TextUtils.isEmpty(bridgePhoneCode) ? "" : "+" + bridgePhoneCode);
        bridgePhoneNumEdit.setText(info.bridge_phonenum != null ? info.bridge_phonenum : "");
    }

    /**
     * This read sends the stored user id and password as a GET request with no access token,
     * unlike the save.
     */
    private void requestGetOverSeaBridgeConfig() {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", mUserInfo.user_id);
        map.put("password", mUserInfo.user_pswd);

        AsyncSettingsServerHttp req = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_OVERSEA_BRIDGE_CONFIG, map);
        req.setGETMethod();
        req.setOverSeaBridgeConfigInterface(new AsyncSettingsServerHttp.OverSeaBridgeConfigInterface() {
            @Override
            public void notifyOverSeaBridgeConfig(boolean isOK, int bridge_mode, String bridge_phonecode, String bridge_phonenum) {
                // A failed reply leaves the preference copy on screen. A reply arriving after the
                // screen began finishing is dropped, so nothing is written or shown.
                if (!isOK || isFinishing()) return;
                OverSeaBridgeInfo info = new OverSeaBridgeInfo();
                info.bridge_mode = bridge_mode;
                info.bridge_phonecode = bridge_phonecode;
                // The server's dialing form is reduced to the local number before it is stored or
                // shown, matching what the user types.
                info.bridge_phonenum = toLocalNumber(bridge_phonecode, bridge_phonenum);
                SharedPreferenceManager.setOverSeaBridgeInfoPreference(OverSeaBridgeSettingActivity.this, info);
                showBridgeInfo(info);
            }
        });
        req.execute();
    }

    /** Outside Korea (82) the server keeps the number as 001 + country code + number. */
    private static String toLocalNumber(String code, String number) {
        // Example: code "81" and number "0018112345678" give prefix "00181" and return "12345678".
        // With code "82", or a number not starting with the prefix, the number comes back
        // unchanged.
        String prefix = "001" + code;
        if (!"82".equals(code) && number.startsWith(prefix)) {
            return number.substring(prefix.length());
        }
        return number;
    }

    /**
     * The info object built here is the one saved locally if the server accepts the request.
     */
    private void requestSetOverSeaBridgeConfig() {
        final OverSeaBridgeInfo info = new OverSeaBridgeInfo();
        info.bridge_mode = bridgeModeSwitch.isChecked() ? 1 : 0;
        info.bridge_phonecode = bridgePhoneCode;
        // The number is trimmed and passed through removeExtraStringInPhoneNumber before both
        // validation and sending.
        info.bridge_phonenum = CommUtil.removeExtraStringInPhoneNumber(bridgePhoneNumEdit.getText().toString().trim());

        // Country and number are required only when mode 1 is on; with the switch off, empty
        // values are sent as they are.
        if (info.bridge_mode == 1 && (TextUtils.isEmpty(info.bridge_phonecode) || TextUtils.isEmpty(info.bridge_phonenum))) {
            Toast.makeText(this, R.string.bridge_input_country_and_number, Toast.LENGTH_SHORT).show();
            return;
        }

        String serverNumber = info.bridge_phonenum;
        // Reverse of toLocalNumber: for code "81" and input "12345678" the server gets
        // "0018112345678". Code "82" or an empty number is sent unchanged. The local copy keeps
        // the short form.
        if (!TextUtils.isEmpty(serverNumber) && !"82".equals(info.bridge_phonecode)) {
            serverNumber = "001" + info.bridge_phonecode + serverNumber;
        }

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", mUserInfo.user_id);
        map.put("password", mUserInfo.user_pswd);
        map.put("bridge_mode", String.valueOf(info.bridge_mode));
        map.put("bridge_phonecode", info.bridge_phonecode);
        map.put("bridge_phonenum", serverNumber);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp req = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_OVERSEA_BRIDGE_CONFIG, map);
        req.setOverSeaBridgeResultInterface(new AsyncSettingsServerHttp.OverSeaBridgeResultInterface() {
            @Override public void notifySetResult(boolean result) {
                LogHelper.d(TAG, "set oversea bridge config = " + result);
                if (result) {
                    // Stores the short form, so the next open shows what was typed before the
                    // server replies.
                    SharedPreferenceManager.setOverSeaBridgeInfoPreference(OverSeaBridgeSettingActivity.this, info);
                    Toast.makeText(OverSeaBridgeSettingActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();
                    // Only a confirmed save replaces the RESULT_CANCELED set in onCreate.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // On failure the screen stays open with the input intact so the user can
                    // retry.
                    Toast.makeText(OverSeaBridgeSettingActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        req.execute();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

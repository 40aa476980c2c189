/*
 * Collects a new CRM customer's name, phone, email and memo, plus a public or private sharing
 * choice, and posts them to the server along with many fixed default fields. onCreate requires a
 * number and an access token from the intent and finishes at once if either is missing. The number
 * prefills the phone field and is also the number handed back to CRMCallingService when the screen
 * closes. The save menu item runs validation and then the insert request. The request's result
 * callback either closes the screen or keeps it open for another try.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.collection.SimpleArrayMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class CRMCreateUserActivity extends BaseAppCompatActivity {
    private static final String TAG = CRMCreateUserActivity.class.getSimpleName();
    /**
     * Intent extra key for the caller number; onCreate finishes the activity when the value is
     * missing or empty.
     */
    public static final String NUMBER = "number";
    private String number;
    /**
     * Intent extra key for the token that is sent as oauth_token with the insert request; it is
     * also required at startup.
     */
    public static final String ACCESS_TOKEN = "token";
    private String mAccessToken;

    /**
     * Starts as PUB whatever button the layout checks first; only a change in group_share updates
     * it, and an id other than the two share buttons leaves it unchanged.
     */
    private String addr_gubun = "PUB"; // 공유여부 (PUB : 공용, PRI : 개인)

    private RadioGroup  group_share;
    private EditText userNameInput;
    private EditText telInput;
    private EditText emailInput;
    private EditText memoInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back callback is registered before the intent checks, so it is already in place on
        // the early finish paths.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        setContentView(R.layout.activity_crm_create_view);

        number = getIntent().getStringExtra(NUMBER);
        mAccessToken = getIntent().getStringExtra(ACCESS_TOKEN);

        // The number is checked first, so with both extras missing only the number error is
        // logged.
        if (number == null || number.isEmpty()) {
            LogHelper.e(TAG, "no number.. finish");
            finish();
            return;
        } else if (mAccessToken == null || mAccessToken.isEmpty()) {
            LogHelper.e(TAG, "no mAccessToken.. finish");
            finish();
            return;
        }
        LogHelper.d(TAG, "onCreate number = "+number);

        setTitle(R.string.crm_register_customer);

        setComponent();
        setEvent();
        setValue();
    }


    /**
     * Back closes the screen without saving and restarts the CRM service with the original intent
     * number, even if the phone field was edited.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
            CRMCallingService.startCRMService(CRMCreateUserActivity.this, number);
        }
    };


    private void setComponent(){
        group_share = findViewById(R.id.group_share);

        userNameInput = findViewById(R.id.userNameInput);
        telInput = findViewById(R.id.telInput);
        emailInput = findViewById(R.id.emailInput);
        memoInput = findViewById(R.id.memoInput);
    }

    private void setEvent(){
        group_share.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.share_pub) {
                    addr_gubun ="PUB";
                } else if (checkedId == R.id.share_pri) {
                    addr_gubun ="PRI";
                }

                LogHelper.d(TAG, "addr_gubun = "+addr_gubun);
            }
        });
    }

    private void setValue() {
        // This is only a prefill: the user may edit it, and the request sends the field's current
        // text rather than number.
        telInput.setText(number);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crm_add_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu item, including ones other than save, falls
        // through to the superclass handler.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_save) {
            // Nothing is sent unless validation passes, and each save tap that passes sends a
            // separate request.
            if (checkNewCRMUserInfo()) {
                requestInsertNewCRMUser();
            }
        }

        return true;
    }

    /**
     * Only name and phone are required, checked in that order with a toast for the first empty
     * one; isEmpty lets a single space pass, and email and memo may be blank.
     */
    private boolean checkNewCRMUserInfo() {
        if (userNameInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.contact_alert_dialog_input_name, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (telInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.contact_alert_dialog_input_mobile, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void requestInsertNewCRMUser() {
        // The registering user's id comes from the local database and is used both as userid and
        // to look up the addr_username value.
        String userId = DBManager.getInstance(this).selectUserInfo().user_id;
        String myCompany = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> parameters = new SimpleArrayMap<>();

        // Only the sharing flag, name, phone, email, memo, registrant name, create date and the
        // three identity fields vary; every other key is sent as an empty string or a fixed
        // default such as addr_sex M.
        parameters.put("addr_gubun", addr_gubun);
        parameters.put("addr_member_no", "");
        parameters.put("addr_company_no", "");
        parameters.put("addr_member_name", userNameInput.getText().toString());
        parameters.put("addr_birth", "");
        parameters.put("addr_sex", "M");
        parameters.put("addr_member_status", "");
        parameters.put("addr_tel", telInput.getText().toString());
        parameters.put("addr_mobile", "");
        parameters.put("addr_fax", "");
        parameters.put("addr_member_gubun", "person");
        parameters.put("addr_member_group", "");
        parameters.put("addr_member_grade", "");
        parameters.put("addr_member_agent", "");
        parameters.put("zip_code", "");
        parameters.put("addr_address1", "");
        parameters.put("addr_address2", "");
        parameters.put("addr_email", emailInput.getText().toString());
        parameters.put("addr_birthday", "");
        parameters.put("radio_birthday", "solar");
        parameters.put("addr_marry", "");
        parameters.put("radio_marry", "N");
        parameters.put("addr_marketing_yn", "Y");
        parameters.put("addr_email_yn", "Y");
        parameters.put("addr_sms_yn", "Y");
        parameters.put("addr_manager", "");
        parameters.put("addr_username",   ManageAllContactInfo.getInstance(this).getUserNameByID(userId));  // 등록자 이름
        // The create date is formatted by CommUtil from the device's current time.
        parameters.put("addr_create_date", CommUtil.getDateString2(System.currentTimeMillis()));
        parameters.put("addr_modify_date", "");
        parameters.put("addr_memo",   memoInput.getText().toString());

        parameters.put("addr_custom1", "");
        parameters.put("addr_custom2", "");
        parameters.put("addr_custom3", "");
        parameters.put("addr_custom4", "");
        parameters.put("addr_custom5", "");
        parameters.put("addr_custom6", "");
        parameters.put("addr_custom7", "");
        parameters.put("addr_custom8", "");
        parameters.put("addr_custom9", "");
        parameters.put("addr_custom10", "");

        parameters.put("addr_custom11", "");
        parameters.put("addr_custom12", "");
        parameters.put("addr_custom13", "");
        parameters.put("addr_custom14", "");
        parameters.put("addr_custom15", "");

        // Identity fields go last, with the access token taken from the intent.
        parameters.put("userid", userId);
        parameters.put("company", myCompany);
        parameters.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp serverHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_INSERT_NEW_CRM_USER, parameters);
        serverHttp.setInsertCRMInterface(new AsyncSettingsServerHttp.InsertCRMInterface() {
            @Override
            public void notifyResult(boolean result) {
                // On success the service is restarted with the intent number before finishing; on
                // failure the screen stays open with the inputs intact, so save can be retried.
                if (result) {
                    Toast.makeText(CRMCreateUserActivity.this, R.string.common_registered, Toast.LENGTH_SHORT).show();
                    CRMCallingService.startCRMService(CRMCreateUserActivity.this, number);
                    finish(); //닫아주기
                } else {
                    Toast.makeText(CRMCreateUserActivity.this, R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        serverHttp.execute();

    }

}

/*
 * Edit form for one CRM customer. It fills the fields from an existing record or from a default
 * number, checks that the name and number are present, builds the request fields and passes them
 * to the consult talk room manager to add or modify the record. When the server reports success,
 * it ties the consult room's customer key to the number, updates the local number-to-name cache
 * and finishes with RESULT_OK.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * A consult talk / callback customer's CRM record. With extra "crmUserInfo" it edits that record
 * (1238), otherwise it registers a new one (1239) starting from extra "defaultNum". With extra
 * "roomKey" the consult room's customer key is then tied to the number. RESULT_OK means the
 * record changed.
 */
public class ConsultTalkCRMViewActivity extends BaseAppCompatActivity {
    private static final String TAG = ConsultTalkCRMViewActivity.class.getSimpleName();

    private CRMUserInfo crmUserInfo;
    private String roomKey;
    /**
     * Holds "PUB" or "PRI". Only the share radio group changes it, and save sends it as
     * addr_gubun.
     */
    private String addr_gubun = "PUB";
    private EditText userNameInput, telInput, emailInput, memoInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_create_view);

        // A non-null record puts the whole screen in edit mode: the title, the prefilled fields,
        // which fields save sends and which request it calls.
        crmUserInfo = getIntent().getParcelableExtra("crmUserInfo");
        roomKey = getIntent().getStringExtra("roomKey");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(crmUserInfo != null ? crmUserInfo.addr_member_name : getString(R.string.crm_register_customer));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        userNameInput = findViewById(R.id.userNameInput);
        telInput = findViewById(R.id.telInput);
        emailInput = findViewById(R.id.emailInput);
        memoInput = findViewById(R.id.memoInput);
        RadioGroup groupShare = findViewById(R.id.group_share);
        // Registered before the prefill below, so groupShare.check(R.id.share_pri) also fires this
        // listener and sets addr_gubun to "PRI" for a private record.
        groupShare.setOnCheckedChangeListener((group, checkedId) -> addr_gubun = checkedId == R.id.share_pri ? "PRI" : "PUB");

        if (crmUserInfo != null) {
            userNameInput.setText(crmUserInfo.addr_member_name);
            // Shows the mobile number when the record has one, otherwise the landline number.
            telInput.setText(!TextUtils.isEmpty(crmUserInfo.addr_mobile) ? crmUserInfo.addr_mobile : crmUserInfo.addr_tel);
            emailInput.setText(crmUserInfo.addr_email);
            memoInput.setText(crmUserInfo.addr_memo);
            if ("PRI".equals(crmUserInfo.addr_gubun)) groupShare.check(R.id.share_pri);
        } else {
            telInput.setText(getIntent().getStringExtra("defaultNum"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crm_add_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        final String name = userNameInput.getText().toString().trim();
        // Cleaned by CommUtil before the empty check. Name and number must both be non-empty.
        // Email is trimmed but the memo is sent as typed.
        final String number = CommUtil.removeExtraStringInPhoneNumber(telInput.getText().toString().trim());
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.contact_alert_dialog_input_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.contact_alert_dialog_input_mobile, Toast.LENGTH_SHORT).show();
            return;
        }
        // The room manager sends both requests. If ParseUserManager has no instance yet, save
        // shows a failure toast and nothing is sent.
        ConsultTalkRoomManager roomManager = ParseUserManager.getInstance() != null ? ParseUserManager.getInstance().getConsultTalkRoomManager() : null;
        if (roomManager == null) {
            Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = DBManager.getInstance(this).selectUserInfo().user_id;
        JSONObject params = new JSONObject();
        try {
            if (crmUserInfo != null) {
                // An edit carries the record's idx, member number, customer key and old addr_tel
                // unchanged. The edited number goes only into addr_mobile.
                params.put("idx", crmUserInfo.idx);
                params.put("addr_member_no", crmUserInfo.addr_member_no);
                params.put("customer_key", crmUserInfo.customer_key);
                params.put("addr_tel", crmUserInfo.addr_tel);
                params.put("addr_modify_date", CommUtil.getDateString2(System.currentTimeMillis()));
            } else {
                // A create sends the current user's name and a creation date. An edit sends a
                // modification date instead.
                params.put("addr_username", ManageAllContactInfo.getInstance(this).getUserNameByID(userId));
                params.put("addr_create_date", CommUtil.getDateString2(System.currentTimeMillis()));
            }
            params.put("addr_gubun", addr_gubun);
            params.put("addr_member_gubun", "person");
            params.put("addr_member_name", name);
            params.put("addr_mobile", number);
            params.put("addr_email", emailInput.getText().toString().trim());
            params.put("addr_memo", memoInput.getText().toString());
            params.put("userid", userId);
            params.put("company", SharedPreferenceManager.getMyCompany(this));
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            // A JSON error here ends save without any message to the user.
            return;
        }

        // One callback serves both add and modify. On failure it shows the server's message when
        // one is given, otherwise a generic save-failed text.
        ConsultTalkRoomManager.CommonResultNotifyCallback done = (isSuccess, errMsg, code) -> {
            if (!isSuccess) {
                LogHelper.e(TAG, "save CRM user fail " + code);
                Toast.makeText(this, errMsg != null ? errMsg : getString(R.string.common_save_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // The number is linked to the room only when a roomKey was passed and that room is
            // known with a non-empty customer_key.
            RoomListInfo room = roomKey != null ? roomManager.getConsultRoomInfo(roomKey) : null;
            if (room != null && !TextUtils.isEmpty(room.customer_key)) {
                roomManager.requestSetCustomerNumberByCustomerKey(room.customer_key, number);
            }
            // Updates the cache so this number shows the new name right away.
            ManageAllContactInfo.getInstance(this).setNumberToCRMNameHashMap(number, name, "");
            Toast.makeText(this, R.string.common_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        };
        if (crmUserInfo != null) {
            roomManager.requestModifyCRMUserInfo(params, done);
        } else {
            roomManager.requestAddCRMUserInfo(params, done);
        }
    }
}

/*
 * Lists business messages sent for the user and links to a settings page for missed-call messages.
 * onCreate wires the settings button and then sends one request with the user id and access token.
 * The reply's list array is turned into two-line rows for a SimpleAdapter. A good reply, a parse
 * failure and an error reply all end in showList, which swaps the adapter and toggles between the
 * list and the empty text.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Business messages sent for this user (1277), newest first as the server orders them, with a
 * button to the missed-call business message settings.
 */
public class BizMessageListActivity extends BaseAppCompatActivity {
    private static final String TAG = BizMessageListActivity.class.getSimpleName();

    private ListView bizMessageListView;
    private TextView emptyItem;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_message_list);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.settings_biz_sms);
        ab.setDisplayHomeAsUpEnabled(true);

        bizMessageListView = (ListView) findViewById(R.id.bizMessageListView);
        emptyItem = (TextView) findViewById(R.id.emptyItem);

        findViewById(R.id.bizMissedSettingBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(BizMessageListActivity.this, SettingsDetailViewActivity.class);
                // The settings detail screen picks its page from the MENU_ID extra; here it is the
                // missed-call business message page.
                intent.putExtra(SettingsFragment2.MENU_ID, SettingsFragment2.SETTINGS_BIZ_SMS_MISSED);
                startActivity(intent);
            }
        });

        requestBizSentList();
    }

    private void requestBizSentList() {
        JSONObject param = new JSONObject();
        // A failure while filling the parameters is only logged; the request is still sent with
        // whatever fields were put.
        try {
            param.put("user_id", DBManager.getInstance(this).selectUserInfo().user_id);
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            LogHelper.e(TAG, "requestBizSentList " + e.getMessage());
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_BIZ_SENT_LIST, param);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override public void notifyResult(String data) {
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                try {
                    // A reply without a list array gives no rows and shows the empty view. A bad
                    // row or an unparsable body stops the loop, but rows already built are still
                    // shown.
                    JSONArray list = new JSONObject(data).optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        // First line: to_user formatted by changePhoneNumberFormat, two spaces,
                        // then send_time.
                        row.put("line1", CommUtil.changePhoneNumberFormat(item.optString("to_user")) + "  " + item.optString("send_time"));
                        String title = item.optString("title");
                        // A non-empty title goes in brackets before the message: title "Notice"
                        // and msg "Hi" give "[Notice] Hi". Without a title only the message shows.
                        row.put("line2", (title.isEmpty() ? "" : "[" + title + "] ") + item.optString("msg"));
                        rows.add(row);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "REQUEST_GET_BIZ_SENT_LIST " + e.getMessage());
                }
                showList(rows);
            }

            @Override public void notifyErrorResult() {
                // An error shows the empty view rather than leaving an earlier list.
                showList(new ArrayList<HashMap<String, String>>());
            }
        });
    }

    private void showList(ArrayList<HashMap<String, String>> rows) {
        // Skips the update when the reply arrives after the screen began finishing.
        if (isFinishing()) return;
        bizMessageListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Exactly one of the empty text and the list is visible.
        emptyItem.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        bizMessageListView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

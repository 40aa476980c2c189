/*
 * Loads the user's saved messages of one type from the server, shows them in a list and lets the
 * user pick, add, edit or delete one. onCreate reads the type and user, wires the list and the add
 * button, then calls requestMessageList. Add and edit go through showInputPopup, delete goes
 * through showEditMenu, and both end in requestChange, which sends the change and reloads the
 * whole list only when the server answers code 200. Two lists held side by side carry each row's
 * server idx and its text.
 */
package kr.ne.pridania.ParseChat.Common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The user's saved ("constant") messages for SMS, MO SMS and consult talk, kept on the server
 * (:9811/constant/message, create, modify, delete) per message type (extra "m_type"). A tap
 * returns RESULT_OK with the text in extra "message"; a long press edits or deletes it.
 */
public class ConstantMessageActivity extends BaseAppCompatActivity {
    private static final String TAG = ConstantMessageActivity.class.getSimpleName();

    /**
     * Falls back to "SMS" when the launching intent gives no "m_type". It is sent as m_type with
     * every request and shown as the label in the input popup.
     */
    private String mType;
    private String userId;
    /**
     * Parallel to messageList: index i of both lists describes the same server row. Both are
     * cleared and filled together only in requestMessageList, so an adapter position can index
     * either list.
     */
    private final ArrayList<String> messageIdxList = new ArrayList<>();
    private final ArrayList<String> messageList = new ArrayList<>();
    /**
     * Wraps messageList itself, so clearing and refilling that list and then calling
     * notifyDataSetChanged is enough to redraw the view.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_busy_message_list);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.const_msg_list_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mType = getIntent().getStringExtra("m_type");
        if (mType == null) mType = "SMS";
        // Read once here and sent as user_id by baseParams in every request.
        userId = DBManager.getInstance(this).selectUserInfo().user_id;

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messageList);
        ListView listView = findViewById(R.id.busyMessageListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("message", messageList.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showEditMenu(position);
            return true;
        });
        // The button and the menu "add" item both open an empty popup with idx null, which
        // requestChange treats as a create.
        findViewById(R.id.addBusyMessage).setOnClickListener(v -> showInputPopup(null, ""));

        // The list is fetched only here and again after each change the server accepts.
        requestMessageList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.const_msg_list_menu, menu);
        // Hidden, so a row can be deleted only through the long-press menu.
        menu.findItem(R.id.menu_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_add) {
            showInputPopup(null, "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new object on each call, so requestChange can add idx and message without touching
     * other requests. put with constant keys and String values does not throw here, so the catch
     * stays empty.
     */
    private JSONObject baseParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("m_type", mType);
            json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void requestMessageList() {
        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSTANT_MSG_LIST, baseParams()).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String data) {
                try {
                    // The response must be an object holding a "list" array of objects with "idx"
                    // and "message". The array is read before the lists are cleared, so a response
                    // without "list" leaves the shown list as it was.
                    JSONArray list = new JSONObject(data).getJSONArray("list");
                    messageIdxList.clear();
                    messageList.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        messageIdxList.add(item.getString("idx"));
                        messageList.add(item.getString("message"));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    LogHelper.e(TAG, "requestMessageList " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                Toast.makeText(ConstantMessageActivity.this, R.string.error_communication, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Create (idx null), modify or delete (message null) one message, then reload the list. */
    private void requestChange(int requestCode, String idx, String message) {
        JSONObject params = baseParams();
        try {
            // putOpt skips null values, so a create sends no idx and a delete sends no message.
            // For example, a delete of row 2 sends only the base fields plus that row's idx.
            params.putOpt("idx", idx);
            params.putOpt("message", message);
        } catch (JSONException ignored) {
        }
        new VolleyHttpRequest(requestCode, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String data) {
                // Stays -1 when the reply cannot be parsed or has no "code", and that falls
                // through to the save-failed toast.
                int code = -1;
                try {
                    code = new JSONObject(data).optInt("code", -1);
                } catch (JSONException ignored) {
                }
                if (code == 200) {
                    // Reloads from the server instead of editing the local lists, which keeps idx
                    // and text in step with the server's order.
                    requestMessageList();
                } else {
                    Toast.makeText(ConstantMessageActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyErrorResult() {
                Toast.makeText(ConstantMessageActivity.this, R.string.error_communication, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEditMenu(final int position) {
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setItems(new CharSequence[]{getString(R.string.common_modify), getString(R.string.common_delete)}, (dialog, which) -> {
                    if (which == 0) {
                        showInputPopup(messageIdxList.get(position), messageList.get(position));
                    } else {
                        requestChange(HttpRequestServerAddress.REQUEST_GET_CONSTANT_MSG_DELETE, messageIdxList.get(position), null);
                    }
                }).show();
    }

    private void showInputPopup(final String idx, String text) {
        View view = View.inflate(this, R.layout.layout_input_call_reject_popup, null);
        ((TextView) view.findViewById(R.id.msgType)).setText(mType);
        final EditText editText = view.findViewById(R.id.inputMessage);
        editText.setText(text);
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setView(view)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                    String msg = editText.getText().toString().trim();
                    // A blank or whitespace-only entry closes the dialog and sends nothing.
                    if (msg.isEmpty()) return;
                    // A null idx means the popup came from the add button or menu, so it creates.
                    // Otherwise it modifies that row.
                    requestChange(idx == null ? HttpRequestServerAddress.REQUEST_GET_CONSTANT_MSG_ADD
                            : HttpRequestServerAddress.REQUEST_GET_CONSTANT_MSG_MODIFY, idx, msg);
                }).show();
    }
}

/*
 * Screen for managing one voice message entry for the signed-in user: viewing it, previewing typed
 * text as audio, saving it and deleting it. On creation it loads the user from the local database
 * and fetches the current entry, whose title, text and audio path are cached in three fields that
 * the play button, the list row and the input fields all read. Preview and save take the typed
 * text, post it with the user id and access token, and block the screen with a progress dialog
 * until the server replies. Delete asks for confirmation first and then fetches the entry again,
 * so the screen follows what the server now holds.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMSSetActivity extends BaseAppCompatActivity {
    private static final String TAG = VMSSetActivity.class.getSimpleName();
    /**
     * Editable inputs for the title and the message text; preview and save read these, not the
     * cached fields.
     */
    private TextView vms_title_text, vms_ment_text;
    private UserInfo userInfo = null;
    /**
     * Cached copy of the server's current entry, where an empty string means none. Only the fetch
     * and save responses write these three fields.
     */
    private String vms_title = "";
    private String vms_ment = "";
    private String vms_file_path = "";
    /**
     * Dialog opened by showProgress, or null when none is showing.
     */
    private ProgressDialog progressDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vms_set);
        vms_title_text = findViewById(R.id.vms_title_text);
        vms_ment_text = findViewById(R.id.vms_ment_text);
        findViewById(R.id.previewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPreviewVMS();
            }
        });

        findViewById(R.id.saveVmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetVMS();
            }
        });

        findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the entry cached from the last fetch or save, not whatever is currently
                // typed in the inputs.
                runPriviewVMS(vms_title, vms_file_path);
            }
        });

        findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is sent only from the positive button; cancel has a null
                // listener, so it just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(VMSSetActivity.this, R.style.AlertDialogeTheme);
                builder.setTitle(getText(R.string.common_confirm));
                builder.setMessage(R.string.common_delete_confirm);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestDeleteVMSInfo();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Tapping the saved-entry row copies the cached title and text into the inputs so they can
        // be edited and saved again.
        findViewById(R.id.vms_title_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                udpateVMSInputField();
            }
        });

        // Must run before requestGetVMSInfo below, because every request reads userInfo.user_id.
        userInfo = DBManager.getInstance(this).selectUserInfo();

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.vms_set_title);
        ab.setDisplayHomeAsUpEnabled(true);
        // Called last so the views and userInfo are ready when the response arrives.
        requestGetVMSInfo();
    }

    /**
     * Handles the up arrow enabled in onCreate by closing the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the user id and token and, on code 200, refreshes the cache and the list row. Any
     * other code, a network error or a parse exception leaves the cache and the view unchanged;
     * exceptions are only printed.
     */
    private void requestGetVMSInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // request type: get VMS info
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_TTS_VMS_INFO, jsonObject);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestGetVMSInfo = " + json.toString(2));
                    int code = json.optInt("code", -1);
                    if (code == 200) {
                        JSONArray vmsListJSONArray = json.getJSONArray("vms_list");
                        if (vmsListJSONArray.length() > 0) {
                            // Only the first element of vms_list is used. Reading it with
                            // getString and parsing again works whether the element arrives as a
                            // JSON object or as a JSON-encoded string.
                            JSONObject vmsObject = new JSONObject(vmsListJSONArray.getString(0));
                            vms_title = vmsObject.optString("title", "");
                            vms_ment = vmsObject.optString("ment", "");
                            vms_file_path = vmsObject.optString("file_path", "");
                        } else {
                            // An empty list clears all three fields, so updateVMSInfo then hides
                            // the info layout.
                            vms_title = "";
                            vms_ment = "";
                            vms_file_path = "";
                        }
                        updateVMSInfo();
                    }
                }  catch (Exception e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Puts the cached title in the row and shows the info layout only when that title is
     * non-empty. For example, an empty vms_list gives title "" and the layout goes GONE; "Hello"
     * makes it VISIBLE.
     */
    private void updateVMSInfo() {
        TextView vmsTitleText = findViewById(R.id.vms_title_list);
        vmsTitleText.setText(vms_title);
        LinearLayoutCompat vmsInfoLayout = findViewById(R.id.vms_info_layout);
        if (!TextUtils.isEmpty(vms_title))
            vmsInfoLayout.setVisibility(View.VISIBLE);
        else
            vmsInfoLayout.setVisibility(View.GONE);
    }

    private void udpateVMSInputField() {
        vms_title_text.setText(vms_title);
        vms_ment_text.setText(vms_ment);
    }

    /**
     * Opens the player with extras "title" and "audio_url". The play button passes the cached
     * entry; a successful preview passes the freshly generated file with a fixed preview title.
     */
    private void runPriviewVMS(String title, String filePath) {
        Intent intent = new Intent(this, PreviewVMSPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("audio_url", filePath);
        startActivity(intent);
    }

    /**
     * Shows a success or failure toast depending on the code, then always refetches the entry. A
     * network error does nothing, not even a toast.
     */
    private void requestDeleteVMSInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // request type: delete VMS info
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_TTS_VMS_INFO, jsonObject);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestDeleteVMSInfo = " + json.toString(2));
                    int code = json.optInt("code", -1);
                    if (code == 200) {
                        Toast.makeText(VMSSetActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VMSSetActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so the refetch happens even when the response is not
                // valid JSON.
                requestGetVMSInfo();
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Preview needs only the message text; unlike save, it does not check the title.
     */
    private void requestPreviewVMS() {
        String ment = vms_ment_text.getText().toString();
        if (TextUtils.isEmpty(ment)) {
            Toast.makeText(VMSSetActivity.this, R.string.vms_greeting_enter, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("vms_text", ment);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown before the request is sent; both callbacks hide it.
        showProgress(getString(R.string.rbt_translate));
        // request type: VMS preview
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_PREVIEW_TTS_VMS, jsonObject);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    // Hidden first, so the dialog closes even if parsing the response then throws.
                    hideProgress();
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestPreviewVMS = " + json.toString(2));
                    int code = json.optInt("code", -1);
                    if (code == 200) {
                        String vms_file_url = json.getString("file_path");
                        runPriviewVMS(getString(R.string.vms_preview), vms_file_url);
                    } else if (code == 405) {
                        Toast.makeText(VMSSetActivity.this, getString(R.string.vms_need_first_using), Toast.LENGTH_SHORT).show();
                    } else if (code == 406) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VMSSetActivity.this, R.style.AlertDialogeTheme);
                        builder.setTitle(getText(R.string.common_confirm));
                        builder.setMessage(R.string.tts_preview_max_10);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.common_confirm, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Toast.makeText(VMSSetActivity.this, getString(R.string.rbt_preview_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                hideProgress();
                Toast.makeText(VMSSetActivity.this, getString(R.string.common_error_happend), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks the title first, then the text; the first empty one produces its toast and nothing is
     * sent. An empty title with text filled in shows only the title prompt.
     */
    private void requestSetVMS() {
        String title = vms_title_text.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(VMSSetActivity.this, R.string.common_insert_title, Toast.LENGTH_SHORT).show();
            return;
        }
        String ment = vms_ment_text.getText().toString();
        if (TextUtils.isEmpty(ment)) {
            Toast.makeText(VMSSetActivity.this, R.string.vms_greeting_enter, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("vms_title", title);
            jsonObject.put("vms_text", ment);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress(getString(R.string.common_setting));
        // request type: set VMS
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_TTS_VMS, jsonObject);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    hideProgress();
                    JSONObject json = new JSONObject(response);
                    LogHelper.d(TAG, "requestSetVMS = " + json.toString(2));
                    int code = json.optInt("code", -1);
                    if (code == 200) {
                        // On 200 the cache takes the values echoed by the server, not the typed
                        // text. getString throws on a missing key, and the catch then skips the
                        // row update and the completion toast.
                        vms_title = json.getString("title");
                        vms_ment = json.getString("ment");
                        vms_file_path = json.getString("file_path");
                        updateVMSInfo();
                        Toast.makeText(VMSSetActivity.this, getString(R.string.common_set_completed), Toast.LENGTH_SHORT).show();
                    } else if (code == 405) {
                        Toast.makeText(VMSSetActivity.this, getString(R.string.vms_need_first_using), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VMSSetActivity.this, R.string.settings_failed, Toast.LENGTH_SHORT).show();
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                hideProgress();
                Toast.makeText(VMSSetActivity.this, getString(R.string.common_error_happend), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call creates a new dialog and overwrites the reference. It cannot be cancelled, so the
     * user waits for a callback to close it.
     */
    private void showProgress(String msg) {
        progressDlg = new ProgressDialog(VMSSetActivity.this);
        progressDlg.setCancelable(false);
        progressDlg.setMessage(msg);
        progressDlg.show();
    }

    /**
     * Dismisses and clears the reference only when a dialog is showing, so calling it again
     * afterwards does nothing.
     */
    private void hideProgress() {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}

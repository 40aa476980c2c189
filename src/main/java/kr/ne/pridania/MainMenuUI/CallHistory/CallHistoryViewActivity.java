/*
 * Shows one call history entry passed in as a parcelable extra and lets the user act on it.
 * onCreate reads the entry into mCallInfo, fills the views through showCallInfo, and wires five
 * buttons; every handler reads mCallInfo, so it must be set before any button can be used.
 * Deleting goes through a confirmation dialog and then a server request built from the entry's
 * idx. Only a successful reply changes the result from RESULT_CANCELED to RESULT_OK and closes the
 * screen. Audio calls go to getTargetNumber, while video call, SMS and copy use the remote number
 * directly.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;

/**
 * One call history entry ("selected_item"): who, type, times and memo, with call, video call,
 * message, copy and delete. RESULT_OK after the entry is deleted (106).
 */
public class CallHistoryViewActivity extends BaseAppCompatActivity {
    private static final String TAG = CallHistoryViewActivity.class.getSimpleName();

    /**
     * The entry being shown. It is set once in onCreate and is non-null whenever the buttons are
     * wired.
     */
    private CallHistoryInfo mCallInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_view);
        // Canceled is the default, so back, up, a missing extra or a failed delete all report no
        // change to the caller.
        setResult(RESULT_CANCELED);

        mCallInfo = getIntent().getParcelableExtra("selected_item");
        // Without an entry every button handler would dereference null, so the screen closes
        // before the action bar and buttons are set up.
        if (mCallInfo == null) {
            LogHelper.e(TAG, "no selected_item");
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.action_mainmenu_calllist);
        ab.setDisplayHomeAsUpEnabled(true);

        showCallInfo();

        findViewById(R.id.sendCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the audio call uses getTargetNumber, so a transferred call goes back to the
                // transfer target rather than the original remote number.
                VOIPService.startActionIDialCall(CallHistoryViewActivity.this, getTargetNumber(), PridaniaRTC.RTCType.AUDIO);
            }
        });
        findViewById(R.id.sendVideoCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video calls use remote_device_id, not the transfer target, and the availability
                // check decides whether a call is actually placed.
                ContactFragment.checkVideoCallSendAvailable(CallHistoryViewActivity.this, mCallInfo.remote_device_id);
            }
        });
        findViewById(R.id.sendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS screen takes a list of recipients; here it is always a one-element list.
                ArrayList<String> phoneNumList = new ArrayList<>();
                phoneNumList.add(mCallInfo.remote_device_id);
                SmsUtil.goSendSMSActivity(CallHistoryViewActivity.this, phoneNumList);
            }
        });
        findViewById(R.id.copyNumberBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommUtil.copyTextToClipboard(CallHistoryViewActivity.this, mCallInfo.remote_device_id);
            }
        });
        findViewById(R.id.deleteHistoryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    /** A transferred call is returned to the number it was transferred to, as in the list. */
    private String getTargetNumber() {
        // For example, an empty transferred_device_id returns remote_device_id, and any non-empty
        // value returns the transfer target instead.
        if (!TextUtils.isEmpty(mCallInfo.transferred_device_id)) return mCallInfo.transferred_device_id;
        return mCallInfo.remote_device_id;
    }

    private void showCallInfo() {
        TextView callerNameTxt = (TextView) findViewById(R.id.callerNameTxt);
        TextView callerNumberTxt = (TextView) findViewById(R.id.callerNumberTxt);
        ImageView callTypeImg = (ImageView) findViewById(R.id.callTypeImg);
        TextView callTypeTxt = (TextView) findViewById(R.id.callTypeTxt);
        TextView callTimeTxt = (TextView) findViewById(R.id.callTimeTxt);
        TextView callDurationTxt = (TextView) findViewById(R.id.callDurationTxt);
        TextView callMemoTxt = (TextView) findViewById(R.id.callMemoTxt);

        // Formatted once and used both for the number line and as the name fallback when
        // CallerName is empty.
        String number = CommUtil.changePhoneNumberFormat(mCallInfo.remote_device_id);
        callerNameTxt.setText(TextUtils.isEmpty(mCallInfo.CallerName) ? number : mCallInfo.CallerName);
        callerNumberTxt.setText(number);
        CallHistoryUtil.setCallTypeImage(callTypeImg, mCallInfo);
        // The suffix is null when there is no transferring name; a TransferringName of "Desk"
        // gives " (Desk)", which setCallTypeText appends to the type text.
        String transferSuffix = TextUtils.isEmpty(mCallInfo.TransferringName) ? null : " (" + mCallInfo.TransferringName + ")";
        CallHistoryUtil.setCallTypeText(this, callTypeTxt, mCallInfo, transferSuffix);
        // The start time is shown exactly as stored, with no reformatting.
        callTimeTxt.setText(mCallInfo.call_start_time);
        callDurationTxt.setText(formatDuration(mCallInfo.call_duration));

        // The memo view is hidden when empty, so no blank row takes up space.
        if (TextUtils.isEmpty(mCallInfo.memo)) {
            callMemoTxt.setVisibility(View.GONE);
        } else {
            callMemoTxt.setText(mCallInfo.memo);
            callMemoTxt.setVisibility(View.VISIBLE);
        }
    }

    /** Seconds as h:mm:ss or m:ss; a value that is not a number is shown as it came. */
    private static String formatDuration(String seconds) {
        // Null and empty both give an empty string, because TextUtils.isEmpty accepts null.
        if (TextUtils.isEmpty(seconds)) return "";
        try {
            // Trimming lets padded values such as " 75 " parse.
            long s = Long.parseLong(seconds.trim());
            // For example, 3725 gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, so "1:02:05". A
            // value of 75 falls through to "1:15".
            if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
            return String.format("%d:%02d", s / 60, s % 60);
        } catch (NumberFormatException e) {
            // Text that is not a number is returned unchanged rather than hidden.
            return seconds;
        }
    }

    private void confirmDelete() {
        // The dialog can be cancelled; the null negative listener only dismisses it, so nothing is
        // sent.
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.call_check_delete_call_history)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestDeleteCallHistory();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    private void requestDeleteCallHistory() {
        JSONObject json = new JSONObject();
        // idx_list is a JSON object keyed and valued by the entry's idx, such as {"12":"12"}, so
        // each request deletes exactly this one entry.
        JSONObject idx_list = new JSONObject();
        try {
            json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            idx_list.put(mCallInfo.idx, mCallInfo.idx);
            json.put("idx_list", idx_list);
        } catch (Exception e) {
            LogHelper.e(TAG, "requestDeleteCallHistory " + e.getMessage());
            return;
        }
        AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_DELETE_HISTORY, json);
        task.setCallDeleteHistoryCallBack(new AsyncCallSeverRequest.DeleteCallHistoryInterface() {
            @Override
            public void notifyCallHistoryDeleted(boolean result) {
                // On success the caller gets RESULT_OK and the screen closes. On failure the
                // screen stays open and the result stays canceled.
                if (result) {
                    Toast.makeText(CallHistoryViewActivity.this, R.string.call_delete_call_history, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(CallHistoryViewActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The request runs asynchronously, and the callback above fires when the server replies.
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes, so the result is whatever has been set so far.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows one VideoCallLogInfo passed as the "viewCallHistory" extra. onCreate finishes at once when
 * the extra is missing. setComponent fills the text views from the row and the contact lookup, and
 * wires the call, SMS, share and delete buttons to VideoCallUtil. Delete asks for confirmation,
 * then sends the row's idx to VideoCallUtil.deleteCall. Only a resolved "success" sets RESULT_OK
 * and closes the screen; otherwise a failure toast is shown and the screen stays.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.jdeferred2.DoneCallback;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

/**
 * Detail of one video call log row (extra "viewCallHistory"): who, type, created/connected/ended
 * times and duration. The user can call, SMS or share back, or delete the row; after a delete the
 * result is OK so the history list reloads.
 */
public class VideoCallHistoryViewActivity extends BaseAppCompatActivity {
    private static final String TAG = VideoCallHistoryViewActivity.class.getSimpleName();

    private VideoCallLogInfo callLogInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so closing without a successful delete reports CANCELED.
        setResult(Activity.RESULT_CANCELED);

        callLogInfo = getIntent().getParcelableExtra("viewCallHistory");
        // The check returns before setContentView, so no view is touched without a row.
        if (callLogInfo == null) {
            LogHelper.e(TAG, "no viewCallHistory");
            finish();
            return;
        }
        setContentView(R.layout.activity_video_call_history_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_mainmenu_webrtc_video_call);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setComponent();
    }

    private void setComponent() {
        String number = callLogInfo.remote_device_id;
        // Looks the remote id up as a phone number in the contact name map. A null or empty name
        // falls back to showing the number alone.
        String contactName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(number);
        TextView displayNameOrNum = findViewById(R.id.displayNameOrNum);
        if (contactName != null && !contactName.isEmpty()) {
            displayNameOrNum.setText(contactName + " (" + CommUtil.changePhoneNumberFormat(number) + ")");
        } else {
            displayNameOrNum.setText(CommUtil.changePhoneNumberFormat(number));
        }
        TextView firstName = findViewById(R.id.firstName);
        // The avatar letter is the first character of whatever was shown, either the name or the
        // formatted number. The empty check keeps substring from throwing.
        String shown = displayNameOrNum.getText().toString();
        firstName.setText(shown.isEmpty() ? "" : shown.substring(0, 1));

        VideoCallUtil.setCallTypeImage((ImageView) findViewById(R.id.callStatImg), callLogInfo);
        VideoCallUtil.setCallTypeText(this, (TextView) findViewById(R.id.callTypeTxtView), callLogInfo);
        ((TextView) findViewById(R.id.displayCallStartTime)).setText(callLogInfo.call_create_time);
        ((TextView) findViewById(R.id.callConnectTimeTxt)).setText(callLogInfo.call_connect_time);
        ((TextView) findViewById(R.id.callEndTimeTxt)).setText(callLogInfo.call_end_time);
        // The formatting treats call_duration as seconds. For example, 3725 gives 1 hour, 125 %
        // 60... more precisely 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and 3725 % 60 = 5, shown as
        // "01:02:05". Totals of 100 hours or more show three hour digits.
        int duration = callLogInfo.call_duration;
        ((TextView) findViewById(R.id.callDurationTxt)).setText(
                String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, duration % 60));

        // The call, SMS and share buttons pass the raw remote_device_id, not the formatted text
        // shown on screen.
        findViewById(R.id.sendVideoCallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCallUtil.createCall(VideoCallHistoryViewActivity.this, callLogInfo.remote_device_id);
            }
        });
        findViewById(R.id.callSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCallUtil.createCallBySms(VideoCallHistoryViewActivity.this, callLogInfo.remote_device_id);
            }
        });
        findViewById(R.id.callShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCallUtil.createCallByShare(VideoCallHistoryViewActivity.this, callLogInfo.remote_device_id);
            }
        });
        findViewById(R.id.deleteCallLogBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCallHistory();
            }
        });
    }

    /**
     * Cancel, back or a tap outside closes the dialog without deleting.
     */
    private void deleteCallHistory() {
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.call_check_delete_call_history)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> deleteList = new ArrayList<>();
                        // The delete call takes a list of idx values; here it holds only this
                        // row's idx.
                        deleteList.add(callLogInfo.idx);
                        // Only the resolved value is handled here: "success" closes the screen,
                        // and any other string shows the failure toast.
                        VideoCallUtil.deleteCall(VideoCallHistoryViewActivity.this, deleteList).done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                if ("success".equals(result)) {
                                    Toast.makeText(VideoCallHistoryViewActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                                    // Tells the calling history list that a row was removed, so it
                                    // reloads.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(VideoCallHistoryViewActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

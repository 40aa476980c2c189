/*
 * Lets the user write, preview, save and delete RBT texts and manage the time schedules tied to
 * them, with every change made through a server request. onCreate loads the stored user, wires the
 * buttons and calls requestGetRBTInfo. A successful response that carries the lists goes through
 * parsingRBTData, which refills the two in-memory lists, and then updateRBTDataList, which
 * rebuilds both view containers from those lists. The schedule editor is opened through a result
 * launcher, and a RESULT_OK return reloads everything from the server. Each request body carries
 * the user id and an access token, and only preview and save block the screen with a progress
 * dialog.
 */
package kr.ne.pridania.MainMenuUI.Tts;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Vms.PreviewVMSPlayerActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBTSetActivity extends BaseAppCompatActivity {
    private final static String TAG = "RBTSetActivity";

    /**
     * Editors for the RBT title and text; requestSetRBT and requestPreviewRBT read them, and
     * tapping a saved item's title copies that item back into them.
     */
    private TextView rbt_title_text, rbt_ment_text;
    private ImageView ic_rbt_file_img;
    /**
     * Container of one inflated row per entry of rbt_data_list, rebuilt by updateRBTDataList; its
     * child count doubles as the "any RBT saved" test for the add-schedule button.
     */
    private LinearLayoutCompat rbt_info_list;
    private LinearLayoutCompat rbt_time_info_list;

    /**
     * Loaded once in onCreate; its user_id goes into every request body, so the methods below
     * expect it to be set before they run.
     */
    private UserInfo userInfo = null;
    /**
     * Saved RBT entries as last parsed from a server response; the same list instance is also
     * passed to the schedule editor and searched by getRBTTitle.
     */
    private List<RBTData> rbt_data_list = new ArrayList<>();
    /**
     * Schedules as last parsed from a server response, each with "HH:mm" times and 0/1 weekday
     * flags.
     */
    private List<RBTScheduleData> rbt_schedule_list = new ArrayList<>();

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the result API needs; both the add button and each schedule row launch the editor through
     * it.
     */
    ActivityResultLauncher<Intent> launcher_rbt_time_set = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // 액티비티 결과
                    if (result.getResultCode() == RESULT_OK) {
                        // A confirmed edit in the schedule editor changes server data, so both
                        // lists are fetched again rather than patched locally.
                        requestGetRBTInfo();
                    }
                }
            });

    /**
     * Holds the dialog opened by showProgress until hideProgress dismisses it; it is null when no
     * dialog is tracked.
     */
    private ProgressDialog progressDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rbt_set);

        // Must run before any request, because each request body reads userInfo.user_id.
        userInfo = DBManager.getInstance(this).selectUserInfo();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.rbt_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        rbt_title_text = (TextView) findViewById(R.id.rbt_title_text);
        rbt_ment_text = (TextView) findViewById(R.id.rbt_ment_text);
        ic_rbt_file_img = (ImageView) findViewById(R.id.ic_rbt_file_img);
        rbt_info_list = (LinearLayoutCompat) findViewById(R.id.rbt_info_list);
        rbt_time_info_list = (LinearLayoutCompat) findViewById(R.id.rbt_time_info_list);

        findViewById(R.id.previewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPreviewRBT();
            }
        });

        findViewById(R.id.saveRBTBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetRBT();
            }
        });

        findViewById(R.id.ic_rbt_time_add_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A schedule must point at a saved RBT, so the editor opens only when at least one
                // RBT row exists.
                if (rbt_info_list.getChildCount() == 0) {
                    Toast.makeText(RBTSetActivity.this, getString(R.string.rbt_no_rbt_list), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(RBTSetActivity.this, RBTScheduleSettingActivity.class);
                    // The raw ArrayList cast holds because rbt_data_list is only ever assigned an
                    // ArrayList; the list is cleared and refilled, never replaced.
                    intent.putParcelableArrayListExtra("rbt_info_list", (ArrayList) rbt_data_list);
                    launcher_rbt_time_set.launch(intent);
                }
            }
        });

        // Initial load; the rows appear only after the asynchronous response is parsed.
        requestGetRBTInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just closes this screen; super is still called so the base class sees the
        // event too.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * RBT 문자의 미리듣기를 요청한다.
     */
    private void requestPreviewRBT() {
        // Only the text is previewed, so unlike a save no title is required here.
        final String RBT_TEXT = rbt_ment_text.getText().toString();

        if (TextUtils.isEmpty(RBT_TEXT)) {
            Toast.makeText(RBTSetActivity.this, R.string.common_insert_contents, Toast.LENGTH_SHORT).show();
            return;
        }
        // A failed put is only logged; the request still goes out with whatever fields were added.
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userInfo.user_id);
            body.put("rbt_text", RBT_TEXT);
            body.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress dialog cannot be cancelled, so the screen stays blocked until one of the
        // two callbacks calls hideProgress.
        showProgress(getString(R.string.rbt_translate));
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_PREVIEW_TTS_RBT, body);
        // Timeout of 10000 ms, the same value used by every request in this class.
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    // Dismissed before parsing so the dialog closes even if the response is
                    // malformed and the catch below is reached.
                    hideProgress();

                    JSONObject jReponse = new JSONObject(response);
                    LogHelper.d(TAG, "requestPreviewVMS = " + jReponse.toString(2));

                    // A missing or non-numeric code yields -1 and falls into the generic failure
                    // toast.
                    int code = jReponse.optInt("code", -1);
                    if (code == 200) {
                        String file_path = jReponse.getString("file_path");
                        runPriviewRBT(getString(R.string.vms_preview), file_path);
                    } else if (code == 406) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RBTSetActivity.this, R.style.AlertDialogeTheme);
                        builder.setTitle(RBTSetActivity.this.getText(R.string.common_confirm));
                        builder.setMessage(R.string.tts_preview_max_10);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.common_confirm, null);
                        builder.create().show();
                    } else {
                        Toast.makeText(RBTSetActivity.this, getString(R.string.rbt_preview_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                hideProgress();
                Toast.makeText(RBTSetActivity.this, getString(R.string.common_error_happend), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * audio_url 의 음성을 재생 화면에서 재생한다.
     *
     * @param title     플레이어 타이틀
     * @param audio_url 음성 URL
     */
    private void runPriviewRBT(String title, String audio_url) {
        // Hands the title and audio location to the player screen as extras; both the server
        // preview and a saved item's play button come through here.
        Intent intent = new Intent(RBTSetActivity.this, PreviewVMSPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("audio_url", audio_url);
        startActivity(intent);
    }

    /**
     * RBT의 목록을 요청한다.
     */
    private void requestGetRBTInfo() {
        // Fetches both lists in one call; the response must hold "rbt_list" and
        // "rbt_schedule_list" for parsingRBTData to fill them.
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userInfo.user_id);
            body.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No progress dialog here, so the screen stays usable while the lists load.
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_TTS_RBT_INFO, body);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    LogHelper.d(TAG, "requestGetRBTInfo = " + jResponse.toString(2));

                    int code = jResponse.optInt("code", -1);
                    // Only code 200 rebuilds the screen; any other code, and a failed request,
                    // leave the current rows as they are.
                    if (code == 200) {
                        parsingRBTData(response);
                        updateRBTDataList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * RBT의 정보를 전송한다.
     */
    private void requestSetRBT() {
        // Both fields must be non-empty; the title check runs first, so an empty title is reported
        // even when the text is empty too.
        final String RBT_TITLE = rbt_title_text.getText().toString();
        final String RBT_TEXT = rbt_ment_text.getText().toString();

        if (TextUtils.isEmpty(RBT_TITLE)) {
            Toast.makeText(this, R.string.common_insert_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(RBT_TEXT)) {
            Toast.makeText(this, R.string.common_insert_contents, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject bodyParam = new JSONObject();
        try {
            bodyParam.put("user_id", userInfo.user_id);
            bodyParam.put("rbt_title", RBT_TITLE);
            bodyParam.put("rbt_text", RBT_TEXT);
            bodyParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only progress message in this class written as a literal rather than a string resource.
        showProgress("저장 중...");
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_TTS_RBT, bodyParam);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    hideProgress();

                    JSONObject jResponse = new JSONObject(response);
                    LogHelper.d(TAG, "requestSetVMS = " + jResponse.toString(2));

                    int code = jResponse.optInt("code", -1);
                    // A successful save response carries the updated lists, so the screen is
                    // rebuilt from it without another fetch.
                    if (code == 200) {
                        Toast.makeText(RBTSetActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();

                        parsingRBTData(response);
                        updateRBTDataList();
                    } else if (code == 450) {
                        Toast.makeText(RBTSetActivity.this, getString(R.string.rbt_save_max_cnt_3), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RBTSetActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                hideProgress();
                Toast.makeText(RBTSetActivity.this, getString(R.string.common_error_happend), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 선택한 항목의 인덱스의 RBT 정보의 삭제를 요청한다.
     * @param idx 삭제할 RBT의 항목의 인덱스
     */
    private void requestDeleteRBT(int idx) {
        // Deletes a saved RBT by its server idx, the value parsed from "idx" and not a position in
        // the list.
        JSONObject bodyParam = new JSONObject();
        try {
            bodyParam.put("user_id", userInfo.user_id);
            // The idx is sent as a string here, while the schedule delete below puts it as a
            // number.
            bodyParam.put("idx", "" + idx);
            bodyParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_TTS_RBT_INFO, bodyParam);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    LogHelper.d(TAG, "requestDeleteRBT = " + jResponse.toString(2));

                    int code = jResponse.optInt("code", -1);
                    // Like a save, a successful delete response carries the updated lists and is
                    // parsed directly.
                    if (code == 200) {
                        Toast.makeText(RBTSetActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();

                        // Only JSONException is caught in this callback, unlike the other
                        // callbacks which catch Exception.
                        parsingRBTData(response);
                        updateRBTDataList();
                    } else {
                        Toast.makeText(RBTSetActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * 전달받은 jsonString을 파싱하여 RBT 목록과 RBT 시간설정 목록을 구성한다.
     * @param jsonString 파싱할 문자열
     */
    private void parsingRBTData(String jsonString) {
        try {
            // Cleared before the lookup, so a response without "rbt_list" leaves the list empty
            // instead of keeping old entries.
            rbt_data_list.clear();
            JSONObject jMain = new JSONObject(jsonString);
            // The two lists are parsed in separate try blocks so a bad RBT section does not stop
            // the schedule section, and the reverse.
            JSONArray rbt_list = jMain.getJSONArray("rbt_list");
            for(int i=0; i<rbt_list.length(); i++) {
                // Each element is read as a string and parsed again, so elements stored as JSON
                // objects or as JSON-encoded strings both work.
                JSONObject rbt_info = new JSONObject(rbt_list.getString(i));

                RBTData rbtData = new RBTData();
                // Absent numeric fields default to -1 and absent strings to empty; an idx of -1
                // would still be sent as-is by a later delete.
                rbtData.idx = rbt_info.optInt("idx", -1);
                rbtData.title = rbt_info.optString("title", "");
                rbtData.ment = rbt_info.optString("ment", "");
                rbtData.file_path = rbt_info.optString("file_path", "");
                rbtData.scenario_idx = rbt_info.optInt("scenario_idx", -1);

                rbt_data_list.add(rbtData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same pattern as above: cleared first, so a missing "rbt_schedule_list" empties the
        // schedule rows.
        try {
            rbt_schedule_list.clear();
            JSONObject jMain = new JSONObject(jsonString);
            JSONArray rbt_schedule = jMain.getJSONArray("rbt_schedule_list");
            for (int i = 0; i < rbt_schedule.length(); i++) {
                JSONObject rbt_info = new JSONObject(rbt_schedule.getString(i));

                RBTScheduleData rbtScheduleData = new RBTScheduleData();
                rbtScheduleData.idx = rbt_info.optInt("idx", -1);
                // Times arrive as four digits and become "HH:mm"; for example "0930" gives "09" +
                // ":" + "30" = "09:30". A string shorter than two characters throws and ends the
                // loop, keeping the entries already added.
                String start_time = rbt_info.getString("start_time");
                rbtScheduleData.start_time = String.format("%s:%s", start_time.substring(0, 2), start_time.substring(2));
                String end_time = rbt_info.getString("end_time");
                // "2400" is shown as midnight, so a 0000–2400 schedule becomes "00:00" to "00:00",
                // which createRBTScheduleUIView renders as all day.
                if (end_time.equals("2400")) {
                    end_time = "0000";
                }
                rbtScheduleData.end_time = String.format("%s:%s", end_time.substring(0, 2), end_time.substring(2));

                // Day flags default to 0; createRBTScheduleUIView treats only the value 1 as a
                // selected day.
                rbtScheduleData.monday = rbt_info.optInt("day_mon", 0);
                rbtScheduleData.tuesday = rbt_info.optInt("day_tue", 0);
                rbtScheduleData.wednesday = rbt_info.optInt("day_wed", 0);
                rbtScheduleData.thursday = rbt_info.optInt("day_thu", 0);
                rbtScheduleData.friday = rbt_info.optInt("day_fri", 0);
                rbtScheduleData.saturday = rbt_info.optInt("day_sat", 0);
                rbtScheduleData.sunday = rbt_info.optInt("day_sun", 0);
                rbtScheduleData.scenario_idx = rbt_info.optInt("scenario_idx", -1);

                rbt_schedule_list.add(rbtScheduleData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UI로 구성된 RBT 항목 리스트를 업데이트한다.
     */
    private void updateRBTDataList() {
        // Both containers are emptied and refilled in full on every update, so rows always match
        // the lists exactly; the RBT list must be built first because schedule rows look up titles
        // in it.
        rbt_info_list.removeAllViews();

        for (RBTData data : rbt_data_list) {
            View view = createRBTUIView(data);
            rbt_info_list.addView(view);
        }


        rbt_time_info_list.removeAllViews();
        for(RBTScheduleData data : rbt_schedule_list) {
            View view = createRBTScheduleUIView(data);
            rbt_time_info_list.addView(view);
        }
    }

    /**
     * RBT 정보에 대응되는 UI 항목을 만든다.
     * @param data 대응될 RBT 정보
     * @return 만들어진 UI 항목
     */
    private View createRBTUIView(RBTData data) {
        // Inflated against the container for its layout params but not attached; updateRBTDataList
        // adds it.
        LinearLayoutCompat viewItem = (LinearLayoutCompat) LayoutInflater.from(this).inflate(R.layout.rbt_data_item_layout, rbt_info_list, false);

        TextView title_text = viewItem.findViewById(R.id.rbt_title);
        title_text.setText(data.title);
        // Tapping a title loads that entry into the editors, so it can be previewed or saved again
        // from there.
        title_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbt_title_text.setText(data.title);
                rbt_ment_text.setText(data.ment);
            }
        });

        (viewItem.findViewById(R.id.playBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves focus to the file image before the player opens for the stored file_path.
                ic_rbt_file_img.requestFocus();
                runPriviewRBT(data.title, data.file_path);
            }
        });

        (viewItem.findViewById(R.id.deleteBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RBTSetActivity.this, R.style.AlertDialogeTheme);
                builder.setTitle(RBTSetActivity.this.getText(R.string.common_confirm));
                builder.setMessage(data.title + "\n" + getString(R.string.common_delete_confirm));
                builder.setCancelable(true);
                // Deletion runs only after the user confirms in a dialog that names the item's
                // title.
                builder.setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDeleteRBT(data.idx);
                            }
                        });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.create().show();
            }
        });
        return viewItem;
    }

    /**
     * RBT 시간설정값에 대응하는 UI 항목을 만든다.
     * @param data RBT 시간설정값
     * @return 생성된 UI 항목
     */
    private View createRBTScheduleUIView(RBTScheduleData data) {
        // Builds a schedule row from parsed data: day text, time range, the linked RBT title, a
        // delete button and a tap that opens the editor.
        ConstraintLayout viewItem = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.layout_rbt_time_item, rbt_time_info_list, false);
        List<String> day_array = new ArrayList<>();
        // Days are added in Monday to Sunday order, one string resource per day whose flag is
        // exactly 1.
        if (data.monday == 1) {
            day_array.add(getString(R.string.settings_monday));
        }

        if (data.tuesday == 1) {
            day_array.add(getString(R.string.settings_tuesday));
        }

        if (data.wednesday == 1) {
            day_array.add(getString(R.string.settings_wednesday));
        }

        if (data.thursday == 1) {
            day_array.add(getString(R.string.settings_thursday));
        }

        if (data.friday == 1) {
            day_array.add(getString(R.string.settings_friday));
        }

        if (data.saturday == 1) {
            day_array.add(getString(R.string.settings_saturday));
        }

        if (data.sunday == 1) {
            day_array.add(getString(R.string.settings_sunday));
        }

        // Joined with a comma separator through CommUtil.joinStr; an empty result, as when no flag
        // is 1, falls back to the no-day text.
        String dayText = CommUtil.joinStr(",", day_array);
        if(TextUtils.isEmpty(dayText)) {
            dayText = getString(R.string.rbt_no_select_day);
        }
        ((TextView)viewItem.findViewById(R.id.dayText)).setText(dayText);

        // Pattern "a h:mm" gives a 12-hour time with an AM/PM marker in the default locale, for
        // example "09:30" becomes "AM 9:30" in an English locale.
        SimpleDateFormat formatter = new SimpleDateFormat("a h:mm");
        Calendar calendar = Calendar.getInstance();

        // Only the hour and minute of today's calendar are set, since only the time is formatted;
        // the seconds are zeroed.
        String[] arrST = data.start_time.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrST[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(arrST[1]));
        calendar.set(Calendar.SECOND, 0);
        String start_time_text = formatter.format(calendar.getTime());

        // The same calendar is reused for the end time; every time field that gets formatted is
        // set again, so nothing carries over from the start time.
        String[] arrET = data.end_time.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrET[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(arrET[1]));
        calendar.set(Calendar.SECOND, 0);
        String end_time_text = formatter.format(calendar.getTime());

        // Both ends at "00:00" means the whole day, including a parsed "2400" end, so the all-day
        // label replaces the formatted range.
        if(TextUtils.equals(data.start_time, "00:00") && TextUtils.equals(data.end_time, "00:00")) {
            ((TextView)viewItem.findViewById(R.id.timeText)).setText(R.string.settings_all_day);
        } else {
            ((TextView) viewItem.findViewById(R.id.timeText)).setText(start_time_text + " ~ " + end_time_text);
        }

        // Assumes rbt_data_list is already filled from the same response, which updateRBTDataList
        // ensures by rendering after parsingRBTData.
        String rbt_title = getRBTTitle(data.scenario_idx);
        ((TextView)viewItem.findViewById(R.id.rbt_time_title)).setText(rbt_title);

        // Deleting a schedule also asks for confirmation first, but the message does not name the
        // schedule.
        viewItem.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RBTSetActivity.this, R.style.AlertDialogeTheme);
                builder.setTitle(RBTSetActivity.this.getText(R.string.common_confirm));
                builder.setMessage(getString(R.string.common_delete_confirm));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requesetDeleteRBTScheduleData(data);
                            }
                        });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.create().show();
            }
        });

        // Tapping the row opens the editor with this schedule as well as the RBT list, so the
        // editor can start from the existing values.
        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RBTSetActivity.this, RBTScheduleSettingActivity.class);
                intent.putParcelableArrayListExtra("rbt_info_list", (ArrayList) rbt_data_list);
                intent.putExtra("rbt_schedule_data", data);
                launcher_rbt_time_set.launch(intent);
            }
        });

        return viewItem;
    }

    /**
     * Returns the title of the first saved RBT whose scenario_idx matches, or an empty string when
     * none does; for example two entries with scenario_idx 3 yield the first one's title.
     */
    private String getRBTTitle(int scenario_idx) {
        String title = "";
        for(int i=0; i<rbt_data_list.size(); i++) {
            if(rbt_data_list.get(i).scenario_idx == scenario_idx) {
                title = rbt_data_list.get(i).title;
                break;
            }
        }
        return title;
    }

    /**
     * Deletes one schedule by its server idx, then refetches everything instead of parsing the
     * delete response.
     */
    private void requesetDeleteRBTScheduleData(RBTScheduleData data) {
        LogHelper.d(TAG, "requesetDeleteRBTScheduleData " + data.idx);

        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userInfo.user_id);
            // Sent as a number, unlike requestDeleteRBT, which sends its idx as a string.
            body.put("idx", data.idx);
            body.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_TTS_RBT_SCHEDULE, body);
        request.setRequestTimeOut(10000);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    LogHelper.d(TAG, "requesetDeleteRBTScheduleData = " + jResponse.toString(2));

                    int code = jResponse.optInt("code", -1);
                    if (code == 200) {
                        Toast.makeText(RBTSetActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                        // The schedule delete response is not parsed for lists, so a second
                        // request reloads both sections.
                        requestGetRBTInfo();
                    } else {
                        Toast.makeText(RBTSetActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                Toast.makeText(RBTSetActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 키보드를 감춘다
     */
    private void hideKeyboard() {
        // Hides the soft keyboard for the windows of both editors.
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(rbt_title_text.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(rbt_ment_text.getWindowToken(), 0);
    }

    /**
     * Each call makes a new non-cancelable dialog and stores it in progressDlg; it should be
     * paired with a later hideProgress.
     */
    private void showProgress(String msg) {
        progressDlg = new ProgressDialog(RBTSetActivity.this);
        progressDlg.setCancelable(false);
        progressDlg.setMessage(msg);
        progressDlg.show();
    }

    /**
     * Does nothing when no dialog is held, so calling it twice is harmless.
     */
    private void hideProgress() {
        if (progressDlg != null) {
            // progressDlg is cleared only after a showing dialog is dismissed; a held dialog that
            // is not showing keeps its reference.
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
                progressDlg = null;
            }
        }
    }
}

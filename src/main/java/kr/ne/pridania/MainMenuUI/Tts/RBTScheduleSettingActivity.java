/*
 * Lets the user create or edit a weekly RBT schedule by picking start and end times, toggling
 * weekdays and choosing one scenario from a list passed in by the caller. onCreate requires the
 * rbt_info_list extra, and an rbt_schedule_data extra switches the screen into modify mode with
 * its values preloaded. Every edit lands in one shared RBTScheduleData, and updateRBTInfo redraws
 * the day views and time labels from it after each change. Saving checks the time order, builds a
 * JSON body and sends it through VolleyHttpRequest. Only a response with code 200 sets RESULT_OK
 * and closes the screen.
 */
package kr.ne.pridania.MainMenuUI.Tts;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RBTScheduleSettingActivity extends   BaseAppCompatActivity {
    private static final String TAG = "RBTScheduleSettingActivity";

    private TextView startTimeTxt,endTimeTxt;
    private Button createRBTBtn;

    private LinearLayout startTimeBtn, endTimeBtn;

    private RelativeLayout serviceDay_Mon, serviceDay_Tue, serviceDay_Wed, serviceDay_Thu, serviceDay_Fri, serviceDay_Sat, serviceDay_Sun ;

    /**
     * Scenario choices from the caller; spinner position i maps to element i, so the list and the
     * adapter must stay in the same order.
     */
    private List<RBTData> rbt_data_list;
    /**
     * The single copy of the schedule being edited; times are kept as zero-padded "HH:mm" 24-hour
     * strings so they compare correctly as text.
     */
    private RBTScheduleData mRBTTimeDataInfo = new RBTScheduleData();
    private Spinner rbt_list_spinner;

    /**
     * True when an existing schedule was passed in; it selects the update request type and adds
     * idx to the payload.
     */
    private boolean isModify = false;

    private UserInfo userInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rbt_time_setting);
        // Starts as cancelled, so backing out, pressing home or the early finish below all report
        // no change; only a successful save overrides it.
        setResult(RESULT_CANCELED);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("아톡 링 송출 시간 설정");
        actionBar.setDisplayHomeAsUpEnabled(true);

        rbt_data_list = getIntent().getParcelableArrayListExtra("rbt_info_list");
        // Without at least one scenario the spinner would have nothing to choose, so the screen
        // closes at once.
        if (rbt_data_list == null || rbt_data_list.size() == 0) {
            LogHelper.e(TAG, "RBTTimeSettingActivity require rbt_info_list");
            finish();
            return;
        }
        userInfo = DBManager.getInstance(this).selectUserInfo();

        // Both times start at midnight so the picker and the labels always have parseable values;
        // equal times pass the save check.
        mRBTTimeDataInfo.start_time = "00:00";
        mRBTTimeDataInfo.end_time = "00:00";

        startTimeTxt = findViewById(R.id.startTimeTxt);
        endTimeTxt = findViewById(R.id.endTimeTxt);

        startTimeBtn = findViewById(R.id.startTimeBtn);
        startTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 writes the picked time back to start_time, and the current value seeds
                // the picker.
                createTimePickerDlg(0, mRBTTimeDataInfo.start_time);
            }
        });
        endTimeBtn = findViewById(R.id.endTimeBtn);
        endTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePickerDlg(1, mRBTTimeDataInfo.end_time);
            }
        });

        serviceDay_Mon = findViewById(R.id.serviceDay_Mon);
        serviceDay_Tue = findViewById(R.id.serviceDay_Tue);
        serviceDay_Wed = findViewById(R.id.serviceDay_Wed);
        serviceDay_Thu = findViewById(R.id.serviceDay_Thu);
        serviceDay_Fri = findViewById(R.id.serviceDay_Fri);
        serviceDay_Sat = findViewById(R.id.serviceDay_Sat);
        serviceDay_Sun = findViewById(R.id.serviceDay_Sun);

        // All seven day views share one listener, which tells them apart by view id.
        serviceDay_Mon.setOnClickListener( serviceDayClickListener);
        serviceDay_Tue.setOnClickListener( serviceDayClickListener);
        serviceDay_Wed.setOnClickListener( serviceDayClickListener);
        serviceDay_Thu.setOnClickListener( serviceDayClickListener);
        serviceDay_Fri.setOnClickListener( serviceDayClickListener);
        serviceDay_Sat.setOnClickListener( serviceDayClickListener);
        serviceDay_Sun.setOnClickListener( serviceDayClickListener);

        rbt_list_spinner = findViewById(R.id.rbt_list_spinner);

        // Spinner labels are the titles in list order, keeping each position aligned with
        // rbt_data_list.
        List<String> list = new ArrayList<String>();
        for (RBTData rbtData : rbt_data_list) {
            list.add(rbtData.title);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rbt_list_spinner.setAdapter(adapter);

        createRBTBtn = findViewById(R.id.createRBTBtn);
        createRBTBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRBTScheduleData();
            }
        });

        // Edit mode copies the existing schedule field by field; scenario_idx is not copied but is
        // reflected through the spinner selection instead.
        RBTScheduleData rbt_schedule_data = getIntent().getParcelableExtra("rbt_schedule_data");
        if (rbt_schedule_data != null) {
            isModify = true;
            mRBTTimeDataInfo.idx = rbt_schedule_data.idx;
            mRBTTimeDataInfo.monday = rbt_schedule_data.monday;
            mRBTTimeDataInfo.tuesday = rbt_schedule_data.tuesday;
            mRBTTimeDataInfo.wednesday = rbt_schedule_data.wednesday;
            mRBTTimeDataInfo.thursday = rbt_schedule_data.thursday;
            mRBTTimeDataInfo.friday = rbt_schedule_data.friday;
            mRBTTimeDataInfo.saturday = rbt_schedule_data.saturday;
            mRBTTimeDataInfo.sunday = rbt_schedule_data.sunday;
            mRBTTimeDataInfo.start_time = rbt_schedule_data.start_time;
            mRBTTimeDataInfo.end_time = rbt_schedule_data.end_time;

            // Selects the first scenario whose scenario_idx matches; if none matches, the spinner
            // stays on its first item.
            for (int i = 0; i < rbt_data_list.size();i ++) {
                if (rbt_data_list.get(i).scenario_idx == rbt_schedule_data.scenario_idx) {
                    rbt_list_spinner.setSelection(i);
                    break;
                }
            }

            createRBTBtn.setText(R.string.common_modify);
        }

        // Draws the initial day states and time labels from either the midnight defaults or the
        // copied values.
        updateRBTInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the times, gathers the form into JSON and sends it; the result callback decides
     * whether the screen closes.
     */
    private void saveRBTScheduleData() {
        // Compares "HH:mm" text, which matches clock order because both parts are zero-padded:
        // "09:30" against "13:00" passes, while "18:00" against "07:15" is rejected. Equal times
        // are allowed.
        if (mRBTTimeDataInfo.start_time.compareTo(mRBTTimeDataInfo.end_time) > 0) {
            Toast.makeText(this, "시작 시간을 종료 시간보다 늦게 설정 할 수 없습니다.", Toast.LENGTH_LONG).show();
            return;
        }

        // The position indexes rbt_data_list directly, which relies on the adapter being built
        // from that list in the same order.
        int select_position = rbt_list_spinner.getSelectedItemPosition();
        RBTData selectRBTData = rbt_data_list.get(select_position);

        LogHelper.d(TAG, "selectRBTData title = " + selectRBTData.title);

        JSONObject  jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("start_time", mRBTTimeDataInfo.start_time);
            jsonObject.put("end_time", mRBTTimeDataInfo.end_time);
            jsonObject.put("day_mon", mRBTTimeDataInfo.monday);
            jsonObject.put("day_tue",mRBTTimeDataInfo.tuesday);
            jsonObject.put("day_wed",mRBTTimeDataInfo.wednesday);
            jsonObject.put("day_thu", mRBTTimeDataInfo.thursday);
            jsonObject.put("day_fri",mRBTTimeDataInfo.friday);
            jsonObject.put("day_sat",mRBTTimeDataInfo.saturday);
            jsonObject.put("day_sun",mRBTTimeDataInfo.sunday);
            jsonObject.put("scenario_idx", selectRBTData.scenario_idx);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            // Only an update carries idx, which identifies the schedule to change.
            if (isModify)
                jsonObject.put("idx", mRBTTimeDataInfo.idx);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // request type: 1233 creates a schedule, 1235 updates an existing one
        int request_type = 1233;
        if (isModify)
            request_type = 1235;

        VolleyHttpRequest mRequest = new VolleyHttpRequest(request_type, jsonObject);
        // Timeout in milliseconds, so ten seconds.
        mRequest.setRequestTimeOut(1000 * 10);
        mRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    LogHelper.d(TAG, "saveRBTScheduleData = " + jsonObject.toString(2));

                    // A missing code becomes -1 and falls through to the generic failure toast.
                    int code = jsonObject.optInt("code", -1);
                    if (code == 200) {
                        Toast.makeText(RBTScheduleSettingActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();
                        // Replaces the RESULT_CANCELED set in onCreate, so the caller can tell
                        // that the save succeeded.
                        setResult(RESULT_OK);
                        finish();
                    } else if (code == 450) {
                        Toast.makeText(RBTScheduleSettingActivity.this, "RBT 시나리오가 없습니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RBTScheduleSettingActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A response that cannot be parsed is only logged, and the user sees no toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyErrorResult() {
                // A request failure shows the same failure toast and keeps the screen open.
                Toast.makeText(RBTScheduleSettingActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses the current "HH:mm" value to seed the picker and falls back to 7:10 when it does not
     * split into exactly two parts.
     */
    private void createTimePickerDlg( final int mode, final String curselectTime) {
        int hour = 7;
        int minute = 10;

        String[] timeArray = curselectTime.split(":");
        if (timeArray.length == 2) {
            hour = Integer.parseInt(timeArray[0]);
            minute = Integer.parseInt(timeArray[1]);
        }

        // The final false argument gives the dialog a 12-hour AM/PM display, while the listener
        // still receives hourOfDay in the range 0 to 23.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // %02d keeps the zero-padded "HH:mm" shape that the save check and updateRBTInfo
                // rely on; for example, 9:05 PM becomes "21:05".
                String selectTime = String.format("%02d:%02d", hourOfDay,minute );
                LogHelper.d(TAG, "onTimeSet selectTime = "+ selectTime);
                if (mode == 0) {
                    mRBTTimeDataInfo.start_time = selectTime;
                    updateRBTInfo();
                } else {
                    mRBTTimeDataInfo.end_time = selectTime;
                    updateRBTInfo();
                }

            }
        }, hour, minute, false).show();

    }

    /**
     * Flips the tapped day to 0 if it is 1 and to 1 otherwise, then redraws so the view's selected
     * state matches the flag.
     */
    View.OnClickListener serviceDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.serviceDay_Mon:
                    mRBTTimeDataInfo.monday = mRBTTimeDataInfo.monday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Tue:
                    mRBTTimeDataInfo.tuesday = mRBTTimeDataInfo.tuesday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Wed:
                    mRBTTimeDataInfo.wednesday = mRBTTimeDataInfo.wednesday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Thu:
                    mRBTTimeDataInfo.thursday = mRBTTimeDataInfo.thursday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Fri:
                    mRBTTimeDataInfo.friday = mRBTTimeDataInfo.friday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Sat:
                    mRBTTimeDataInfo.saturday = mRBTTimeDataInfo.saturday == 1 ? 0 : 1;
                    break;
                case  R.id.serviceDay_Sun:
                    mRBTTimeDataInfo.sunday = mRBTTimeDataInfo.sunday == 1 ? 0 : 1;
                    break;
            }

            updateRBTInfo();
        }
    };

    /**
     * Mirrors mRBTTimeDataInfo onto the screen: a day view is selected exactly when its flag is 1,
     * and each time is shown in "a h:mm" form.
     */
    private void updateRBTInfo() {
        try {
            if (mRBTTimeDataInfo.monday == 1) {
                serviceDay_Mon.setSelected(true);
            } else {
                serviceDay_Mon.setSelected(false);
            }

            if (mRBTTimeDataInfo.tuesday == 1) {
                serviceDay_Tue.setSelected(true);
            } else {
                serviceDay_Tue.setSelected(false);
            }

            if (mRBTTimeDataInfo.wednesday == 1) {
                serviceDay_Wed.setSelected(true);
            } else {
                serviceDay_Wed.setSelected(false);
            }

            if (mRBTTimeDataInfo.thursday == 1) {
                serviceDay_Thu.setSelected(true);
            } else {
                serviceDay_Thu.setSelected(false);
            }

            if (mRBTTimeDataInfo.friday == 1) {
                serviceDay_Fri.setSelected(true);
            } else {
                serviceDay_Fri.setSelected(false);
            }

            if (mRBTTimeDataInfo.saturday == 1) {
                serviceDay_Sat.setSelected(true);
            } else {
                serviceDay_Sat.setSelected(false);
            }

            if (mRBTTimeDataInfo.sunday == 1) {
                serviceDay_Sun.setSelected(true);
            } else {
                serviceDay_Sun.setSelected(false);
            }

            // "a h:mm" puts the default locale's AM/PM marker before a 12-hour clock time, so
            // "13:05" shows as the PM marker followed by 1:05.
            final SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
            // One Calendar is reused for both times; only the hour, minute and second are set, so
            // its date does not affect the output.
            Calendar calendar = Calendar.getInstance();

            // Expects "HH:mm"; if parsing throws here, the catch logs it and leaves both time
            // labels unchanged, although the day views have already been updated.
            String[] startTimeArray = mRBTTimeDataInfo.start_time.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeArray[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(startTimeArray[1]));
            calendar.set(Calendar.SECOND, 0);
            String formatStartTime = sdf.format(calendar.getTime());

            String[] endTimeArray = mRBTTimeDataInfo.end_time.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeArray[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(endTimeArray[1]));
            calendar.set(Calendar.SECOND, 0);
            String formatEndTime = sdf.format(calendar.getTime());

            startTimeTxt.setText(formatStartTime);
            endTimeTxt.setText(formatEndTime);
        } catch (Exception e) {
            LogHelper.e(TAG, "exception updateRBTInfo = " + e.getMessage());
        }
    }

}

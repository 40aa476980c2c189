/*
 * Edits one do-not-disturb rule: selected weekdays, start and end times as "HH:mm" strings, and a
 * time zone. mDndInfo is the single source of state. Each click or time pick writes into it and
 * then calls updateDNDInfo, which redraws the day toggles, the save button state, the time labels
 * and the spinner selection. When the intent carries a "dnd_info" parcelable, its fields are
 * copied in and the save becomes a modification. Saving goes through
 * DNDSettingFragment.saveDNDSettingToServer; only status 200 sets RESULT_OK and closes, while
 * every other status leaves the screen open with a toast.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

public class AddTimeDNDActivity extends BaseAppCompatActivity {

    private static final String TAG = AddTimeDNDActivity.class.getSimpleName();

    private TextView startTimeTxt;
    private LinearLayout startTimeBtn;
    private TextView endTimeTxt;
    private LinearLayout endTimeBtn;


    private Spinner timezone_spinner;

    /**
     * Each weekday is stored as an int where 1 means selected; times are "HH:mm" strings; idx is
     * filled only when editing an existing rule.
     */
    private DNDInfo mDndInfo = new DNDInfo();
    private RelativeLayout serviceDay_Mon;
    private RelativeLayout serviceDay_Tue;
    private RelativeLayout serviceDay_Wed;
    private RelativeLayout serviceDay_Thu;
    private RelativeLayout serviceDay_Fri;
    private RelativeLayout serviceDay_Sat;
    private RelativeLayout serviceDay_Sun;
    private Button createDNDBtn;

    /**
     * Passed to the save call so the server request modifies the rule instead of creating one.
     */
    private boolean isModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_time_dnd_dialog_fragment);
        // Leaving by the Up button or Back keeps this cancelled result; only a successful save
        // replaces it.
        setResult(Activity.RESULT_CANCELED);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle("방해금지 시간 설정");
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // The default range runs from the current hour on the hour to one hour later. At 14:37
        // that is "14:00" to "15:00"; at 23:37 it is "23:00" to "00:00", which updateDNDInfo shows
        // as next day.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        String start = dateFormat.format(calendar.getTime());

        calendar.add(Calendar.HOUR, 1);
        String end = dateFormat.format(calendar.getTime());

        mDndInfo.start_time = start;
        mDndInfo.end_time = end;

        startTimeTxt = findViewById(R.id.startTimeTxt);
        endTimeTxt = findViewById(R.id.endTimeTxt);
        startTimeBtn = findViewById(R.id.startTimeBtn);
        startTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 edits the start time and mode 1 the end time; the current value seeds the
                // picker.
                createTimePickerDlg(0, mDndInfo.start_time);
            }
        });

        endTimeBtn = findViewById(R.id.endTimeBtn);
        endTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePickerDlg(1, mDndInfo.end_time);
            }
        });

        serviceDay_Mon = findViewById(R.id.serviceDay_Mon);
        serviceDay_Tue = findViewById(R.id.serviceDay_Tue);
        serviceDay_Wed = findViewById(R.id.serviceDay_Wed);
        serviceDay_Thu = findViewById(R.id.serviceDay_Thu);
        serviceDay_Fri = findViewById(R.id.serviceDay_Fri);
        serviceDay_Sat = findViewById(R.id.serviceDay_Sat);
        serviceDay_Sun = findViewById(R.id.serviceDay_Sun);

        serviceDay_Mon.setOnClickListener(serviceDayClickListener);
        serviceDay_Tue.setOnClickListener(serviceDayClickListener);
        serviceDay_Wed.setOnClickListener(serviceDayClickListener);
        serviceDay_Thu.setOnClickListener(serviceDayClickListener);
        serviceDay_Fri.setOnClickListener(serviceDayClickListener);
        serviceDay_Sat.setOnClickListener(serviceDayClickListener);
        serviceDay_Sun.setOnClickListener(serviceDayClickListener);


        // Entries are not set here; updateDNDInfo selects the row matching mDndInfo.time_zone, and
        // saveDNDInfo reads the selected row back.
        timezone_spinner = findViewById(R.id.timezone_spinner);
        // Default zone for a new rule; an incoming rule overwrites it below.
        mDndInfo.time_zone = "Asia/Seoul";

        createDNDBtn = findViewById(R.id.createDNDBtn);
        createDNDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDNDInfo();
            }
        });

        Intent info = getIntent();
        DNDInfo dnd_info = info.getParcelableExtra("dnd_info");
        // Copies field by field into the existing model, so the defaults set above remain only for
        // fields this block does not assign.
        if(dnd_info != null) {
            isModify = true;
            mDndInfo.idx = dnd_info.idx;
            mDndInfo.monday = dnd_info.monday;
            mDndInfo.tuesday = dnd_info.tuesday;
            mDndInfo.wednesday = dnd_info.wednesday;
            mDndInfo.thurday = dnd_info.thurday;
            mDndInfo.friday = dnd_info.friday;
            mDndInfo.saturday = dnd_info.saturday;
            mDndInfo.sunday = dnd_info.sunday;
            mDndInfo.start_time = dnd_info.start_time;
            mDndInfo.end_time = dnd_info.end_time;
            mDndInfo.time_zone = dnd_info.time_zone;
            createDNDBtn.setText(R.string.common_modify);
        }

        // First render, and the only place the spinner is positioned for an incoming rule before
        // the user touches it.
        updateDNDInfo();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One listener serves all seven day views, matching by view id. A flag equal to 1 becomes 0
     * and any other value becomes 1, then the whole screen is redrawn.
     */
    View.OnClickListener serviceDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.serviceDay_Mon: {
                    mDndInfo.monday = (mDndInfo.monday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Tue: {
                    mDndInfo.tuesday = (mDndInfo.tuesday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Wed: {
                    mDndInfo.wednesday = (mDndInfo.wednesday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Thu: {
                    mDndInfo.thurday = (mDndInfo.thurday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Fri: {
                    mDndInfo.friday = (mDndInfo.friday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Sat: {
                    mDndInfo.saturday = (mDndInfo.saturday == 1) ? 0 : 1;
                    break;
                }

                case R.id.serviceDay_Sun: {
                    mDndInfo.sunday = (mDndInfo.sunday == 1) ? 0 : 1;
                    break;
                }
            }

            updateDNDInfo();
        }
    };


    private void createTimePickerDlg(final int mode, final String old_time) {


        // Used only when old_time does not split into exactly two parts on ':'.
        int hour = 7;
        int minute = 10;

        String[] nowTime = old_time.split(":");
        if(nowTime.length == 2) {
            hour = Integer.parseInt(nowTime[0]);
            minute = Integer.parseInt(nowTime[1]);
        }
        // The picker displays a 12-hour clock (last argument false), but the chosen value is
        // always stored as zero-padded 24-hour text, so 9:05 PM becomes "21:05".
        TimePickerDialog dialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String selectTime = String.format("%02d:%02d", hourOfDay, minute);
                LogHelper.d(TAG,"onTimeSet selectTime = " + selectTime);
                if(mode == 0) {
                    mDndInfo.start_time = selectTime;
                    updateDNDInfo();
                }
                else {
                    mDndInfo.end_time = selectTime;
                    updateDNDInfo();
                }

            }
        }, hour, minute, false);

        dialog.show();


    }

    /**
     * Rebuilds every visible control from mDndInfo, so it can be called after any single field
     * changes.
     */
    private void updateDNDInfo() {

        try {
            if(mDndInfo.monday == 1) serviceDay_Mon.setSelected(true);
            else serviceDay_Mon.setSelected(false);

            if(mDndInfo.tuesday == 1) serviceDay_Tue.setSelected(true);
            else serviceDay_Tue.setSelected(false);

            if(mDndInfo.wednesday == 1) serviceDay_Wed.setSelected(true);
            else serviceDay_Wed.setSelected(false);

            if(mDndInfo.thurday == 1) serviceDay_Thu.setSelected(true);
            else serviceDay_Thu.setSelected(false);

            if(mDndInfo.friday == 1) serviceDay_Fri.setSelected(true);
            else serviceDay_Fri.setSelected(false);

            if(mDndInfo.saturday == 1) serviceDay_Sat.setSelected(true);
            else serviceDay_Sat.setSelected(false);

            if(mDndInfo.sunday == 1) serviceDay_Sun.setSelected(true);
            else serviceDay_Sun.setSelected(false);

            // Saving is allowed only when at least one weekday is selected.
            if(mDndInfo.monday == 1
                    || mDndInfo.tuesday == 1
                    || mDndInfo.wednesday == 1
                    || mDndInfo.thurday == 1
                    || mDndInfo.friday == 1
                    || mDndInfo.saturday == 1
                    || mDndInfo.sunday == 1) {
                createDNDBtn.setEnabled(true);
            } else {
                createDNDBtn.setEnabled(false);
            }

            // Equal start and end strings mean the rule covers the whole day, shown in both
            // labels.
            if(mDndInfo.start_time.compareTo(mDndInfo.end_time) == 0) {
                startTimeTxt.setText(R.string.settings_all_day);
                endTimeTxt.setText(R.string.settings_all_day);
            } else {
                // Both times are rendered with a locale AM/PM marker followed by the hour without
                // padding, so "21:05" shows as the PM marker and "9:05".
                SimpleDateFormat format = new SimpleDateFormat("a h:mm");
                Calendar calendar = Calendar.getInstance();
                String[] time = mDndInfo.start_time.split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                calendar.set(Calendar.SECOND, 0);
                String startTime = format.format(calendar.getTime());

                time = mDndInfo.end_time.split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                calendar.set(Calendar.SECOND, 0);

                String endTime = format.format(calendar.getTime());

                startTimeTxt.setText(startTime);

                // For zero-padded "HH:mm" text, string order equals time order. A start of "22:00"
                // and an end of "07:00" therefore compare greater, and the end label gets the
                // next-day prefix.
                if(mDndInfo.start_time.compareTo(mDndInfo.end_time) > 0) {
                    endTimeTxt.setText(getString(R.string.settings_next_day) + " " + endTime);
                } else {
                    endTimeTxt.setText(endTime);
                }
            }

            // An unknown zone name falls back to spinner row 0.
            int tm_index = getTimeZoneIndex(mDndInfo.time_zone);
            timezone_spinner.setSelection(tm_index);
        } catch (Exception e) {
            LogHelper.e(TAG, "exception updateDNDInfo = " + e.getMessage());
        }

    }

    /**
     * Case-insensitive linear search that returns the first match, or 0 when nothing matches.
     */
    private int getTimeZoneIndex(String time_zone_name) {
        String[] timezone_value = getResources().getStringArray(R.array.timezone_value);
        for(int i = 0; i < timezone_value.length; i++) {
            if(timezone_value[i].equalsIgnoreCase(time_zone_name))
                return i;
        }
        return 0;
    }


    /**
     * Spinner position is used directly as an index into timezone_value, so the spinner rows must
     * be in the same order as that array.
     */
    private String getTimeZoneValue(int index) {
        String[] timezone_value = getResources().getStringArray(R.array.timezone_value);
        return timezone_value[index];
    }



    public void saveDNDInfo() {


        // The zone is taken from the spinner only at save time, replacing whatever value came from
        // the intent.
        String time_zone_str = getTimeZoneValue(timezone_spinner.getSelectedItemPosition());
        mDndInfo.time_zone = time_zone_str;

        // The returned promise resolves with a server status code, or fails with a message string
        // that is shown as is.
        DNDSettingFragment.saveDNDSettingToServer(this, mDndInfo, isModify)
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer result) {
                        // 200 saves and closes. 440 asks for a day to be selected, 441 and 442
                        // report a bad time or zone, and 443 reports the rule limit. 400 and any
                        // other code show a generic failure.
                        if(result == 200){
                            Toast.makeText(AddTimeDNDActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if(result == 400){
                            Toast.makeText(AddTimeDNDActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                        } else if(result == 440) {
                            Toast.makeText(AddTimeDNDActivity.this, R.string.settings_select_day, Toast.LENGTH_SHORT).show();
                        } else if(result == 441) {
                            Toast.makeText(AddTimeDNDActivity.this, "unknown Time Format", Toast.LENGTH_SHORT).show();
                        } else if(result == 442) {
                            Toast.makeText(AddTimeDNDActivity.this, "unknown Time Zone", Toast.LENGTH_SHORT).show();
                        } else if(result == 443) {
                            Toast.makeText(AddTimeDNDActivity.this, R.string.settings_dnd_max_3, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AddTimeDNDActivity.this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                        }

                    }
                }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {

                Toast.makeText(AddTimeDNDActivity.this, result, Toast.LENGTH_SHORT).show();

            }
        } );


    }
}

/*
 * Builds the do-not-disturb settings screen, with start and end time rows, a switch for the timed
 * schedule and a switch for always-on mode. onCreateView loads the stored times into the startTime
 * and endTime fields as "hour:minute" strings. The click handlers pass these fields to
 * createTimePickerDlg, and the picker callback updates them. The time switch saves its state,
 * shows or hides the time rows, arms or cancels both alarms through SettingsUtil and refreshes the
 * notification. createTimePickerDlg refuses a start time equal to the end time, or the reverse, by
 * opening the picker again.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class DisturbSettingFragment extends Fragment {
	private static final String TAG = "DisturbSettingFragment";

	private View mView;
	private LinearLayout startTimeBtn;
	private LinearLayout endTimeBtn;
	private TextView startTimeTxt;
	private TextView endTimeTxt;
	/**
	 * Holds the stored or last accepted start time. The picker callback compares it as a string
	 * against a newly chosen end time.
	 */
	private String startTime;
	private String endTime;
	private LinearLayout timeLayout;
	private Switch disturbTimeSwitch;
	private Switch disturbAlwaysSwitch;

	public DisturbSettingFragment() {
	}

	public static DisturbSettingFragment newInstance() {
		DisturbSettingFragment fragment = new DisturbSettingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreateView");

		mView = inflater.inflate(R.layout.fragment_settings_disturb, container, false);

		startTimeBtn = mView.findViewById(R.id.startTimeBtn);
		startTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 0 edits the start time and mode 1 edits the end time. Any other value is
				// handled as the end time in onTimeSet.
				createTimePickerDlg(0, startTime);
			}
		});

		endTimeBtn = mView.findViewById(R.id.endTimeBtn);
		endTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTimePickerDlg(1, endTime);
			}
		});

		startTimeTxt = mView.findViewById(R.id.startTimeTxt);
		endTimeTxt = mView.findViewById(R.id.endTimeTxt);

		startTime = SharedPreferenceManager.getDisturbStartTimePreference(getContext());
		endTime = SharedPreferenceManager.getDisturbEndTimePreference(getContext());

		LogHelper.d(TAG, "startTime = " + startTime + " , endTime = " + endTime);

		startTimeTxt.setText(SettingsUtil.getDisturbTimeString(getContext(), startTime));
		endTimeTxt.setText(SettingsUtil.getDisturbTimeString(getContext(), endTime));

		timeLayout = mView.findViewById(R.id.timeLayout);

		// 시간으로 설정 스위치 설정
		boolean alwaysSwitchOn = SharedPreferenceManager.getDisturbTimeSwitchPreference(getContext());
		disturbTimeSwitch = mView.findViewById(R.id.disturbTimeSwitch);
		// setChecked runs before the listener is attached, so showing the stored state does not
		// reschedule alarms.
		disturbTimeSwitch.setChecked(alwaysSwitchOn);
		disturbTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogHelper.d(TAG, "disturbTimeSwitch onCheckedChanged = " + isChecked);
				SharedPreferenceManager.setDisturbTimeSwitchPreference(getContext(), isChecked);

				if (isChecked) {
					timeLayout.setVisibility(View.VISIBLE);
					SettingsUtil.setDisturbStartAlarm(getContext(), true);
					SettingsUtil.setDisturbEndAlarm(getContext(), true);
				} else {
					timeLayout.setVisibility(View.GONE);
					SettingsUtil.setDisturbStartAlarm(getContext(), false);
					SettingsUtil.setDisturbEndAlarm(getContext(), false);
				}

				SettingsUtil.showAndcancelDisturbNotification(getContext());
			}
		});

		// The listener is not called for the initial state, so the time rows are hidden here when
		// the stored switch value is off.
		if (!alwaysSwitchOn) {
			timeLayout.setVisibility(View.GONE);
		}

		// 항상 방해 금지 사용 스위치 설정
		boolean disturbAlwaysSwitchOn = SharedPreferenceManager.getDisturbAlwaysSwitchPreference(getContext());
		LogHelper.d(TAG, "alwaysSwitchOn : " + disturbAlwaysSwitchOn);
		disturbAlwaysSwitch = mView.findViewById(R.id.disturbAlwaysSwitch);
		disturbAlwaysSwitch.setChecked(disturbAlwaysSwitchOn);
		// This switch only saves its value and refreshes the notification. It neither arms nor
		// cancels any alarm.
		disturbAlwaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogHelper.d(TAG, "disturbAlwaysSwitch onCheckedChanged = " + isChecked);
				SharedPreferenceManager.setDisturbAlwaysSwitchPreference(getContext(), isChecked);

				SettingsUtil.showAndcancelDisturbNotification(getContext());
			}
		});

		return mView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
			((SettingsDetailViewActivity) getActivity()).setTitleSettings(getString(R.string.settings_disturb_settings));
		}
	}

	private void createTimePickerDlg(int mode, String nowTime) {
		// A value that does not split into exactly two parts falls back to 7:10 as the preselected
		// time.
		String[] splitNowTime = nowTime.split(":");
		int hour = 7;
		int minute = 10;

		if (splitNowTime.length == 2) {
			// A part that is not an integer makes parseInt throw NumberFormatException.
			hour = Integer.parseInt(splitNowTime[0]);
			minute = Integer.parseInt(splitNowTime[1]);
		}

		// The final false argument asks for a 12-hour picker with AM/PM.
		TimePickerDialog timePickerDlg = new TimePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hour, int min) {
						// The format adds no zero padding, so 9:05 becomes "9:5". That string
						// splits back into 9 and 5 at the top of this method. The equality checks
						// below compare strings, so two times only match when they are written the
						// same way.
						String selectTime = String.format("%d:%d", hour, min);
						LogHelper.d(TAG, "onTimeSet selectTime = " + selectTime);

						if (mode == 0) { // startTime
							if (endTime.equals(selectTime)) {
								LogHelper.d(TAG, "please set different time about start and end time");
								Toast.makeText(getContext(), R.string.settings_disturb_diff_input_time, Toast.LENGTH_SHORT).show();
								// The picker opens again with the rejected time preselected.
								// Nothing is saved, and the early return leaves the labels,
								// notification and alarms unchanged.
								createTimePickerDlg(mode, selectTime);
								return;
							} else {
								startTime = selectTime;
								SharedPreferenceManager.setDisturbStartTimePreference(getContext(), startTime);
							}
						} else { // endTime
							if (startTime.equals(selectTime)) {
								LogHelper.d(TAG, "please set different time about start and end time");
								Toast.makeText(getContext(), R.string.settings_disturb_diff_input_time, Toast.LENGTH_SHORT).show();
								createTimePickerDlg(mode, selectTime);
								return;
							} else {
								endTime = selectTime;
								SharedPreferenceManager.setDisturbEndTimePreference(getContext(), endTime);
							}
						}

						// Both labels are refreshed, although only one of the two fields changed
						// in the branch above.
						startTimeTxt.setText(SettingsUtil.getDisturbTimeString(getContext(), startTime));
						endTimeTxt.setText(SettingsUtil.getDisturbTimeString(getContext(), endTime));

						SettingsUtil.showAndcancelDisturbNotification(getContext());

						// After every accepted change both alarms are armed with true, whatever
						// state the time switch is in.
						SettingsUtil.setDisturbStartAlarm(getContext(), true);
						SettingsUtil.setDisturbEndAlarm(getContext(), true);
					}
				}, hour, minute, false);
		timePickerDlg.show();
	}
}

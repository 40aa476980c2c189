/*
 * Builds the developer settings screen. A switch shows a stored parse flag. Toggling it saves the
 * new value at once, then shows a dialog that cannot be cancelled, whose confirm button restarts
 * the application through CommUtil. Once the view exists, the host activity's title is set only
 * when that activity is a SettingsDetailViewActivity.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class DevelopSettingFragment extends Fragment {
	private static final String TAG = "DevelopSettingFragment";

	private View mView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreateView");

		mView = inflater.inflate(R.layout.fragment_settings_develop, container, false);
		Switch parseSwitch = mView.findViewById(R.id.parse_switch);
		// The stored state is applied before the listener is attached, so loading the screen
		// neither saves the value nor opens the restart dialog.
		parseSwitch.setChecked(SharedPreferenceManager.getDevParsePreference(getContext()));
		parseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is saved before the dialog appears, so the new value is already stored
				// when the restart runs.
				SharedPreferenceManager.setDevParsePreference(getContext(), isChecked);

				// 앱 재시작 안내 메시지
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
				builder.setTitle("재 시작");
				builder.setMessage("서비스 적용을 위해 앱 재 실행합니다.");
				// With cancelling turned off, the confirm button is the only way to close the
				// dialog.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommUtil.reStartApplication(getContext(), "DevelopSettingFragment");
					}
				});

				builder.show();
			}
		});

		View audioRecordBtn = mView.findViewById(R.id.audioRecordBtn);
		audioRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		return mView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// isInstance returns false for a null activity, so the cast below only runs on a matching
		// host.
		if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
			((SettingsDetailViewActivity) getActivity()).setTitleSettings("개발 실험실");
		}
	}
}

/*
 * Builds a video preference screen whose XML is chosen by the host activity:
 * ConferenceSettingActivity gets conference_video_preferences and VideoCallSettingsActivity gets
 * video_call_preferences, while any other host gets an empty screen.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import kr.ne.pridania.CallUI.VideoCallSettingsActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceSettingActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class VideoPreferenceSettingFragment extends PreferenceFragment {
    private static final String TAG = "VideoPreferenceSettingFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof checks also match subclasses, and the conference check runs first.
        if (getActivity() instanceof ConferenceSettingActivity) {
            LogHelper.d(TAG, "VideoPreferenceSettingFragment call from ConferenceSettingActivity");
            addPreferencesFromResource(R.xml.conference_video_preferences);
        } else if (getActivity() instanceof VideoCallSettingsActivity) {
            LogHelper.d(TAG, "VideoPreferenceSettingFragment call from VideoCallSettingsActivity");
            addPreferencesFromResource(R.xml.video_call_preferences);
        }
    }
}

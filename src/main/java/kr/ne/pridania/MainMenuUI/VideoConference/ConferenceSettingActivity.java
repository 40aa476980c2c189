/*
 * Hosts VideoPreferenceSettingFragment as the whole screen and shows the stored values of three
 * conference preferences (resolution, fps and start video bitrate) as their summaries. The change
 * listener is registered in onResume and the summaries are refreshed there. Every later change to
 * one of the three keys refreshes its summary and sets RESULT_OK with the current resolution and
 * fps strings as "returnRes" and "returnFps", so the caller gets the last values when the screen
 * closes.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.VideoPreferenceSettingFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ConferenceSettingActivity extends BaseAppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ConferenceSettingActivity.class.getSimpleName();

    private String keyprefResolution;
    private String keyprefFps;
    private String keyprefStartVideoBitrateValue;

    private VideoPreferenceSettingFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.settings_video_settings);
        actionBar.setDisplayHomeAsUpEnabled(true); // Hiện nút home

        // Keys come from string resources so they can be compared with the key strings the change
        // listener receives.
        keyprefResolution = getString(R.string.pref_conference_resolution_key);
        keyprefFps = getString(R.string.pref_conference_fps_key);
        keyprefStartVideoBitrateValue = getString(R.string.pref_conference_startvideobitratevalue_key);

        settingsFragment = new VideoPreferenceSettingFragment();

        // Uses the framework FragmentManager because the settings fragment is built on
        // android.preference, not AndroidX.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any failure while reading the preference screen or setting summaries is only logged, and
        // the summaries stay unset.
        try {
            SharedPreferences sharedPreferences = settingsFragment.getPreferenceScreen().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            updateSummary(sharedPreferences, keyprefResolution);
            updateSummary(sharedPreferences, keyprefFps);
            updateSummary(sharedPreferences, keyprefStartVideoBitrateValue);

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onResume " + e.getMessage());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // key is null when the preferences are cleared
        if(key == null) return;

        if(      key.equals(keyprefResolution)
                || key.equals(keyprefFps)
                || key.equals(keyprefStartVideoBitrateValue)) {

            updateSummary(sharedPreferences, key);
            // The result is replaced on every matching change, so the last one wins; a missing
            // value is sent as an empty string.
            setResult(RESULT_OK, new Intent().putExtra("returnRes", sharedPreferences.getString(keyprefResolution, ""))
                    .putExtra("returnFps", sharedPreferences.getString(keyprefFps, "")));
        }
    }

    private void updateSummaryB(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // A missing boolean counts as true, so an unset key shows the enabled text.
        boolean value = sharedPreferences.getBoolean(key, true);
        updatedPref.setSummary(value ? getString(R.string.pref_value_enabled) : getString(R.string.pref_value_disabled));
    }

    private void updateSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // The raw stored string becomes the summary, or empty text when the key is absent; a
        // preference that is not stored as a string would fail on getString.
        updatedPref.setSummary(sharedPreferences.getString(key, ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

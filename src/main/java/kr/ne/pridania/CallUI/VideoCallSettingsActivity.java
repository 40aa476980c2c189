/*
 * Hosts VideoPreferenceSettingFragment and shows the current resolution and fps values as
 * preference summaries. onCreate sets a CANCELED result and commits the fragment. onResume flushes
 * that commit, registers this activity as the preference listener and fills both summaries, and
 * onPause unregisters it. A change to either key refreshes its summary and switches the result to
 * OK.
 */
package kr.ne.pridania.CallUI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.VideoPreferenceSettingFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * Video call settings (resolution, fps, camera API) on the default shared preferences. Opened
 * from the call settings, or from a running call with extras roomKey, curWidth, curHeight and
 * curFps; the result is OK when the resolution or fps changed, so the call applies them.
 */
public class VideoCallSettingsActivity extends BaseAppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = VideoCallSettingsActivity.class.getSimpleName();
    private static final String KEY_RESOLUTION = "pref_video_call_resolution_key";
    private static final String KEY_FPS = "pref_video_call_fps_key";

    private VideoPreferenceSettingFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so leaving without touching resolution or fps reports CANCELED.
        setResult(Activity.RESULT_CANCELED);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_video_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // From a running call, the capture format in use is shown under the title.
            if (getIntent().hasExtra("roomKey")) {
                // A missing size or fps extra shows as 0, for example "0 x 0, 0 fps".
                actionBar.setSubtitle(getIntent().getIntExtra("curWidth", 0) + " x " + getIntent().getIntExtra("curHeight", 0)
                        + ", " + getIntent().getIntExtra("curFps", 0) + " fps");
            }
        }

        settingsFragment = new VideoPreferenceSettingFragment();
        // commit() only schedules the replace, so the fragment has no preference screen yet when
        // onCreate returns.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs the pending replace now, so getPreferenceScreen is available below. Any
            // exception is only logged, which leaves the summaries empty and no listener
            // registered.
            getFragmentManager().executePendingTransactions();
            SharedPreferences sharedPreferences = settingsFragment.getPreferenceScreen().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            updateSummary(sharedPreferences, KEY_RESOLUTION);
            updateSummary(sharedPreferences, KEY_FPS);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onResume " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        try {
            // Pairs with the registration in onResume, so no change callbacks arrive while the
            // screen is paused.
            settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPause " + e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys count. Other preferences, such as the camera API, leave the result
        // and the summaries unchanged.
        if (KEY_RESOLUTION.equals(key) || KEY_FPS.equals(key)) {
            updateSummary(sharedPreferences, key);
            // Once set, OK stays, even if the user later restores the original value.
            setResult(Activity.RESULT_OK);
        }
    }

    private void updateSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        if (updatedPref != null) {
            // The summary is the stored string itself, or empty when the key has no value yet.
            updatedPref.setSummary(sharedPreferences.getString(key, ""));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes, keeping whichever result was set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

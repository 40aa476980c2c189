/*
 * Opens the version page from the settings tab and checks both version labels against the app's
 * version name. It then taps the store button and checks the view intent that it starts.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.VersionSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

/** The version page (menuID 0) shows this and the server's version and opens the store. */
@RunWith(RobolectricTestRunner.class)
public class VersionPageJobTest {

    @Test
    public void versionPageShowsVersionsAndOpensTheStore() throws Exception {
        MainActivity main = SettingsJobs.login(BusyBlockJobTest.USER, BusyBlockJobTest.PASSWORD);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_version_btn).performClick();
        SettingsDetailViewActivity detail = SettingsJobs.follow(main, SettingsDetailViewActivity.class);
        Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        assertTrue(page instanceof VersionSettingFragment);
        // The expected value comes from CommUtil, so the test needs no fixed version string.
        String current = CommUtil.getVersionName(detail);
        assertEquals(current, ((TextView) page.getView().findViewById(R.id.currentVersion)).getText().toString());
        // the server's newest (get_version.json) is not newer than this build
        assertEquals(current, ((TextView) page.getView().findViewById(R.id.newVersion)).getText().toString());

        page.getView().findViewById(R.id.marketBtn).performClick();
        // The store intent is taken from the application's started-activity queue and is only
        // inspected, not launched.
        Intent store = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market URI must name this app's own package, which is read from the activity instead
        // of being written out.
        assertEquals("market://details?id=" + detail.getPackageName(), store.getDataString());
    }
}

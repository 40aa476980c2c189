/*
 * Logs in as a user of a seeded sub-company, opens the menu tab for that company and checks that
 * the tab's WebView was asked to load the company page with device_type=a.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.MainMenuUI.Eple.EpleSubCompanyFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

/** An Eple sub-company's user gets the company's own web tab. */
@RunWith(RobolectricTestRunner.class)
public class EpleTabJobTest {

    @Test
    public void sorisamUserSeesTheSorisamPage() throws Exception {
        // a user of the seeded company "voucher" (stubs/api/seed.json)
        MainActivity main = SettingsJobs.login("epletester", "eple1234");
        Fragment eple = SettingsJobs.openMenu(main, R.string.action_mainmenu_eple_sorisam, EpleSubCompanyFragment.class);
        WebView web = eple.getView().findViewById(R.id.webView);
        // The shadow records the last URL passed to the WebView, so this checks the request made,
        // not a loaded page.
        assertEquals("https://rtc.partner-one.example/eple_wifi/sorisam_main.html?device_type=a", shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Exercises two web-backed main-menu entries of a signed-in MainActivity under Robolectric. Each
 * test seeds state first, either company flags through SettingsJobs.internal or the stored
 * extra-service preference, then logs in with the shared test user. It then reads back what the
 * app produced: the intent the fax entry starts, or the URL and JavaScript bridge of the
 * extra-service WebView.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ne.pridania.MainMenuUI.ExtraService.ExtraServiceBridge;
import kr.ne.pridania.MainMenuUI.ExtraService.ExtraServiceFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;

/** The fax entry (the fax server's page in the browser) and the extra-service web tab. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsJobTest {

    /**
     * The started intent's data must begin with this exact address, followed by the query that
     * carries the account.
     */
    private static final String FAX_SERVER = "https://rtc.partner-one.example/fax/index.html";

    @Test
    public void faxEntryOpensTheFaxServerPageSignedIn() throws Exception {
        // the company's flags name its fax server (an admin's setting)
        SettingsJobs.internal("/internal/company_meta", "company", "LOCALCO", "meta", "{\"FAX\":\"1\",\"FAX_SERVER\":\"" + FAX_SERVER + "\"}");
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, NameCardJobTest.PASSWORD);
        // Drops intents started during login, so the next started activity read below is the one
        // the menu change starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        main.changeMainMenu(R.string.action_mainmenu_fax);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertNotNull("fax page opened", page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Pins the browser package the intent targets, not only the view action.
        assertEquals("com.android.chrome", page.getPackage());
        // Only the prefix up to accntPw= is compared, so whatever the password is turned into
        // after it is not checked.
        assertTrue(page.getDataString(), page.getDataString().startsWith(FAX_SERVER + "?accntId=" + NameCardJobTest.USER + "&accntPw="));
    }

    @Test
    public void extraServiceTabShowsItsSiteOnceSwitchedOn() throws Exception {
        // the settings switch of an earlier session turned the extra service on
        SharedPreferenceManager.setExtraServicePreference(RuntimeEnvironment.getApplication(), true);
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, NameCardJobTest.PASSWORD);
        // The tab loads its site only because the preference was stored as true before login.
        Fragment extra = SettingsJobs.openMenu(main, R.string.action_mainmenu_extra_service, ExtraServiceFragment.class);
        WebView web = extra.getView().findViewById(R.id.webView);
        assertEquals("https://www.daum.net", shadowOf(web).getLastLoadedUrl());

        // the site's page opens a link through the bridge; a page of another site it links to can't
        ExtraServiceBridge bridge = (ExtraServiceBridge) shadowOf(web).getJavascriptInterface("extraServiceBridge");
        // Cleared again so each later read sees only what the bridge itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The WebViewClient learns the current page here, and the bridge judges a link by that
        // page: a same-site page lets the link open.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.daum.net/", null);
        bridge.android_loadUrl("https://www.daum.net/event");
        assertEquals("https://www.daum.net/event", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // With a page from a different site current, the same link is refused, so no activity is
        // started.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://news.other.example/story", null);
        bridge.android_loadUrl("https://www.daum.net/event");
        assertNull("no link opened from another site's page", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

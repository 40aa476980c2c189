/*
 * Exercises the settings tab and the detail pages opened from it or from home tiles. Each test
 * signs in through SettingsJobs and checks a page against server data. Server state is read or
 * reset directly through SettingsJobs.internal, as with the do-not-disturb rows deleted before and
 * after the DND test. The SMS sender test holds AsyncTask work on a paused executor so the screen
 * can be destroyed before answers are applied. It then checks the toast and the stored sender
 * number.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.AccountSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.AddTimeDNDActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.GoodTelPaymentWebViewFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.NotifySettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;

/** The settings tab and the detail pages that it and the home tiles open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void settingsTabOpensAccountPageWithServerProfile() throws Exception {
        MainActivity main = SettingsJobs.login();
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_account_btn).performClick();
        SettingsDetailViewActivity detail = SettingsJobs.follow(main, SettingsDetailViewActivity.class);
        Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        assertTrue(page instanceof AccountSettingFragment);
        TextView id = page.getView().findViewById(R.id.myIDValueTxt);
        // Polls the ID field for up to 5 seconds, since the profile text is filled in after the
        // page is shown.
        assertTrue(JobSupport.waitFor(() -> id.getText().toString().contains(JobSupport.USER), 5000));
    }

    @Test
    public void callSettingsReadTheVoicemailFlagAndPaymentPageStaysUnpaid() throws Exception {
        MainActivity main = SettingsJobs.login();
        Fragment call = SettingsJobs.tile(main, "call_setting");
        assertTrue(call instanceof CallSettingFragment);
        Switch vms = call.getView().findViewById(R.id.vmsSwitch);
        // the switch is enabled only once the server's flag has been read (code 200)
        assertTrue("voicemail flag read", JobSupport.waitFor(vms::isEnabled, 5000));

        Fragment payment = SettingsJobs.tile(main, "payment");
        assertTrue(payment instanceof GoodTelPaymentWebViewFragment);
        WebView web = payment.getView().findViewById(R.id.webView);
        // Polls until the WebView has loaded a URL. The URL itself is the failure message on the
        // next assert, so a wrong page shows where it pointed.
        assertTrue(JobSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 3000));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/payment.html"));
    }

    @Test
    public void dndTimeRangeIsSavedOnServerOnlyWithADay() throws Exception {
        // Rows left from an earlier run are deleted first so the count below sees only this test's
        // row.
        clearDnd();
        MainActivity main = SettingsJobs.login();
        Fragment dnd = SettingsJobs.tile(main, "dnd");
        assertTrue(dnd instanceof DNDSettingFragment);
        dnd.getView().findViewById(R.id.addDNDTimeBtn).performClick();
        AddTimeDNDActivity add = SettingsJobs.follow(dnd.getActivity(), AddTimeDNDActivity.class);

        // no day chosen: the server refuses (440), the screen stays open
        add.findViewById(R.id.createDNDBtn).performClick();
        // The refusal appears as a toast with the select-day text, and the activity staying open
        // means it did not finish with a result.
        assertTrue(JobSupport.waitFor(() -> add.getString(R.string.settings_select_day).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(add.isFinishing());

        // With Monday chosen the save goes through, and the server then holds exactly one row with
        // monday set to 1.
        add.findViewById(R.id.serviceDay_Mon).performClick();
        add.findViewById(R.id.createDNDBtn).performClick();
        assertTrue(JobSupport.waitFor(add::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONArray rows = new JSONObject(SettingsJobs.internal("/dnd/getDND", "user_id", JobSupport.USER)).getJSONArray("list");
        assertEquals(1, rows.length());
        assertEquals(1, rows.getJSONObject(0).getInt("monday"));
        // Deleted again so the next run starts without rows.
        clearDnd();
    }

    @Test
    public void openingNotificationSettingsKeepsTheChannels() throws Exception {
        MainActivity main = SettingsJobs.login();
        // The ids are captured before the page opens; equal ids afterwards show that opening it
        // replaced no channel.
        String call = SharedPreferenceManager.getCallChannelId(main);
        String message = SharedPreferenceManager.getMessageChannelId(main);
        Fragment notify = SettingsJobs.tile(main, "noti_setting");
        assertTrue(notify instanceof NotifySettingFragment);
        // only a switch the user changes replaces a channel
        assertEquals(call, SharedPreferenceManager.getCallChannelId(main));
        assertEquals(message, SharedPreferenceManager.getMessageChannelId(main));
    }

    @Test
    public void smsSenderAnswersAfterLeavingSettingsAreKept() throws Exception {
        ActivityController<MainActivity> first = JobSupport.loginToMain();
        View row = SettingsJobs.openMenu(first.get(), R.string.action_mainmenu_option, SettingsFragment3.class)
                .getView().findViewById(R.id.setting_change_sms_number_btn);
        assertTrue(row.isShown());
        row.performClick();
        ListView[] picker = new ListView[1];
        // Once the dialog shows, within 5 seconds, its list is captured through the single-element
        // array.
        assertTrue("sender picker shown", JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && (picker[0] = ShadowDialog.getLatestDialog().findViewById(R.id.selectChoiceList)) != null, 5000));
        String saved = first.get().getString(R.string.settings_push_change_mode_success);
        // "Default" (the own SMS number) picked, the row tapped again, and the screen left before
        // the server answers either
        PausedExecutorService slowServer = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(slowServer);
        try {
            // Position 0 is the Default entry. The item click and the second row tap both run
            // while the executor is paused.
            picker[0].performItemClick(null, 0, 0);
            row.performClick();
            // The activity is torn down before runAll releases the queued work and idleMainLooper
            // delivers the answers.
            first.pause().stop().destroy();
            slowServer.runAll();
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            slowServer.shutdown();
        }
        // The last toast must be the saved message even though the activity was destroyed, and the
        // changed send number must equal the user's own SMS number.
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertEquals(SharedPreferenceManager.getMySmsDN(first.get()), SharedPreferenceManager.getSmsChangedSendNumber(first.get()));
    }

    private static void clearDnd() throws Exception {
        // Lists the user's DND rows on the server and deletes each one by its idx; with no rows,
        // nothing is sent.
        JSONArray rows = new JSONObject(SettingsJobs.internal("/dnd/getDND", "user_id", JobSupport.USER)).getJSONArray("list");
        for (int i = 0; i < rows.length(); i++) {
            SettingsJobs.internal("/dnd/delete/dndTime", "user_id", JobSupport.USER, "idx", String.valueOf(rows.getJSONObject(i).getInt("idx")));
        }
    }
}

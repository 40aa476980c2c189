/*
 * Logs in, opens the bug report screen from the settings tab and checks that an empty message is
 * refused with a toast while the screen stays open. Then it sends a message and polls the server's
 * internal bug_reports list for the row holding the text and the file row right after it. The file
 * row must link a zip named after the user, and the first two downloaded bytes must be the zip
 * signature "PK".
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BugReportActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;

/** A bug report from the settings tab: its text and the zipped logs reach the server. */
@RunWith(RobolectricTestRunner.class)
public class BugReportJobTest {
    /**
     * Reuses BusyBlockJobTest's account.
     */
    static final String USER = BusyBlockJobTest.USER, PASSWORD = BusyBlockJobTest.PASSWORD;

    @Test
    public void bugReportTextAndLogZipAreSent() throws Exception {
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_bug_report_btn).performClick();
        BugReportActivity report = SettingsJobs.follow(main, BugReportActivity.class);

        // nothing is sent without a message
        report.findViewById(R.id.sendBtn).performClick();
        // With no text, only a toast is shown and the screen stays open.
        assertEquals(report.getString(R.string.settings_insert_bug_report_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        String text = "Crash on hold " + System.nanoTime();
        ((EditText) report.findViewById(R.id.bugMessage)).setText(text);
        report.findViewById(R.id.sendBtn).performClick();
        // Sending is asynchronous, so the success toast is polled for up to 15 seconds before the
        // screen is expected to finish.
        assertTrue("sent", JobSupport.waitFor(() -> report.getString(R.string.settings_namecard_sent).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(report.isFinishing());

        // the text goes first, then a file message linking the uploaded zip
        JSONObject file = null;
        // Up to 50 passes 100 ms apart, about 5 seconds; the sleep sits in the update clause, so
        // it runs after each pass that found nothing.
        for (int wait = 0; file == null && wait < 50; wait++, Thread.sleep(100)) {
            JSONArray rows = new JSONArray(SettingsJobs.internal("/internal/bug_reports", "userid", USER));
            for (int i = 0; i < rows.length(); i++) {
                // The file row is taken as the one right after the text row; a text row that is
                // last keeps the loop waiting.
                if (rows.getJSONObject(i).getString("msg").contains(text) && i + 1 < rows.length()) file = rows.getJSONObject(i + 1);
            }
        }
        assertTrue("report kept", file != null);
        assertEquals("file", file.getString("msg_type"));
        String zip = file.getString("message_origin");
        assertTrue(zip, zip.startsWith(USER + "_") && zip.endsWith("logcat.log.zip"));
        assertEquals(ServerAddress.BUG_REPORT_DOWNLOAD_URL + zip, file.getString("msg"));
        try (InputStream in = new URL(ServerAddress.BUG_REPORT_DOWNLOAD_URL + zip).openStream()) {
            byte[] head = in.readNBytes(2);
            // ISO-8859-1 maps each byte to exactly one char, so the two header bytes become a
            // two-character string.
            assertEquals("PK", new String(head, "ISO-8859-1"));
        }
    }
}

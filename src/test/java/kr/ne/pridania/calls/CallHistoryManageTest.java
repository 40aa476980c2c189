/*
 * Exercises the call history page with log rows seeded on the server's internal port. The first
 * test opens the recording player from a recorded row and fetches the recording URL directly. It
 * registers that URL with ShadowMediaPlayer so the player can prepare, then deletes another row
 * through the menu's delete screen and checks that the page reloads without it. The second test
 * checks that a transferred call's row title starts with the colleague's name. row maps a remote
 * number to an adapter position and is reused by every poll.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryDeleteActivity2;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryInfo;
import kr.ne.pridania.MainMenuUI.CallHistory.CallListFragment2;
import kr.ne.pridania.MainMenuUI.CallHistory.CallRecordPlayerActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** The call history page's recording player and its delete screen, against the server's logs. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryManageTest {

    /** The row of the history page whose remote number is given, or -1. */
    static int row(ListView list, String number) {
        // Gives -1 both when the number is absent and when the list or its adapter does not exist
        // yet, so callers can poll on it.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (number.equals(((CallHistoryInfo) list.getAdapter().getItem(i)).remote_device_id)) return i;
        return -1;
    }

    @Test
    public void recordingPlaysAndDeleteHidesTheServerRow() throws Exception {
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);
        // Numbers, call sequences and the file name are unique per run, which keeps rows from
        // earlier runs out of the checks.
        String recorded = "0706" + stamp, doomed = "0707" + stamp, file = "rec" + stamp + ".wav";
        // The switch logs a recorded call of the tester's SIP number, and another call.
        CallEntryTest.post("/internal/call_log", "owner", JobSupport.USER, "local_device_id", "07000001001",
                "remote_device_id", recorded, "call_sequence", "rs" + stamp, "record_file", file);
        // This row has no record_file and is the one deleted later.
        CallEntryTest.post("/internal/call_log", "owner", JobSupport.USER, "remote_device_id", doomed, "call_sequence", "ds" + stamp);
        MainActivity main = JobSupport.loginToMain().get();
        main.changeMainMenu(R.string.action_mainmenu_calllist);
        ListView[] calls = new ListView[1];
        // Polls until both seeded rows are in the history list. calls[0] is refreshed each round
        // and used afterwards for clicks and the reload check.
        assertTrue("both rows listed", JobSupport.waitFor(() -> {
            CallListFragment2 history = (CallListFragment2) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CallListFragment2");
            calls[0] = history == null || history.getView() == null ? null : history.getView().findViewById(R.id.callListView);
            return row(calls[0], recorded) >= 0 && row(calls[0], doomed) >= 0;
        }, 15000));

        // The recorded row's record button opens the player on the recording the API serves under /record/.
        int rec = row(calls[0], recorded);
        CallHost.click(calls[0].getAdapter().getView(rec, null, calls[0]), R.id.callRecordBtn);
        Intent play = JobSupport.waitForStarted(main, CallRecordPlayerActivity.class, 3000);
        assertNotNull("player opens", play);
        String url = play.getStringExtra(CallRecordPlayerActivity.AUDIO_URL);
        // The URL path joins the row's local_device_id and the record file name.
        assertTrue(url, url.endsWith("/record/07000001001/" + file));
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("recording served", 200, get.getResponseCode());
        assertTrue(get.getContentLength() > 44);
        // ShadowMediaPlayer can only prepare data sources it has info for; registering this URL
        // with a 1000 ms duration and no preparation delay lets the player reach the prepared
        // state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        CallRecordPlayerActivity player = Robolectric.buildActivity(CallRecordPlayerActivity.class, play).setup().get();
        assertTrue("prepared: play button enabled", JobSupport.waitFor(() -> player.findViewById(R.id.buttonPlayPause).isEnabled(), 5000));

        // The menu's delete: select the other row, delete, confirm; the page reloads without it.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent deleteIntent = JobSupport.waitForStarted(main, CallHistoryDeleteActivity2.class, 3000);
        assertNotNull("delete screen opens", deleteIntent);
        CallHistoryDeleteActivity2 delete = Robolectric.buildActivity(CallHistoryDeleteActivity2.class, deleteIntent).setup().get();
        ListView rows = delete.findViewById(R.id.callhistory_delete_list);
        int pos = row(rows, doomed);
        // Clicks the doomed row at its position, passing a freshly built view for that row.
        rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
        delete.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted on the server", JobSupport.waitFor(delete::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // The reload is detected by a new adapter instance; the old one is kept only for an
        // identity comparison.
        Object before = calls[0].getAdapter();
        // Robolectric does not deliver activity results by itself, so the delete screen's
        // RESULT_OK is handed back to MainActivity here, which triggers the reload.
        shadowOf(main).receiveResult(deleteIntent, Activity.RESULT_OK, null);
        assertTrue("reloaded", JobSupport.waitFor(() -> calls[0].getAdapter() != before, 15000));
        assertTrue("kept row", row(calls[0], recorded) >= 0);
        assertEquals("deleted row gone", -1, row(calls[0], doomed));
    }

    /** A call transferred to a colleague is titled with the colleague's name from the organization list. */
    @Test
    public void transferredCallShowsTargetName() throws Exception {
        String caller = "0708" + (System.currentTimeMillis() % 10000000L);
        // transferred_device_id is the peer's number, and the peer's name from the organization
        // list is expected as the row title.
        CallEntryTest.post("/internal/call_log", "owner", JobSupport.USER, "remote_device_id", caller,
                "transferred_device_id", "07000001002", "call_sequence", "ts" + caller);
        MainActivity main = JobSupport.loginToMain().get();
        main.changeMainMenu(R.string.action_mainmenu_calllist);
        assertTrue("titled with the peer's name", JobSupport.waitFor(() -> {
            CallListFragment2 history = (CallListFragment2) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CallListFragment2");
            ListView list = history == null || history.getView() == null ? null : history.getView().findViewById(R.id.callListView);
            int pos = row(list, caller);
            return pos >= 0 && ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.displayNameOrNum))
                    .getText().toString().startsWith("Peer User");
        }, 15000));
    }
}

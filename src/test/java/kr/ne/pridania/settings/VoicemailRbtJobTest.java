/*
 * Runs two end-to-end tests for a dedicated user and line. The first seeds a voicemail, waits for
 * it in the list, and taps its play button. It then waits for the player to finish with RESULT_OK
 * and for the server to report the message in the saved box. The second subscribes the user to the
 * ring-back item and opens the ring-back screen from its home tile. It checks that a message with
 * no text is refused, saves one, and reads it back from the server. clearRbt runs both before and
 * after, so row 0 on the server is always this save.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Tts.RBTSetActivity;
import kr.ne.pridania.MainMenuUI.Vms.VMSListFragment;
import kr.ne.pridania.MainMenuUI.Vms.VMSRecordPlayerActivity;
import kr.ne.pridania.R;

/** Voicemail list and player, and the ring-back tone text. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailRbtJobTest {

    /** This class's own user (the ring-back test subscribes its line to the paid ring-back item). */
    private static final String USER = "rbttester", PASSWORD = "rbt1234", MY_SIP = "07000001007";

    @Test
    public void voicemailListedAndPlayedIsMarkedHeard() throws Exception {
        // The suffix is not padded here, so its length varies. The same string is both seeded and
        // searched for, so matching still holds.
        String caller = "0109" + (System.nanoTime() % 10000000);
        SettingsJobs.internal("/internal/voicemail", "user_e164", MY_SIP, "other_e164", caller,
                "msg_file_nm", "vm" + caller, "msg_file_path2", "/vms/");
        // the device plays whatever the server streams: the host's media player knows the URL
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment vms = SettingsJobs.openMenu(main, R.string.action_mainmenu_vms_list, VMSListFragment.class);
        ListView list = vms.getView().findViewById(R.id.vmsListView);
        // A one-element array lets the lambda record the row it found, because locals captured by
        // a lambda must be effectively final. The index is reused after the wait.
        int[] row = {-1};
        assertTrue("voicemail listed", JobSupport.waitFor(() -> (row[0] = rowOf(list, caller)) >= 0, 8000));
        // The row is drawn again outside the wait to get a view whose play button can be clicked.
        View item = list.getAdapter().getView(row[0], null, list);
        item.findViewById(R.id.vmsRecordBtn).performClick();

        VMSRecordPlayerActivity player = SettingsJobs.follow(main, VMSRecordPlayerActivity.class);
        // The media info provider above gives every source a 2000 ms duration with no preparation
        // delay, so playback under the host media player can complete. The player's result then
        // turns RESULT_OK.
        assertTrue("played", JobSupport.waitFor(() -> shadowOf(player).getResultCode() == Activity.RESULT_OK, 5000));
        // Playing the message should make the server set save_box_yn to "Y"; the test polls
        // because this update arrives later.
        assertTrue("server marks it heard", JobSupport.waitFor(() -> heard(caller), 5000));
    }

    private static int rowOf(ListView list, String caller) {
        // The adapter is checked once up front; a list that is not loaded yet gives -1.
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.displayNameOrNum)).getText().toString().replace("-", "").contains(caller)) return i;
        }
        return -1;
    }

    private static boolean heard(String caller) {
        // Any failure, such as a server error or unparsable JSON, returns false, so waitFor keeps
        // polling instead of the test aborting.
        try {
            JSONArray all = new JSONArray(SettingsJobs.internal("/vms/get_messages", "user_e164", MY_SIP));
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                // Only the first message from this caller is looked at.
                if (caller.equals(m.getString("other_e164"))) return "Y".equals(m.getString("save_box_yn"));
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Test
    public void ringBackTextSavedFromTheHomeTile() throws Exception {
        // Clears leftovers first, so the read of row 0 later can only be this test's save.
        clearRbt();
        // The line must hold the RBT service item before the ring-back screen is used.
        SettingsJobs.internal("/internal/service_item", "user_id", USER, "RBT", "1");
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        HomeMenuHelper.goTargetHomeMenu(main, "atalk_ring");
        RBTSetActivity rbt = SettingsJobs.follow(main, RBTSetActivity.class);

        ((TextView) rbt.findViewById(R.id.rbt_title_text)).setText("Office hours");
        rbt.findViewById(R.id.saveRBTBtn).performClick();
        // no text: nothing is sent
        assertEquals(rbt.getString(R.string.common_insert_contents), ShadowToast.getTextOfLatestToast());

        ((TextView) rbt.findViewById(R.id.rbt_ment_text)).setText("We are out, please call again.");
        rbt.findViewById(R.id.saveRBTBtn).performClick();
        // Saving goes through the server, so the common_saved toast is awaited for up to 8
        // seconds.
        assertTrue("saved", JobSupport.waitFor(() -> rbt.getString(R.string.common_saved).equals(ShadowToast.getTextOfLatestToast()), 8000));
        JSONArray stored = new JSONObject(SettingsJobs.internal("/rbt/rbtInfo", "user_id", USER)).getJSONArray("rbt_list");
        // This holds only because clearRbt left no other rows.
        assertEquals("We are out, please call again.", stored.getJSONObject(0).getString("ment"));
        // Runs only when every assertion passes, which is why the test also clears at its start.
        clearRbt();
    }

    /**
     * Deletes every stored ring-back row of USER one by one, by its idx.
     */
    private static void clearRbt() throws Exception {
        JSONArray rows = new JSONObject(SettingsJobs.internal("/rbt/rbtInfo", "user_id", USER)).getJSONArray("rbt_list");
        for (int i = 0; i < rows.length(); i++) {
            SettingsJobs.internal("/rbt/delete", "user_id", USER, "idx", String.valueOf(rows.getJSONObject(i).getInt("idx")));
        }
    }
}

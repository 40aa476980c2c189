/*
 * Seeds a voicemail for a fixed line through the server's internal endpoint, logs in, and waits
 * for the message to appear in the voicemail list. It then opens the delete screen from the
 * options menu, ticks that message's row, presses delete and confirms the dialog. Finally it
 * checks that the delete screen finishes with RESULT_OK and that the server no longer returns the
 * message, or returns it with del_yn "Y". The caller number is unique to each run and ties the
 * steps together: rowOf finds it in a device list, and stored finds it in the server's message
 * list.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Vms.VMSListDeleteActivity;
import kr.ne.pridania.MainMenuUI.Vms.VMSListFragment;
import kr.ne.pridania.R;

/** Voicemail chosen on the delete screen and deleted on the server. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailDeleteJobTest {

    private static final String MY_SIP = "07000001003";   // cardtester's number

    @Test
    public void checkedVoicemailIsDeleted() throws Exception {
        // The caller is unique per run and always eleven characters, because the clock suffix is
        // zero-padded to seven digits: a suffix of 42317 gives "01080042317". Without a unique
        // number, a message left by an earlier run could match rowOf or stored.
        String caller = "0108" + String.format("%07d", System.nanoTime() % 10000000);
        // The message is seeded for MY_SIP, which is also the line that stored() queries later.
        SettingsJobs.internal("/internal/voicemail", "user_e164", MY_SIP, "other_e164", caller,
                "msg_file_nm", "vm" + caller, "msg_file_path2", "/vms/");
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, NameCardJobTest.PASSWORD);
        Fragment vms = SettingsJobs.openMenu(main, R.string.action_mainmenu_vms_list, VMSListFragment.class);
        ListView list = vms.getView().findViewById(R.id.vmsListView);
        // The list fills asynchronously, so the test polls for up to 8 seconds instead of reading
        // the adapter once.
        assertTrue("voicemail listed", JobSupport.waitFor(() -> rowOf(list, caller) >= 0, 8000));

        shadowOf(main).clickMenuItem(R.id.menu_delete);
        VMSListDeleteActivity delete = SettingsJobs.follow(main, VMSListDeleteActivity.class);
        ListView rows = delete.findViewById(R.id.callhistory_delete_list);
        // The row is looked up again on the delete screen, so that list's rows must also carry a
        // displayNameOrNum view.
        int row = rowOf(rows, caller);
        // performItemClick needs a row view, so a fresh one is drawn; the row index also serves as
        // the item id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        delete.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The delete screen finishes itself once the delete is done, so isFinishing is the
        // completion signal.
        assertTrue("deleted", JobSupport.waitFor(delete::isFinishing, 8000));
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // Either outcome counts as deleted: the message is missing, or it is flagged with del_yn
        // "Y". The second stored call queries the server again.
        assertTrue("gone from the server", stored(caller) == null || "Y".equals(stored(caller).optString("del_yn")));
    }

    private static int rowOf(ListView list, String caller) {
        // The null-adapter check is part of the loop condition, so a list that has not loaded yet
        // returns -1 instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Hyphens are stripped before matching: a displayed "010-8004-2317" becomes
            // "01080042317" and contains the caller. contains, not equals, tolerates extra text in
            // the view.
            if (((TextView) v.findViewById(R.id.displayNameOrNum)).getText().toString().replace("-", "").contains(caller)) return i;
        }
        return -1;
    }

    private static JSONObject stored(String caller) throws Exception {
        // Returns the first message for MY_SIP whose other_e164 equals the caller, or null when
        // there is none.
        JSONArray all = new JSONArray(SettingsJobs.internal("/vms/get_messages", "user_e164", MY_SIP));
        for (int i = 0; i < all.length(); i++) {
            if (caller.equals(all.getJSONObject(i).getString("other_e164"))) return all.getJSONObject(i);
        }
        return null;
    }
}

/*
 * Sets a speed dial on its setting screen, dials it with a long press on the keypad, then uses the
 * keypad's find-contact dialog and finally deletes the entry. Two contacts are first added over
 * the address-book API, with numbers sharing a prefix so the keypad's match count can be checked.
 * The spinner's selected index ties the steps together: it names the entry saved, the keys pressed
 * and the row deleted, and idxRow finds that row in the saved list.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Dial.FindContactDialogFragment;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.Dial.SpeedDialSettingActivity;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** A speed dial set on its setting screen and dialled by a long press on the keypad; the keypad's find-contact dialog. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {

    /** The list row showing the index, or null. */
    static View idxRow(ListView list, String idx) {
        // The adapter is checked on every pass, so a list with no adapter yields null. getView
        // with a null convertView builds a fresh row each time, which works outside layout.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (idx.equals(((TextView) row.findViewById(R.id.speed_dial_idx)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void speedDialSetDialledAndFindContact() throws Exception {
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);
        // With stamp 7890123 the numbers are 070878901231 and 070878901232. Their common part
        // 07087890123 is typed later so that the match count is 2.
        String first = "0708" + stamp + "1", second = "0708" + stamp + "2";
        for (String n : new String[] {first, second})
            CallEntryTest.post("/post/insert_address.json", "userid", JobSupport.USER, "username", "Speedy " + n, "main_num", n, "num_type", "mobile",
                    "nums", "[{\"num\":\"" + n + "\",\"num_type\":\"mobile\",\"main_num\":\"Y\"}]");
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();

        // The home tile opens the setting screen; the typed number finds the contact, whose row saves it under the spinner's index.
        HomeMenuHelper.goTargetHomeMenu(main, "speed_dial");
        Intent open = JobSupport.waitForStarted(main, SpeedDialSettingActivity.class, 3000);
        assertNotNull("speed dial setting opens", open);
        SpeedDialSettingActivity setting = Robolectric.buildActivity(SpeedDialSettingActivity.class, open).setup().get();
        // The spinner's first shown choice is used as-is, so the entry is saved under whatever
        // index text it shows.
        String idx = (String) ((Spinner) setting.findViewById(R.id.idx_spinner)).getSelectedItem();
        ListView results = setting.findViewById(R.id.contactSearchListView);
        assertTrue("contact search ready", JobSupport.waitFor(() -> {
            ((EditText) setting.findViewById(R.id.inputNumberEdit)).setText(first);
            return results.getAdapter() != null && results.getAdapter().getCount() > 0;
        }, 15000));
        // performItemClick with a null view picks row 0, the first search hit, which saves it
        // under idx.
        results.performItemClick(null, 0, 0);
        ListView saved = setting.findViewById(R.id.speed_dial_list);
        assertTrue("saved and listed", JobSupport.waitFor(() -> idxRow(saved, idx) != null
                && ((TextView) idxRow(saved, idx).findViewById(R.id.phoneNum)).getText().toString().replaceAll("[^0-9]", "").equals(first), 10000));

        // The keypad: the index's leading digit typed, its last digit long-pressed, dials the saved number.
        Fragment dial = CallHost.openTab(main, R.string.action_mainmenu_dial);
        View keys = dial.getView();
        // Every digit of idx except the last is clicked, and the last is long-pressed. For idx 12
        // that is a click on 1 and a long press on 2; a one-digit idx gets only the long press.
        // performLongClick must return true, showing the press was handled.
        for (int i = 0; i < idx.length(); i++) {
            View key = keys.findViewById(main.getResources().getIdentifier("button" + idx.charAt(i), "id", main.getPackageName()));
            if (i < idx.length() - 1) key.performClick();
            else assertTrue("long press taken as speed dial", key.performLongClick());
        }
        // The call must then reach the peer at the saved number, not at the digits pressed.
        CallEntryTest.callReachesPeer(host, first);

        // The find-contact dialog: a number both contacts hold, the match count, the second contact picked.
        keys.findViewById(R.id.delButton).performLongClick();
        for (char ch : ("0708" + stamp).toCharArray())
            keys.findViewById(main.getResources().getIdentifier("button" + ch, "id", main.getPackageName())).performClick();
        assertEquals("2", ((TextView) keys.findViewById(R.id.findCntTxt)).getText().toString());
        keys.findViewById(R.id.findCntWrap).performClick();
        JobSupport.waitFor(() -> dial.getChildFragmentManager().findFragmentByTag("dialogFragment") != null, 2000);
        FindContactDialogFragment found = (FindContactDialogFragment) dial.getChildFragmentManager().findFragmentByTag("dialogFragment");
        ListView rows = found.getView().findViewById(R.id.contactList);
        assertEquals(2, rows.getAdapter().getCount());
        // Row order is not assumed: the second contact's row is found by its primary number.
        int pick = second.equals(((McidInfo) rows.getAdapter().getItem(0)).primary_number) ? 0 : 1;
        rows.performItemClick(null, pick, pick);
        // The dialog is expected to close after the pick. The wait's result is not asserted; the
        // transferNum check below decides.
        JobSupport.waitFor(() -> !found.isAdded(), 2000);
        assertEquals(second, ((TextView) keys.findViewById(R.id.transferNum)).getText().toString().replaceAll("[^0-9]", ""));

        // The setting screen's delete button removes the index on the server.
        idxRow(saved, idx).findViewById(R.id.delBtn).performClick();
        assertTrue("deleted", JobSupport.waitFor(() -> idxRow(saved, idx) == null, 10000));
    }
}

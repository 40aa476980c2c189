/*
 * Covers two settings flows under one account. Busy messages are kept in the app's DBManager
 * table. The list starts with the default string array, a blank entry is ignored, and a new entry
 * is appended after the defaults and then selected and deleted through the menu. Block-list
 * entries are kept on the server. An empty number gets a toast, while a number typed with a dash
 * must show up listed and on the server's deny list, and then be gone after deletion. The helpers
 * click list rows and press a dialog's positive button, then idle the main looper so the dialog's
 * callbacks have run before assertions.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageListActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.db.DBManager;

/** Busy messages (kept in the app's database) and the block list (kept on the server). */
@RunWith(RobolectricTestRunner.class)
public class BusyBlockJobTest {
    /**
     * Shared with BugReportJobTest.
     */
    static final String USER = "settester3", PASSWORD = "set31234";

    @Test
    public void busyMessageIsAddedAndDeletedButDefaultsStay() throws Exception {
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment call = SettingsJobs.tile(main, "call_setting");
        call.getView().findViewById(R.id.callBusyMessageList).performClick();
        CallBusyMessageListActivity busy = SettingsJobs.follow(call.getActivity(), CallBusyMessageListActivity.class);
        ListView list = busy.findViewById(R.id.busyMessageListView);
        // The list is expected to start with exactly the entries of the default resource array.
        int defaults = busy.getResources().getStringArray(R.array.call_busy_message).length;
        assertEquals(defaults, list.getAdapter().getCount());

        // a blank message is not stored
        busy.findViewById(R.id.addBusyMessage).performClick();
        // Confirming the dialog with nothing typed must leave the row count unchanged.
        positive(ShadowDialog.getLatestDialog());
        assertEquals(defaults, list.getAdapter().getCount());

        String text = "In a meeting " + System.nanoTime();
        busy.findViewById(R.id.addBusyMessage).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputMessage)).setText(text);
        positive(input);
        assertEquals(busy.getString(R.string.common_saved), ShadowToast.getTextOfLatestToast());
        int row = find(list.getAdapter(), text);
        // The new entry lands right after the defaults, so its index equals the defaults' count.
        assertEquals(defaults, row);
        assertTrue(stored(busy, text));

        // a default row cannot be selected; the new row can, and is deleted
        click(list, 0);
        click(list, row);
        shadowOf(busy).clickMenuItem(R.id.menu_delete);
        positive(ShadowDialog.getLatestDialog());
        assertEquals(defaults, list.getAdapter().getCount());
        assertFalse(stored(busy, text));
    }

    @Test
    public void blockedNumberIsStoredOnServerAndDeleted() throws Exception {
        String number = "0105" + String.valueOf(System.nanoTime() % 10000000);
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        HomeMenuHelper.goTargetHomeMenu(main, "reject_call");
        BlockListActivity block = SettingsJobs.follow(main, BlockListActivity.class);
        ListView list = block.findViewById(R.id.blockListView);

        // an empty number is refused in the dialog
        shadowOf(block).clickMenuItem(R.id.menu_add);
        Dialog input = ShadowDialog.getLatestDialog();
        input.findViewById(R.id.confirmBtn).performClick();
        assertEquals(block.getString(R.string.settings_call_empty_block_number), ShadowToast.getTextOfLatestToast());

        ((EditText) input.findViewById(R.id.editText)).setText(number.substring(0, 3) + "-" + number.substring(3));
        input.findViewById(R.id.confirmBtn).performClick();
        // The adapter can be null until the list loads from the server, so both are polled for up
        // to 8 seconds.
        assertTrue("listed", JobSupport.waitFor(() -> list.getAdapter() != null && findBlocked(list.getAdapter(), number) >= 0, 8000));
        assertTrue("on the server", onServer(number));

        click(list, findBlocked(list.getAdapter(), number));
        shadowOf(block).clickMenuItem(R.id.menu_delete);
        positive(ShadowDialog.getLatestDialog());
        assertTrue("deleted", JobSupport.waitFor(() -> block.getString(R.string.common_delete_success).equals(ShadowToast.getTextOfLatestToast()), 8000));
        // Checked right after the delete toast, so deletion on the server must be complete by
        // then.
        assertFalse(onServer(number));
    }

    private static boolean onServer(String number) throws Exception {
        // The deny list comes back as a JSON array of rows, each with a phone_num.
        JSONArray rows = new JSONArray(SettingsJobs.internal("/post/get_deny_list.json", "userid", USER));
        for (int i = 0; i < rows.length(); i++) if (number.equals(rows.getJSONObject(i).getString("phone_num"))) return true;
        return false;
    }

    private static boolean stored(CallBusyMessageListActivity busy, String text) {
        for (CallBusyMessageInfo info : DBManager.getInstance(busy).getAllCallBusyMessageList()) if (text.equals(info.message)) return true;
        return false;
    }

    private static int find(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) if (text.equals(((CallBusyMessageInfo) adapter.getItem(i)).message)) return i;
        return -1;
    }

    private static int findBlocked(ListAdapter adapter, String number) {
        for (int i = 0; i < adapter.getCount(); i++) if (number.equals(((BlockListInfo) adapter.getItem(i)).phone_num)) return i;
        return -1;
    }

    private static void click(ListView list, int position) {
        // Builds the row's view and passes the position as both position and id, so the list's
        // item click listener runs as for a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void positive(Dialog dialog) {
        // Busy and block dialogs may be either the androidx or the platform AlertDialog, so both
        // are handled.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the click, such as dismissals and list refreshes, before the
        // caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

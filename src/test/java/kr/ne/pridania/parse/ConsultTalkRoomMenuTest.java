/*
 * Covers the long-press menu of the consult room list, using the main activity's regular and
 * pinned room lists. The test seeds two consult rooms, pins both and checks their order after a
 * refresh, unpins one, blocks and unblocks the other while checking the server's block list and a
 * refused reply, backs up a room to Downloads, and copies an MO room's number into a new contact
 * form. The helper menu performs every menu action; keys reads room keys from an adapter, shows
 * tests the latest dialog's message, and blocked asks the server for its block list.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

/** Jobs: the consult room list's long-press menu: pin and unpin, block and unblock, backup, and an MO room's number copy and add contact. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTalkRoomMenuTest {

    /**
     * PIN and UNPIN are the exact menu titles compared for pinning and unpinning; other entries
     * are looked up through string resources.
     */
    private static final String USER = "ctagent", PASSWORD = "ctagent1234", PIN = "상단고정", UNPIN = "고정해제";

    @Test
    public void roomMenuPinsBlocksBacksUpAndCopiesNumber() throws Exception {
        // Two nanoTime calls give two distinct customer keys, and each key is also its own first
        // message.
        String a = "cust" + System.nanoTime(), b = "cust" + System.nanoTime();
        for (String c : new String[]{a, b}) ConsultTalkJobTest.api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + c + "&msg=" + c);
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        // Pinned rooms live in a separate list, so pinning moves a row from rooms to pinned.
        RecyclerView rooms = main.findViewById(R.id.consultRoomRecyclerView), pinned = main.findViewById(R.id.topFixedConsultRoomRecyclerView);

        // pin a, then b: the newest pin leads, and the list read again from the server keeps both pinned in that order
        assertTrue("a's room is listed", ParseJobs.waitFor(() -> menu(rooms, a, PIN, true), 15000));
        assertTrue(menu(rooms, b, PIN, true));
        // The refresh reloads the list from the server; the hidden progress bar marks the end of
        // that reload before the order is checked.
        main.findViewById(R.id.search_refresh_btn).performClick();
        assertTrue(ParseJobs.waitFor(() -> main.findViewById(R.id.syncProgressbar).getVisibility() == View.GONE, 15000));
        // Room keys are "CT_ch_local_" plus the customer key, and the newest pin comes first: b,
        // then a.
        assertEquals(Arrays.asList("CT_ch_local_" + b, "CT_ch_local_" + a), keys(pinned));
        assertFalse("pinned rooms leave the main list", keys(rooms).contains("CT_ch_local_" + a));
        assertTrue(menu(pinned, a, UNPIN, true));
        assertEquals(Arrays.asList("CT_ch_local_" + b), keys(pinned));

        // block b from the pinned list: the server lists b, the menu then offers unblock, and a reply to b is refused
        assertTrue(menu(pinned, b, main.getString(R.string.set_block_on), true));
        assertTrue("b is on the server's block list", ParseJobs.waitFor(() -> blocked(b), 10000));
        // With pick false the menu is only inspected and dismissed, so this waits until the block
        // entry has turned into unblock.
        assertTrue("the menu then offers the other", ParseJobs.waitFor(() -> menu(pinned, b, main.getString(R.string.set_block_off), false), 5000));
        assertTrue(ConsultTalkJobTest.clickRow(pinned, b));
        // Clicking b's row starts the conversation, which is then built from that intent.
        ConsultTalkActivity talk = Robolectric.buildActivity(ConsultTalkActivity.class,
                JobSupport.waitForStarted(main, ConsultTalkActivity.class, 3000)).setup().get();
        String reply = "reply " + System.nanoTime();
        ((EditText) talk.findViewById(R.id.editChatInput)).setText(reply);
        talk.findViewById(R.id.chat_msg_send_btn).performClick();
        // The reply counts as refused once the latest shown dialog carries the common error
        // message.
        assertTrue("the send is refused", ParseJobs.waitFor(() -> shows(ShadowDialog.getLatestDialog(), talk.getString(R.string.common_error_happend)), 10000));
        assertNull("and not stored", ConsultTalkJobTest.storedKey("CT_ch_local_" + b, reply));
        assertTrue(menu(pinned, b, main.getString(R.string.set_block_off), true));
        assertTrue("unblocked at the server", ParseJobs.waitFor(() -> !blocked(b), 10000));
        assertTrue("the menu then offers the other", ParseJobs.waitFor(() -> menu(pinned, b, main.getString(R.string.set_block_on), false), 5000));

        // backup of a's room (back in the main list): the server's text of the room is saved in Downloads
        // (the host has no media provider: the entry the app inserts next is given a stream here)
        ShadowContentResolver storage = shadowOf(main.getApplicationContext().getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // With no media provider, the id the next Downloads insert receives is predicted as one
        // past the count of inserts no provider took: two such earlier inserts give id 3.
        storage.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                storage.getInsertStatements().stream().filter(st -> st.getContentProvider() == null).count() + 1), saved);
        assertTrue(ParseJobs.waitFor(() -> menu(rooms, a, main.getString(R.string.common_message_backup), true), 5000));
        // The backup is done once the stream ends with "key: message"; the room's only message is
        // its own key, hence a + ": " + a.
        assertTrue("the backup is saved", ParseJobs.waitFor(() -> saved.toString().endsWith(a + ": " + a), 15000));
        // The last insert's display name shows the backup file is named after the room key.
        assertEquals("CT_ch_local_" + a + ".txt", storage.getInsertStatements().get(storage.getInsertStatements().size() - 1)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));

        // an MO customer's SMS arrives while the list is open: its number is copied and offered to a new contact
        String number = "010" + (10000000 + System.nanoTime() % 90000000), row = CommUtil.changePhoneNumberFormat(number);
        ConsultTalkJobTest.api("/internal/inbound", "kind=mo&from=" + number + "&msg=hello");
        assertTrue("the MO room is listed", ParseJobs.waitFor(() -> menu(rooms, row, main.getString(R.string.mo_copy_number), true), 15000));
        // The clipboard holds the plain number, without the formatting the row displays.
        assertEquals(number, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(menu(rooms, row, main.getString(R.string.contact_add_new), true));
        Intent add = JobSupport.waitForStarted(main, ContactInputManualActivity.class, 3000);
        assertNotNull("the contact form opens", add);
        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, add).setup().get();
        ViewGroup numbers = form.findViewById(R.id.addNumberLayout);
        // The contact form's first number field is filled with the copied number.
        assertEquals(number, ((EditText) numbers.getChildAt(0).findViewById(R.id.inputNumber)).getText().toString());
    }

    /** Long-presses the row showing this text, as the user does, and picks (or only finds) the menu entry with this title. */
    private static boolean menu(RecyclerView list, String row, String title, boolean pick) {
        // Laying out the list first lets rows added since the last poll be found among its
        // children.
        ConsultTalkJobTest.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the first row showing the text is tried; if its menu lacks the title the method
            // returns false without trying later rows.
            if (!ParseJobs.viewShows(list.getChildAt(i), row)) continue;
            list.getChildAt(i).performLongClick();
            // Idling the main looper lets the long-press dialog appear before it is read as the
            // latest dialog.
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView items = ((AlertDialog) dialog).getListView();
            for (int j = 0; j < items.getAdapter().getCount(); j++) {
                // Items are matched by MenuItem title, since the dialog's list adapter holds menu
                // items.
                if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(j)).getTitle()))) {
                    if (pick) items.performItemClick(null, j, j);
                    else dialog.dismiss();
                    // Idling again lets the picked action or the dismissal run before the caller
                    // checks its result.
                    ShadowLooper.idleMainLooper();
                    return true;
                }
            }
            // The dialog is closed when no entry matches, so it cannot hide the next long-press.
            dialog.dismiss();
            return false;
        }
        return false;
    }

    private static List<String> keys(RecyclerView list) {
        ConsultTalkRoomListAdapter rows = (ConsultTalkRoomListAdapter) list.getAdapter();
        List<String> keys = new ArrayList<>();
        // Keys come from the adapter's items, so rows not yet laid out are included and the order
        // is the adapter's.
        for (int i = 0; i < rows.getItemCount(); i++) keys.add(rows.getItem(i).room_key);
        return keys;
    }

    private static boolean shows(Dialog dialog, String text) {
        // A missing or hidden dialog counts as not showing the text, so polling carries on.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message != null && text.equals(message.getText().toString());
    }

    /** Whether the server's block list of the company holds this customer key. */
    private static boolean blocked(String customer) {
        try {
            // The customer key is matched with its quotes, so "cust1" does not match "cust12".
            return ConsultTalkJobTest.api("/consult_talk/getBlockUserList", "user_id=" + USER + "&company=LOCALCO").toString().contains("\"" + customer + "\"");
        } catch (Exception e) {
            // Any failure of the request counts as not blocked, so a waitFor around it keeps
            // polling instead of failing.
            return false;
        }
    }
}

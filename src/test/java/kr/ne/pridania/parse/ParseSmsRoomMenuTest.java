package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

/**
 * Jobs: the long-press menu of a room on the SMS and MO SMS pages: pin to / unpin from the top,
 * copy the number, add it as a contact, back the room up to the Downloads folder, and leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsRoomMenuTest {

    /** A user of the seed company whose own settings leave ESP off, so the menus offer backup. */
    static final String USER = "backuptester", PASSWORD = "backup1234";

    @Test
    public void smsRoomMenuPinsCopiesAddsContactBacksUpAndLeaves() throws Exception {
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        // The nanoTime in the text ties the backup check to this room's message alone.
        String from = "0104" + String.valueOf(System.nanoTime()).substring(0, 7), text = "menu " + System.nanoTime();
        // The text holds a space, so it is URL-encoded; the number is digits only and goes in as
        // is.
        String room = ConsultTalkJobTest.api("/internal/inbound", "kind=sms&from=" + from + "&msg=" + URLEncoder.encode(text, "UTF-8")).getString("room_id");
        // The fixed list holds pinned rooms, shown above the normal list.
        ListView rooms = main.findViewById(R.id.chactting_room_list), fixed = main.findViewById(R.id.fixed_room_list);
        assertTrue("the room shows on the SMS page", ParseJobs.waitFor(() -> row(rooms, from) >= 0, 20000));

        // pick returns false if the row is missing or the menu has no such entry, so each menu
        // step is asserted.
        assertTrue(pick(rooms, from, R.string.chat_set_top_fixed));
        // A pinned room must leave the normal list as well as appear in the fixed list.
        assertTrue("pinned: the room moves to the top list", ParseJobs.waitFor(() -> row(fixed, from) >= 0 && row(rooms, from) < 0, 3000));
        assertTrue(pick(fixed, from, R.string.chat_unset_top_fixed));
        // Unpinning the only pinned room hides the fixed list; row() already counts a hidden list
        // as empty.
        assertTrue("unpinned: the room is back in the list", ParseJobs.waitFor(() -> row(rooms, from) >= 0 && fixed.getVisibility() != View.VISIBLE, 3000));

        copyAddContactAndBackUp(main, rooms, from, room, text);
        // sms_time_list is the user's Parse column for SMS rooms; the MO job checks mo_room_list.
        leave(rooms, from, room, "sms_time_list");
    }

    @Test
    public void moRoomMenuCopiesAddsContactBacksUpAndLeaves() throws Exception {
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_mo_sms);
        String from = "0109" + String.valueOf(System.nanoTime()).substring(0, 7), text = "mo menu " + System.nanoTime();
        String room = ConsultTalkJobTest.api("/internal/inbound", "kind=mo&from=" + from + "&msg=" + URLEncoder.encode(text, "UTF-8")).getString("room_id");
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        assertTrue("the room shows on the MO SMS page", ParseJobs.waitFor(() -> row(rooms, from) >= 0, 20000));

        copyAddContactAndBackUp(main, rooms, from, room, text);
        leave(rooms, from, room, "mo_room_list");
    }

    /** Copy number, add contact and backup from the room's menu: the clipboard, the prefilled contact form, the file in Downloads. */
    static void copyAddContactAndBackUp(MainActivity main, ListView rooms, String number, String room, String text) {
        assertTrue(pick(rooms, number, R.string.mo_copy_number));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the plain number, not the dashed form shown in the row.
        assertEquals("the number is copied", number, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(pick(rooms, number, R.string.contact_add_new));
        Intent add = JobSupport.waitForStarted(main, ContactInputManualActivity.class, 3000);
        assertNotNull("add contact opens the contact form", add);
        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, add).setup().get();
        // The form's number field is nested inside addNumberLayout; it must already hold the
        // room's number.
        assertEquals("the form holds the number", number, ((EditText) form.findViewById(R.id.addNumberLayout).findViewById(R.id.inputNumber)).getText().toString());
        // Closed so the next long-press works on the SMS page again.
        form.finish();
        assertTrue(pick(rooms, number, R.string.common_message_backup));
        // The backup is named after the room key; download() returns "" until the file exists, so
        // polling covers a late write.
        assertTrue("the backup file in Downloads holds the room's message", ParseJobs.waitFor(() -> download(room + ".txt").contains(text), 15000));
    }

    /** Leave from the menu, confirmed: the room drops from the page and from the user's room list (this column) in Parse. */
    static void leave(ListView rooms, String number, String room, String column) throws Exception {
        ParseUser me = ParseUser.getCurrentUser();
        // fetch reloads the user from the server, so a stale cached column cannot pass or fail the
        // check.
        assertTrue("the room is in the user's list in Parse", me.fetch().getJSONObject(column).toString().contains(room));
        // The delete entry asks for confirmation; that dialog is the androidx AlertDialog, unlike
        // the context menu.
        assertTrue(pick(rooms, number, R.string.common_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the room leaves the page", ParseJobs.waitFor(() -> row(rooms, number) < 0, 15000));
        // Fetched again after the delete, for the same reason as above.
        assertFalse("the room leaves the user's list in Parse", me.fetch().getJSONObject(column).toString().contains(room));
    }

    /**
     * Long-presses the row showing this number as the user does (the list builds the menu info and
     * the window shows the fragment's context menu) and picks the entry with this title.
     */
    static boolean pick(ListView list, String number, int title) {
        int at = row(list, number);
        if (at < 0) return false;
        // Scrolls the row into the window so a child view exists for it.
        list.setSelection(at);
        // Without a measure and layout the ListView has no children and getChildAt returns null;
        // 480x800 gives it room to lay out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row: row 12 with row 10 first visible is
        // child 2.
        list.getChildAt(at - list.getFirstVisiblePosition()).performLongClick();
        // Runs the posted work that builds and shows the context menu dialog.
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The context menu shows as an android.app AlertDialog whose list items are the MenuItems.
        ListView items = ((AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matched by the title resource's text, so the check follows the app's string for the
            // entry.
            if (list.getContext().getString(title).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        // Dismissed so a later pick does not find this stale menu as the latest dialog.
        menu.dismiss();
        return false;
    }

    /** The text of the file of this name in the shared Downloads folder, or "". */
    static String download(String name) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Looks up the file by display name; only the first match is read.
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{name}, null);
             InputStream in = c.moveToFirst() ? cr.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))) : null) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including no file yet, reads as "" so callers simply poll again.
            return "";
        }
    }

    /** The position of the room row that shows this number, or -1. */
    static int row(ListView list, String number) {
        // A hidden list counts as having no rows, so a collapsed fixed list reads as empty.
        if (list.getAdapter() == null || list.getVisibility() != View.VISIBLE) return -1;
        String shown = number.substring(0, 3) + "-" + number.substring(3, 7) + "-" + number.substring(7);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (ParseJobs.viewShows(v, number) || ParseJobs.viewShows(v, shown)) return i;
        }
        return -1;
    }
}

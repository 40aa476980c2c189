/*
 * Robolectric tests that each sign in through ContactJobsTest, drive the contact screens by
 * clicking views and menu items, and check the server's state by waiting for lists to reload.
 * Every screen the app starts is found by waiting for its intent and is built by hand from that
 * intent. When the screen finishes, its result is handed back to the calling activity with
 * receiveResult. groupRow, openGroup and saveGroup are shared group helpers, and groupRow is also
 * used by ContactGroupReorderJobsTest. DropPath makes chosen requests fail by replacing the JVM's
 * default ProxySelector, and PhoneBook answers contacts-provider queries for the import test.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.chat.FirebaseChatJobsTest;
import kr.ne.pridania.MainMenuUI.Contact.ContactDeleteAndAddBlocklistActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupAddAndEditActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupData;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupDeleteActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupListViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupMultiActionActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputSelectListActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** Contacts: search with its side index, the detail screen, and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class ContactManageJobsTest {

    /**
     * A contact added by hand is found by the search field (the other contacts are filtered out),
     * the side index moves with a touch, the row opens the detail with the contact's name, and
     * the detail's delete removes it from the list.
     */
    @Test
    public void searchOpensDetailWhichDeletes() throws Exception {
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        // addContact returns the new contact's name, and the later steps find the contact by that
        // name.
        String name = ContactJobsTest.addContact(main, contacts);
        View page = contacts.getView();

        EditText search = page.findViewById(R.id.searchInputInclude).findViewById(R.id.searchEditInput);
        // Searches with the name minus its first five characters, so the hit comes from a partial
        // match rather than the whole name.
        search.setText(name.substring(5));
        ListView found = page.findViewById(R.id.searchListView);
        // Waits until the search list is visible and holds the name, since filtering may finish
        // after setText returns.
        assertTrue("search shows the contact", JobSupport.waitFor(() -> found.isShown() && ContactJobsTest.rowOf(found, name) >= 0, 5000));
        // Exactly one row proves the other contacts were filtered out, not just that the new one
        // is present.
        assertEquals("only the contact matches", 1, found.getAdapter().getCount());

        View side = page.findViewById(R.id.side_selector);
        assertEquals(View.VISIBLE, side.getVisibility());
        // Gives the index a 20 by 600 frame, so the touch below at x 10, y 1 falls inside it at
        // its very top.
        side.layout(0, 0, 20, 600);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN, with equal down and event times and no meta state, is all the
        // index gets before its letter is checked.
        side.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1, 0));
        assertEquals("index letter shows", View.VISIBLE, page.findViewById(R.id.centerLetterLayout).getVisibility());
        // Checks only that some letter is shown, not which one.
        assertTrue(((TextView) page.findViewById(R.id.thumbLetter)).getText().length() > 0);

        // Row 0 is the only row left after filtering, which is the contact found above.
        ContactJobsTest.tapRow(found, 0);
        Intent detailIntent = JobSupport.waitForStarted(main, ContactDetailViewActivity.class, 3000);
        assertNotNull("detail opens", detailIntent);
        ContactDetailViewActivity detail = Robolectric.buildActivity(ContactDetailViewActivity.class, detailIntent).setup().get();
        assertEquals(name, ((TextView) detail.findViewById(R.id.inputName)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted on the server", JobSupport.waitFor(detail::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the detail's own result intent back to the main screen, after which the search
        // list is expected to close.
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue("search closed", JobSupport.waitFor(() -> !found.isShown(), 3000));
        // Reads the contact page's list again and waits for a reload that no longer has the name.
        assertTrue("contact gone", JobSupport.waitFor(() -> !ContactJobsTest.listed(ContactJobsTest.privacyList(contacts), name), 10000));
    }

    /**
     * Returns the position of the first row whose text equals text, or -1 when the adapter is
     * missing or nothing matches. Group rows compare by group_name and any other item by
     * String.valueOf. For example, rows "Team 1" and "Team 2" with text "Team 2" give 1.
     */
    static int groupRow(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String shown = item instanceof ContactGroupData ? ((ContactGroupData) item).group_name : String.valueOf(item);
            if (text.equals(shown)) return i;
        }
        return -1;
    }

    /**
     * Taps the named group's row and returns the intent of the add/edit screen it starts; the test
     * fails when the wait returns null.
     */
    static Intent openGroup(ContactGroupListViewActivity groups, String name) {
        ListView list = groups.findViewById(R.id.groupListView);
        ContactJobsTest.tapRow(list, groupRow(list, name));
        Intent edit = JobSupport.waitForStarted(groups, ContactGroupAddAndEditActivity.class, 3000);
        assertNotNull("group opens for editing", edit);
        return edit;
    }

    /** Saves the open add/edit form; the group list reloads with the result. */
    static void saveGroup(ContactGroupListViewActivity groups, Intent formIntent, ContactGroupAddAndEditActivity form) {
        shadowOf(form).clickMenuItem(R.id.menu_save);
        // A finishing form is taken as the server's acceptance; on failure the form stays open, as
        // groupRenameFailureKeepsGroup checks.
        assertTrue("group saved on the server", JobSupport.waitFor(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Delivering RESULT_OK to the list screen is what the callers then wait on for the
        // reloaded list.
        shadowOf(groups).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    /**
     * Groups from the contact page's group button: a new group with a member picked on the
     * member screen, renamed from its row (the member stays), then deleted on the delete screen.
     */
    @Test
    public void groupAddWithMemberRenameDelete() throws Exception {
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        String member = ContactJobsTest.addContact(main, contacts);

        // Opens the group list from the contact page; the list activity is then built from the
        // started intent, like every screen here.
        contacts.getView().findViewById(R.id.groupBtn).performClick();
        Intent listIntent = JobSupport.waitForStarted(main, ContactGroupListViewActivity.class, 3000);
        assertNotNull("group list opens", listIntent);
        ContactGroupListViewActivity groups = Robolectric.buildActivity(ContactGroupListViewActivity.class, listIntent).setup().get();
        ListView groupList = groups.findViewById(R.id.groupListView);

        shadowOf(groups).clickMenuItem(R.id.menu_add);
        Intent addIntent = JobSupport.waitForStarted(groups, ContactGroupAddAndEditActivity.class, 3000);
        ContactGroupAddAndEditActivity add = Robolectric.buildActivity(ContactGroupAddAndEditActivity.class, addIntent).setup().get();
        // nanoTime keeps the name unique across runs against the same server account.
        String name = "Team " + System.nanoTime();
        ((EditText) add.findViewById(R.id.inputGroupName)).setText(name);

        // The member picker is another activity; its choice reaches the form only through the
        // receiveResult call below.
        add.findViewById(R.id.addMemberBtn).performClick();
        Intent pickIntent = JobSupport.waitForStarted(add, ContactGroupMultiActionActivity.class, 3000);
        ContactGroupMultiActionActivity pick = Robolectric.buildActivity(ContactGroupMultiActionActivity.class, pickIntent).setup().get();
        ListView members = pick.findViewById(R.id.groupMemberList);
        assertTrue("contacts offered", JobSupport.waitFor(() -> ContactJobsTest.rowOf(members, member) >= 0, 10000));
        ContactJobsTest.tapRow(members, ContactJobsTest.rowOf(members, member));
        pick.getSupportActionBar().getCustomView().findViewById(R.id.add_button).performClick();
        assertTrue(JobSupport.waitFor(pick::isFinishing, 5000));
        shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        TextView count = add.findViewById(R.id.addMemberCnt);
        // The form shows the member count in parentheses, so "(1)" means exactly the picked
        // contact.
        assertTrue("one member picked", JobSupport.waitFor(() -> "(1)".contentEquals(count.getText()), 3000));
        saveGroup(groups, addIntent, add);
        assertTrue("group listed", JobSupport.waitFor(() -> groupRow(groupList, name) >= 0, 10000));

        // Reopening the saved group from its row checks that the name and the member came back
        // from the server.
        Intent editIntent = openGroup(groups, name);
        ContactGroupAddAndEditActivity edit = Robolectric.buildActivity(ContactGroupAddAndEditActivity.class, editIntent).setup().get();
        EditText groupName = edit.findViewById(R.id.inputGroupName);
        assertEquals(name, groupName.getText().toString());
        assertTrue("the member was saved", JobSupport.waitFor(() -> "(1)".contentEquals(((TextView) edit.findViewById(R.id.addMemberCnt)).getText()), 10000));
        String renamed = name + " B";
        groupName.setText(renamed);
        saveGroup(groups, editIntent, edit);
        assertTrue("renamed group listed", JobSupport.waitFor(() -> groupRow(groupList, renamed) >= 0, 10000));
        // The old name being gone shows a rename, not a second group.
        assertTrue(groupRow(groupList, name) < 0);
        // A third load of the group, made after the rename, checks that the member survived it.
        ContactGroupAddAndEditActivity again = Robolectric.buildActivity(ContactGroupAddAndEditActivity.class, openGroup(groups, renamed)).setup().get();
        assertTrue("renamed group keeps its member", JobSupport.waitFor(() -> "(1)".contentEquals(((TextView) again.findViewById(R.id.addMemberCnt)).getText()), 10000));

        shadowOf(groups).clickMenuItem(R.id.menu_delete);
        Intent delIntent = JobSupport.waitForStarted(groups, ContactGroupDeleteActivity.class, 3000);
        ContactGroupDeleteActivity del = Robolectric.buildActivity(ContactGroupDeleteActivity.class, delIntent).setup().get();
        ListView delList = del.findViewById(R.id.groupListView);
        // The delete screen has its own list; the group is ticked there by name and deleted with
        // the action bar's button.
        ContactJobsTest.tapRow(delList, groupRow(delList, renamed));
        del.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        assertTrue("group deleted on the server", JobSupport.waitFor(del::isFinishing, 10000));
        // No result intent is passed; RESULT_OK alone is expected to make the group list reload.
        shadowOf(groups).receiveResult(delIntent, Activity.RESULT_OK, null);
        // groupRow returns -1 for a missing adapter, so without the null check the wait could pass
        // before the list had loaded.
        assertTrue("group gone", JobSupport.waitFor(() -> groupList.getAdapter() != null && groupRow(groupList, renamed) < 0, 10000));
    }

    /** The host's network, but for requests to the path set here, which the connection drops. */
    static class DropPath extends ProxySelector {
        /**
         * Captured when the class loads, before setDefault swaps in a DropPath, so select can fall
         * back to it and the test can restore it.
         */
        static final ProxySelector HOST = ProxySelector.getDefault();
        /**
         * Volatile because the app's requests may read it on other threads while the test changes
         * it between saves.
         */
        static volatile String path;

        @Override
        public List<Proxy> select(URI uri) {
            // Matches by path suffix. With path "/add_contact_group.json", a request to
            // /post/add_contact_group.json is sent to an HTTP proxy on loopback port 1. A request
            // to /post/add_contact_group2.json does not end with that suffix and keeps the host's
            // route. A null path changes no request.
            return path != null && uri.getPath().endsWith(path)
                    ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : HOST.select(uri);
        }

        /**
         * Connection failures are not passed on to the host's selector.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /**
     * A group with a member (made on the user's other phone) is renamed while the connection drops
     * the new group's request, then its members' request: each time the form says so and stays
     * open, and the group is still listed; the next save renames it.
     */
    @Test
    public void groupRenameFailureKeepsGroup() throws Exception {
        String name = "Kept " + System.nanoTime();
        // Created directly on the server with the reorder test's helper; the contacts JSON holds
        // one member, which is the "(1)" the form shows below.
        ContactGroupReorderJobsTest.post("/post/add_contact_group2.json", "user_id=" + JobSupport.USER + "&group_name=" + FirebaseChatJobsTest.enc(name)
                + "&contacts=" + FirebaseChatJobsTest.enc("[{\"username\":\"Member " + System.nanoTime() + "\",\"main_num\":\"01012345678\"}]"));
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        contacts.getView().findViewById(R.id.groupBtn).performClick();
        Intent listIntent = JobSupport.waitForStarted(main, ContactGroupListViewActivity.class, 3000);
        ContactGroupListViewActivity groups = Robolectric.buildActivity(ContactGroupListViewActivity.class, listIntent).setup().get();
        ListView groupList = groups.findViewById(R.id.groupListView);
        assertTrue("group listed", JobSupport.waitFor(() -> groupRow(groupList, name) >= 0, 10000));
        Intent editIntent = openGroup(groups, name);
        ContactGroupAddAndEditActivity edit = Robolectric.buildActivity(ContactGroupAddAndEditActivity.class, editIntent).setup().get();
        assertTrue("its member shown", JobSupport.waitFor(() -> "(1)".contentEquals(((TextView) edit.findViewById(R.id.addMemberCnt)).getText()), 10000));
        ((EditText) edit.findViewById(R.id.inputGroupName)).setText(name + " B");
        // The failure toast's text is read from resources, so the check uses the app's own
        // wording.
        String failed = edit.getString(R.string.contact_toast_add_group_fail);
        // From here, connections that use the default ProxySelector ask DropPath for their route.
        ProxySelector.setDefault(new DropPath());
        try {
            // The first pass drops the group request; the second pass lets that request through
            // and drops only the members request, so each part of the save fails on its own.
            for (String dropped : new String[]{"/add_contact_group.json", "/add_contact_in_group.json"}) {
                DropPath.path = dropped;
                // Clears earlier toasts so the wait cannot match the previous pass's message.
                ShadowToast.reset();
                shadowOf(edit).clickMenuItem(R.id.menu_save);
                assertTrue("failure shown", JobSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
                assertFalse("form stays open", edit.isFinishing());
                // A fresh list activity built from the same intent loads the groups again, so the
                // check reflects the server rather than the open list's old rows.
                ListView kept = Robolectric.buildActivity(ContactGroupListViewActivity.class, listIntent).setup().get().findViewById(R.id.groupListView);
                assertTrue("group kept", JobSupport.waitFor(() -> groupRow(kept, name) >= 0, 10000));
            }
        } finally {
            // Restores the host's selector even when an assertion fails, so later tests reach the
            // server normally.
            ProxySelector.setDefault(DropPath.HOST);
        }
        // With the normal route back, the same open form saves and finishes.
        saveGroup(groups, editIntent, edit);
        assertTrue("renamed", JobSupport.waitFor(() -> groupRow(groupList, name + " B") >= 0 && groupRow(groupList, name) < 0, 10000));
    }

    /** Two contacts ticked on the delete screen of the contact page's menu are deleted together. */
    @Test
    public void deleteScreenDeletesTickedContacts() throws Exception {
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        String first = ContactJobsTest.addContact(main, contacts), second = ContactJobsTest.addContact(main, contacts);

        // The delete screen is started from the main screen's menu while the contact page is
        // shown.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delIntent = JobSupport.waitForStarted(main, ContactDeleteAndAddBlocklistActivity.class, 3000);
        assertNotNull("delete screen opens", delIntent);
        ContactDeleteAndAddBlocklistActivity del = Robolectric.buildActivity(ContactDeleteAndAddBlocklistActivity.class, delIntent).setup().get();
        PrivacyContactListFragment list = (PrivacyContactListFragment) del.getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        ListView rows = list.getView().findViewById(R.id.contactsListView);
        assertTrue(JobSupport.waitFor(() -> ContactJobsTest.rowOf(rows, first) >= 0 && ContactJobsTest.rowOf(rows, second) >= 0, 10000));
        ContactJobsTest.tapRow(rows, ContactJobsTest.rowOf(rows, first));
        ContactJobsTest.tapRow(rows, ContactJobsTest.rowOf(rows, second));
        // The two taps must give a selection of exactly two before deleting.
        assertEquals(2, list.getSelectedList().size());
        del.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted on the server", JobSupport.waitFor(del::isFinishing, 10000));
        // No result intent is passed; RESULT_OK is expected to make the contact page reload.
        shadowOf(main).receiveResult(delIntent, Activity.RESULT_OK, null);
        PrivacyContactListFragment shown = ContactJobsTest.privacyList(contacts);
        // getContactData is null until the list loads, so listed is only checked after that.
        assertTrue("both gone", JobSupport.waitFor(() -> shown.getContactData() != null
                && !ContactJobsTest.listed(shown, first) && !ContactJobsTest.listed(shown, second), 10000));
    }

    /** The phone's address book as the host serves it: one contact with a mobile number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees the values the test sets before
         * registering it.
         */
        public static String name, number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The "/data/phones" prefix is checked before "/data", since it also starts with
            // "/data". The phones query gets one row: a mobile number marked super-primary, with
            // the test's name and number.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA2,
                        ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY});
                c.addRow(new Object[]{41, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, name, number, 1});
                return c;
            }
            if (uri.getPath().startsWith("/data")) {
                // Other data queries get the column names but no rows.
                return new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA2, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5});
            }
            // Any other path gets an empty cursor with the group id and title columns.
            return new MatrixCursor(new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes do nothing; the test only reads from this address book.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Import from the phone: the add menu's second choice asks for the contacts permission, lists
     * the phone's contacts, and the ticked one is stored on the server and shows in the list.
     */
    @Test
    public void importFromPhoneContacts() throws Exception {
        // nanoTime keeps the imported name unique on the server.
        PhoneBook.name = "Phone " + System.nanoTime();
        // For a non-negative nanoTime the suffix is 1000 to 9999. For example, nanoTime 123456
        // gives 123456 % 9000 = 6456, plus 1000 = 7456, so the number is 010-5555-7456.
        PhoneBook.number = "010-5555-" + (1000 + System.nanoTime() % 9000);
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.choiceContact).performClick();
        // Read from the application's queue of started activities rather than from main's.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("contacts permission asked", TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // After the permission screen runs through setup, the phone contact list is expected to
        // start from main.
        Robolectric.buildActivity(TedPermissionActivity.class, ask).setup();
        Intent pickIntent = JobSupport.waitForStarted(main, ContactInputSelectListActivity.class, 3000);
        assertNotNull("phone contacts open", pickIntent);
        ContactInputSelectListActivity pick = Robolectric.buildActivity(ContactInputSelectListActivity.class, pickIntent).setup().get();
        ListView phone = pick.findViewById(R.id.contactList);
        assertTrue("phone contact listed", JobSupport.waitFor(() -> ContactJobsTest.rowOf(phone, PhoneBook.name) >= 0, 5000));
        ContactJobsTest.tapRow(phone, ContactJobsTest.rowOf(phone, PhoneBook.name));
        pick.getSupportActionBar().getCustomView().findViewById(R.id.add_button).performClick();
        // The picker is expected to finish only after the server has stored the contact.
        assertTrue("stored on the server", JobSupport.waitFor(pick::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, null);
        PrivacyContactListFragment list = ContactJobsTest.privacyList(contacts);
        assertTrue("imported contact listed", JobSupport.waitFor(() -> ContactJobsTest.listed(list, PhoneBook.name), 10000));
        for (ContactsInfo c : list.getContactData())
            if (PhoneBook.name.equals(c.username)) assertEquals("number stored without dashes", PhoneBook.number.replace("-", ""), c.primary_number);
    }
}

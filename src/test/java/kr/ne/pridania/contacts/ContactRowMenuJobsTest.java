/*
 * Checks the long-press menu of a row on the contact page's private tab: favorite add and remove,
 * opening the SMS, consult talk and MO SMS screens with the number, copying the number, and
 * delete. longPress builds the row's context menu as Android does, records its titles and picks
 * one entry; the test then checks the effect on the row's data, on the favorites page or on the
 * screen started. The private tab is fetched again after page switches, and that later fragment is
 * checked.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.parse.ParseJobs;
import kr.ne.pridania.Util.CommUtil;

/** Contacts: the long-press menu of a row on the contact page's private tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactRowMenuJobsTest {

    /**
     * Long-presses the contact's row as Android does (the list builds the row's menu info) and
     * picks the entry titled {@code pick}; returns the titles the menu offered.
     */
    static List<String> longPress(MainActivity main, PrivacyContactListFragment tab, String name, int pick) {
        // The row is laid out like tapRow does, since the context menu needs the row's child view.
        ListView list = tab.getView().findViewById(R.id.contactsListView);
        int pos = ContactJobsTest.rowOf(list, name);
        assertTrue("row listed", pos >= 0);
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // showContextMenuForChild lets the list build the row's menu info; the menu then comes up
        // as a dialog whose list items are MenuItems.
        assertTrue("menu shown", list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition())));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        // The pick is matched by its shown title, so a missing entry fails the test with the title
        // in the message.
        int at = titles.indexOf(main.getString(pick));
        assertTrue("menu offers " + main.getString(pick), at >= 0);
        items.performItemClick(null, at, at);
        // The condition never holds, so this is a fixed wait of 100 ms after the pick, before the
        // caller checks its effect.
        JobSupport.waitFor(() -> false, 100);
        return titles;
    }

    /** Opens the screen the app started, as Android does; true once it shows this text. */
    static boolean opensShowing(Class<? extends Activity> type, Intent started, String text) {
        assertNotNull(type.getSimpleName() + " started", started);
        // The started intent is built into its screen. True once the screen has not finished and
        // its view tree shows text within 5 s.
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        return JobSupport.waitFor(() -> !screen.isFinishing() && ParseJobs.viewShows(screen.getWindow().getDecorView(), text), 5000);
    }

    /**
     * Returns the loaded contact whose username equals name, or null when the data is not loaded
     * yet or has no such contact.
     */
    static ContactsInfo contact(PrivacyContactListFragment list, String name) {
        ArrayList<ContactsInfo> data = list.getContactData();
        if (data != null) for (ContactsInfo c : data) if (name.equals(c.username)) return c;
        return null;
    }

    /** Opens the contact page from the menu; its private tab once the contact is listed. */
    static PrivacyContactListFragment privateTab(MainActivity main, String name) {
        // Switching to the contact page and back fetches a fresh private tab, so favorite flags
        // are read from that fragment.
        PrivacyContactListFragment tab = ContactJobsTest.privacyList(ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class));
        assertTrue("contact listed", JobSupport.waitFor(() -> contact(tab, name) != null, 10000));
        return tab;
    }

    static boolean favorite(MainActivity main, String name) {
        FavoriteFragment favorites = ContactJobsTest.page(main, R.string.action_mainmenu_favorite, FavoriteFragment.class);
        ListView favList = favorites.getView().findViewById(R.id.favoriteListView);
        // The first wait, whose result is ignored, lets the list load. Only then is the row
        // awaited for 3 s, so absence is judged on the loaded list.
        JobSupport.waitFor(() -> favList.getAdapter() != null, 10000);
        return JobSupport.waitFor(() -> ContactJobsTest.rowOf(favList, name) >= 0, 3000);
    }

    /**
     * Favorite add and remove, the SMS and consult talk screens with the number, the number copied,
     * and delete: each from the row's long-press menu of the private tab.
     */
    @Test
    public void rowMenuActions() throws Exception {
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        String name = ContactJobsTest.addContact(main, ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class));
        PrivacyContactListFragment tab = privateTab(main, name);
        String number = contact(tab, name).primary_number;
        // addContact's numbers start with 0101234, showing this is the contact's own number.
        assertTrue(number, number.startsWith("0101234"));

        List<String> offered = longPress(main, tab, name, R.string.favorite_add_favorite);
        for (int title : new int[]{R.string.common_delete, R.string.action_mainmenu_sms, R.string.action_mainmenu_consult_talk, R.string.call_number_copy})
            assertTrue(main.getString(title), offered.contains(main.getString(title)));
        // This user has consult talk, so MO SMS must not be offered alongside it.
        assertFalse("consult talk takes MO SMS's place", offered.contains(main.getString(R.string.action_mainmenu_mo_sms)));
        assertTrue("marked favorite", JobSupport.waitFor(() -> contact(tab, name).isFavoriteContact(), 10000));
        assertTrue("on the favorites page", favorite(main, name));

        PrivacyContactListFragment again = privateTab(main, name);
        // Read from a fresh tab, the favorite mark is checked as loaded again, not as set in
        // memory.
        assertTrue("read back as favorite", contact(again, name).isFavoriteContact());
        offered = longPress(main, again, name, R.string.favorite_delete_favorite);
        // A favorite row offers remove instead of add.
        assertFalse(offered.contains(main.getString(R.string.favorite_add_favorite)));
        assertTrue("favorite removed", JobSupport.waitFor(() -> !contact(again, name).isFavoriteContact(), 10000));
        assertFalse("off the favorites page", favorite(main, name));

        PrivacyContactListFragment last = privateTab(main, name);
        longPress(main, last, name, R.string.action_mainmenu_sms);
        assertTrue("SMS form to the number", opensShowing(ParseSmsActivity.class, JobSupport.waitForStarted(main, ParseSmsActivity.class, 3000), number));
        longPress(main, last, name, R.string.action_mainmenu_consult_talk);
        assertTrue("new consult talk to the number", opensShowing(ConsultTalkActivity.class, JobSupport.waitForStarted(main, ConsultTalkActivity.class, 3000), number));
        // The copy entry puts the number on the clipboard, where CommUtil reads it back.
        longPress(main, last, name, R.string.call_number_copy);
        assertEquals("number on the clipboard", number, CommUtil.getTextFromClipboard(main));
        longPress(main, last, name, R.string.common_delete);
        // The wait needs loaded data, since contact returns null before loading too.
        assertTrue("contact deleted on the server and gone", JobSupport.waitFor(() -> last.getContactData() != null && contact(last, name) == null, 10000));
    }

    /** A user without consult talk (stubs/api/seed.json: motester) gets MO SMS in its place, which opens with the number. */
    @Test
    public void moSmsInPlaceOfConsultTalk() throws Exception {
        MainActivity main = ContactJobsTest.signIn("motester", "mo1234");
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        String name = ContactJobsTest.addContact(main, contacts);
        PrivacyContactListFragment tab = ContactJobsTest.privacyList(contacts);
        List<String> offered = longPress(main, tab, name, R.string.action_mainmenu_mo_sms);
        assertFalse(offered.contains(main.getString(R.string.action_mainmenu_consult_talk)));
        // The MO SMS screen must show the same number the contact holds.
        assertTrue("MO SMS form to the number", opensShowing(ParseMoSmsActivity.class, JobSupport.waitForStarted(main, ParseMoSmsActivity.class, 3000), contact(tab, name).primary_number));
    }
}

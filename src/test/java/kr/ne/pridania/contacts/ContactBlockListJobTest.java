/*
 * Checks that the contact page's add-to-block-list item depends on the NAME_CARD preference. It
 * also checks that ticking a contact on the screen this item opens puts the contact's number in
 * the local database's block list. The test adds a private contact, reads its primary number from
 * the private list and confirms the number is not yet blocked. It then opens the screen, ticks the
 * row and presses the action-bar button. Finally it turns NAME_CARD off and rebuilds the menu to
 * see the item hide. Unlike the other contact tests, it signs in through JobSupport.loginToMain.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactDeleteAndAddBlocklistActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.db.DBManager;

/** Contacts: the name card block list filled from the contact page's menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactBlockListJobTest {

    /**
     * The seed company turns the MMS name card on (NAME_CARD "1"), so with a private contact the
     * contact page offers "add to block list"; the contact ticked there has its number on the name
     * card block list. Without the name card the item stays hidden.
     */
    @Test
    public void contactTickedOnBlockListScreenIsBlocked() throws Exception {
        MainActivity main = JobSupport.loginToMain(JobSupport.USER, JobSupport.PASSWORD).get();
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        String name = ContactJobsTest.addContact(main, contacts);
        String number = null;
        // Takes the primary number of the last private contact carrying the new name.
        for (ContactsInfo c : ContactJobsTest.privacyList(contacts).getContactData()) if (name.equals(c.username)) number = c.primary_number;
        assertNull("not blocked yet", DBManager.getInstance(main).getBlockListByNumber(number));

        // The item lives on the toolbar's menu, so visibility is read there.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.invalidateOptionsMenu();
        // invalidateOptionsMenu only schedules the menu rebuild, and idling the main looper runs
        // it before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("block-list item shown", menu.findItem(R.id.menu_add_block_list).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_add_block_list);
        Intent pickIntent = JobSupport.waitForStarted(main, ContactDeleteAndAddBlocklistActivity.class, 3000);
        assertNotNull("block-list screen opens", pickIntent);
        ContactDeleteAndAddBlocklistActivity pick = Robolectric.buildActivity(ContactDeleteAndAddBlocklistActivity.class, pickIntent).setup().get();
        ListView rows = ((PrivacyContactListFragment) pick.getSupportFragmentManager().findFragmentById(R.id.contactContainer))
                .getView().findViewById(R.id.contactsListView);
        assertTrue(JobSupport.waitFor(() -> ContactJobsTest.rowOf(rows, name) >= 0, 10000));
        ContactJobsTest.tapRow(rows, ContactJobsTest.rowOf(rows, name));
        // On this screen, delete_button confirms the ticked contacts for the block list.
        pick.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        // Asserted with no wait, so the screen must finish within the click itself.
        assertTrue(pick.isFinishing());
        assertNotNull("number on the name card block list", DBManager.getInstance(main).getBlockListByNumber(number));

        // commit writes the preference before the menu is rebuilt.
        CommUtil.getAppPreferences(main).edit().putBoolean("NAME_CARD", false).commit();
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("hidden without the name card", menu.findItem(R.id.menu_add_block_list).isVisible());
    }
}

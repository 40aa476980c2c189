/*
 * Checks that a contact another user shares with the company as type PUB shows on the contact
 * page's union tab, and that the union list loads only PUB contacts. The contact is seeded through
 * the API helper in ContactGroupReorderJobsTest before signing in, so the union list is already
 * populated when it first loads. The test then switches tabs and polls the child fragments until
 * the union fragment's data includes the seeded name, and only then checks the drawn list row.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.chat.FirebaseChatJobsTest;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.UnionContactListFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/**
 * Contacts: the company's shared (union) list. A class of its own: the app keeps the
 * contact lists it loaded for the whole process, as one run of the program does.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactUnionJobsTest {

    /** A contact a colleague shares with the company (type PUB) shows on the contact page's union tab. */
    @Test
    public void unionTabShowsSharedContacts() throws Exception {
        // The nanoTime suffix makes the name unique per run, so a shared contact left on the
        // server by an earlier run can't satisfy the wait.
        String name = "Shared " + System.nanoTime();
        ContactGroupReorderJobsTest.post("/post/insert_address.json", "userid=peer&company=LOCALCO&types=PUB&username=" + FirebaseChatJobsTest.enc(name)
                + "&nums=" + FirebaseChatJobsTest.enc("[{\"num\":\"0215550000\",\"num_type\":\"W\",\"main_num\":\"Y\"}]"));
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        contacts.getView().findViewById(R.id.unionTab).performClick();
        // A one-element array lets the polling lambda hand the found fragment back to the test,
        // because a lambda may only capture effectively final locals.
        UnionContactListFragment[] union = {null};
        assertTrue("union list shows the shared contact", JobSupport.waitFor(() -> {
            for (Fragment f : contacts.getChildFragmentManager().getFragments())
                if (f instanceof UnionContactListFragment) union[0] = (UnionContactListFragment) f;
            // The tab's fragment may not be attached yet, or may be attached with its data still
            // null while loading; both return false so waitFor polls again instead of failing.
            if (union[0] == null || union[0].getContactData() == null) return false;
            for (ContactsInfo c : union[0].getContactData()) if (name.equals(c.username)) return true;
            return false;
        }, 10000));
        ListView rows = union[0].getView().findViewById(R.id.contactsListView);
        assertTrue("row shown", ContactJobsTest.rowOf(rows, name) >= 0);
        // Every loaded contact is checked, not only the seeded one, so any non-PUB entry in the
        // union list fails the test.
        for (ContactsInfo c : union[0].getContactData()) assertEquals("only shared contacts", "PUB", c.types);
    }
}

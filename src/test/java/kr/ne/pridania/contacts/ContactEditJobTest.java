/*
 * Follows a private contact edit from the list through the detail screen and the edit form and
 * back. Each screen is built separately from its intent, so the test hands each result to the
 * screen that started it with receiveResult. The order is: add a contact, open its detail, and
 * pick edit from the detail menu. The test then changes the name and first number, saves, answers
 * the primary-number chooser if one is shown, and passes the form's result to the detail. Last, it
 * leaves the detail with Home, passes that result to the main screen and waits for the list to
 * reload from the server.
 */
package kr.ne.pridania.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** Contacts: a private contact edited from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditJobTest {

    /**
     * A contact added by hand is opened from the private list, edited from the detail's menu
     * (new name and number), saved on the server, shown on the detail and, reloaded from the
     * server, in the list.
     */
    @Test
    public void editFromDetailSavesOnServer() throws Exception {
        MainActivity main = ContactJobsTest.signIn(JobSupport.USER, JobSupport.PASSWORD);
        ContactFragment contacts = ContactJobsTest.page(main, R.string.action_mainmenu_contact, ContactFragment.class);
        String name = ContactJobsTest.addContact(main, contacts);
        PrivacyContactListFragment list = ContactJobsTest.privacyList(contacts);
        ListView rows = list.getView().findViewById(R.id.contactsListView);
        assertTrue(JobSupport.waitFor(() -> ContactJobsTest.rowOf(rows, name) >= 0, 5000));
        ContactJobsTest.tapRow(rows, ContactJobsTest.rowOf(rows, name));
        Intent detailIntent = JobSupport.waitForStarted(main, ContactDetailViewActivity.class, 3000);
        assertNotNull("detail opens", detailIntent);
        ContactDetailViewActivity detail = Robolectric.buildActivity(ContactDetailViewActivity.class, detailIntent).setup().get();

        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        Intent editIntent = JobSupport.waitForStarted(detail, ContactInputManualActivity.class, 3000);
        assertNotNull("edit form opens", editIntent);
        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, editIntent).setup().get();
        EditText nameField = form.findViewById(R.id.inputName);
        assertEquals("form holds the contact", name, nameField.getText().toString());
        // For a nanoTime of 12345, 12345 % 9000 is 3345, plus 1000 gives 4345, so the number is
        // 01098764345.
        String renamed = name + " B", number = "0109876" + (1000 + System.nanoTime() % 9000);
        nameField.setText(renamed);
        ViewGroup numbers = form.findViewById(R.id.addNumberLayout);
        ((EditText) numbers.getChildAt(0).findViewById(R.id.inputNumber)).setText(number);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        Dialog primary = ShadowDialog.getLatestDialog();
        // Saving may ask which number is primary. The first entry is picked only when that chooser
        // list is actually showing, so other dialogs are left alone.
        if (primary != null && primary.isShowing() && primary.findViewById(R.id.selectChoiceList) != null)
            shadowOf((ListView) primary.findViewById(R.id.selectChoiceList)).performItemClick(0);
        // The form finishes only after the server accepts the save, hence the 10000 ms wait.
        assertTrue("saved on the server", JobSupport.waitFor(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Feeds the form's result to the detail as onActivityResult, which is what updates its
        // fields.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("detail shows the new name", renamed, ((TextView) detail.findViewById(R.id.inputName)).getText().toString());
        // Hyphens are removed because the detail shows the number formatted.
        assertEquals("and the new number", number, ((TextView) detail.findViewById(R.id.primary_number)).getText().toString().replace("-", ""));
        // Leaving through Home must set RESULT_OK, which the main screen needs before it reloads
        // the list.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue("list reloads the edited contact", JobSupport.waitFor(() -> ContactJobsTest.listed(list, renamed), 10000));
        // Checks every row, so a stale copy under the old name would also fail.
        for (ContactsInfo c : list.getContactData()) {
            assertTrue("old name gone", !name.equals(c.username));
            if (renamed.equals(c.username)) assertEquals("new number stored", number, c.primary_number);
        }
    }
}

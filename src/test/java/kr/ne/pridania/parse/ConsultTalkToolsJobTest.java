/*
 * Drives three consult-talk jobs end to end as a non-CRM agent: picking one of two contacts that
 * share a number, toggling the service's push setting, and managing constant messages. Each test
 * logs in through JobSupport, opens screens by clicking real views, and checks results both in the
 * UI and at the server through ConsultTalkJobTest.api. The helpers work on whatever dialog or
 * fragment the previous click opened, so they must be called right after the action that shows it.
 * ParseJobs.waitFor is used both to poll a condition and, with a condition that is always false,
 * as a short pause.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Common.ConstantMessageActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.R;

/** Jobs: consult talk's address select, push management and constant messages (user ctagent, not a CRM member). */
@RunWith(RobolectricTestRunner.class)
public class ConsultTalkToolsJobTest {

    /**
     * Shared by the two tests that log in; the constant-message test logs in through this user
     * too.
     */
    private static final String USER = "ctagent", PASSWORD = "ctagent1234";

    /** A new MO consult to a number two contacts share: customer info asks which contact, and opens the one picked. */
    @Test
    public void addressSelectOpensThePickedContact() throws Exception {
        // For a non-negative nanoTime the remainder is 0 to 89,999,999, so the suffix always has
        // eight digits; a remainder of 1234 gives 10001234 and the number 01010001234. A fresh
        // number keeps earlier runs' contacts from matching.
        String number = "010" + (10000000 + System.nanoTime() % 90000000);
        for (String name : new String[]{"Lee A", "Lee B"}) {
            // Posts one address entry per name, both with the same number as their main mobile
            // number, so the number resolves to two contacts; the body is form-encoded, the JSON
            // list included.
            ConsultTalkJobTest.api("/post/insert_address.json", "userid=" + USER + "&types=PRI&username=" + URLEncoder.encode(name, "UTF-8")
                    + "&nums=" + URLEncoder.encode("[{\"num\":\"" + number + "\",\"num_type\":\"mobile\",\"main_num\":\"Y\"}]", "UTF-8"));
        }
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        ConsultTalkActivity talk = ParseJobs.composeTo(main, R.id.newMoSMSBtn, ConsultTalkActivity.class, number);
        // Checks the selected index of the sender-number spinner before anything is sent.
        assertEquals("the company number is the one rep number", 1, ((Spinner) talk.findViewById(R.id.rep_number_spinner)).getSelectedItemPosition());
        ((EditText) talk.findViewById(R.id.editChatInput)).setText("hello " + number);
        talk.findViewById(R.id.chat_msg_send_btn).performClick();

        // Sending creates the room; the customer-info entry of the context menu is then tried
        // until it works or 20000 ms pass.
        assertTrue("the room is made and its customer looked up",
                ParseJobs.waitFor(() -> ConsultTalkJobTest.contextMenu(talk, R.string.mo_customer_info, true), 20000));
        // With two matches the app shows a picker under this tag instead of opening a contact
        // directly; a single match would leave this null.
        DialogFragment select = (DialogFragment) talk.getSupportFragmentManager().findFragmentByTag("showSelectAddressUserPopup");
        assertNotNull("two contacts have the number: the address select dialog shows", select);
        // The fragment's view exists only once it is shown, which the wait above has allowed for.
        RecyclerView rows = select.getView().findViewById(R.id.crmUserRecyclerView);
        assertTrue("Lee B is offered", ConsultTalkJobTest.clickRow(rows, "Lee B"));
        Intent detail = JobSupport.waitForStarted(talk, ContactDetailViewActivity.class, 3000);
        assertNotNull("the picked contact opens", detail);
        // The opened intent carries the picked contact as a parcelable, so the name proves which
        // row was followed.
        assertEquals("Lee B", ((ContactsInfo) detail.getParcelableExtra(ContactDetailViewActivity.PARAMS_CONTACT)).username);
    }

    /** The room list's push setting turns the service's push off or on at the server; the dialog shows it again. */
    @Test
    public void pushSettingReachesServerAndIsReadBack() throws Exception {
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        // The state is read before the click so the expected server value can be derived: true
        // before means "N" is expected, false means "Y".
        boolean before = pushRow(main).isChecked();
        ((View) pushRow(main).getParent()).performClick();
        // Polls the server until it reports the flipped value; serverPush returns "" on failure,
        // which never matches.
        assertTrue("the server keeps the new setting", ParseJobs.waitFor(() -> serverPush().equals(before ? "N" : "Y"), 10000));
        // pushRow reopens the dialog, so the box reflects what was loaded again rather than the
        // view that was clicked.
        assertEquals("the dialog opened again reads it back", !before, pushRow(main).isChecked());
    }

    /** Opens the push dialog from the room list's menu and returns the first service's check box, once read. */
    private static CheckBox pushRow(MainActivity main) {
        // Any earlier push dialog is dismissed first so the lookup by the same tag below finds the
        // newly opened one, not a stale one with the old state.
        DialogFragment old = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("showSelectCRMUserPopup");
        if (old != null) old.dismiss();
        // A pause that lets the dismissal go through before the menu item is clicked.
        ParseJobs.waitFor(() -> false, 100);
        shadowOf(main).clickMenuItem(R.id.menu_push_setting);
        // A pause that lets the dialog fragment be added so findFragmentByTag can see it.
        ParseJobs.waitFor(() -> false, 100);
        ListView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("showSelectCRMUserPopup")).getView().findViewById(R.id.assignList);
        assertTrue("the assigned services are listed", ParseJobs.waitFor(() -> list.getAdapter().getCount() > 0, 10000));
        // Builds a fresh row for position 0 from the adapter, so the box shows the adapter's data
        // for the first service, the same service serverPush reads.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.pushCheck);
    }

    private static String serverPush() {
        try {
            // Reads recv_mobile_push of the first entry in service_list.
            return ConsultTalkJobTest.api("/consult_talk/getServiceAssign", "user_id=" + USER).getJSONArray("service_list").getJSONObject(0).getString("recv_mobile_push");
        } catch (Exception e) {
            // Any failure of the call or of the JSON path returns "", so the caller keeps polling
            // instead of throwing.
            return "";
        }
    }

    /** Constant messages are added, edited and deleted at the server; the one chosen fills the conversation's input. */
    @Test
    public void constantMessageKeptAndChosenIntoInput() throws Exception {
        String customer = "cust" + System.nanoTime();
        // Posts an inbound consult message from a unique customer so there is a room with that
        // customer to open.
        ConsultTalkJobTest.api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + customer + "&msg=" + customer);
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ConsultTalkActivity talk = ConsultTalkJobTest.openRoom(main, customer);
        talk.findViewById(R.id.chat_attach_send_btn).performClick();
        talk.findViewById(R.id.add_const_msg_menu).performClick();
        // Robolectric only records the started intent; the test builds that activity itself from
        // the intent below.
        Intent open = shadowOf(talk).getNextStartedActivityForResult().intent;
        assertEquals(ConstantMessageActivity.class.getName(), open.getComponent().getClassName());
        ConstantMessageActivity consts = Robolectric.buildActivity(ConstantMessageActivity.class, open).setup().get();
        ListView list = consts.findViewById(R.id.busyMessageListView);

        // The nanoTime suffixes keep both texts unique, so position finds only this run's rows.
        String kept = "kept " + System.nanoTime(), gone = "gone " + System.nanoTime();
        consts.findViewById(R.id.addBusyMessage).performClick();
        // Each add click shows an input popup that enter fills and confirms; the first text is
        // stored with " draft" so the later edit changes it.
        enter(kept + " draft");
        consts.findViewById(R.id.addBusyMessage).performClick();
        enter(gone);
        assertTrue("both are stored and listed", ParseJobs.waitFor(() -> position(list, kept + " draft") >= 0 && position(list, gone) >= 0, 10000));
        // Choice 0 is modify, which opens an input popup that the next enter fills with the final
        // text.
        longPress(list, position(list, kept + " draft"), 0);
        enter(kept);
        // The position of the deleted row is looked up again, since the edit may have reordered
        // the list.
        longPress(list, position(list, gone), 1);
        // Both changes are checked only through the reloaded list: the edited text is present and
        // the deleted one absent.
        assertTrue("the edit and the delete are stored", ParseJobs.waitFor(() -> position(list, kept) >= 0 && position(list, gone) < 0, 10000));

        // Clicking the kept row makes ConstantMessageActivity set its result.
        list.performItemClick(null, position(list, kept), 0);
        // Hands that result code and intent back to the conversation as if the activity had
        // returned, which is what fills the input.
        shadowOf(talk).receiveResult(open, shadowOf(consts).getResultCode(), shadowOf(consts).getResultIntent());
        assertEquals("the chosen message fills the input", kept, ((EditText) talk.findViewById(R.id.editChatInput)).getText().toString());
    }

    /** Types into the open input popup and confirms it. */
    private static void enter(String text) {
        // Relies on the latest dialog being the popup the click before this call opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputMessage);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A pause so the confirmed text can be saved before the next step.
        ParseJobs.waitFor(() -> false, 200);
    }

    /** Long-presses a row and picks modify (0) or delete (1). */
    private static void longPress(ListView list, int position, int choice) {
        // Calls the long-click listener directly with no view, passing the position as the id as
        // well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // Picks the menu entry by index: 0 modify, 1 delete, in the order the menu lists them.
        items.performItemClick(null, choice, choice);
        ParseJobs.waitFor(() -> false, 200);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares with String.equals, so only adapter items that are strings can match; the
            // first match wins and -1 means none.
            if (text.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }
}

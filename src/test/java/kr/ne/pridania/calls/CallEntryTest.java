/*
 * Places calls from two entry points other than the keypad and checks that each reaches the SIP
 * peer. post writes fixture rows by form-encoded POST to the local API's internal port.
 * callReachesPeer, shared with the other call tests, takes the call screen the host opens, waits
 * for exactly one INVITE and an answer, hangs up, and waits for exactly one BYE. The test seeds a
 * contact and a call log row and signs in. It then goes from the contact page to the detail screen
 * to a call, and from the history page to the detail screen to a call.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryInfo;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryViewActivity;
import kr.ne.pridania.MainMenuUI.CallHistory.CallListFragment2;
import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.PrivacyContactListFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** The other ways to place a call: a contact's detail screen and a call history row's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CallEntryTest {

    /** Stores a row through the local API's plain internal port, as another device or the SIP switch would. */
    static void post(String path, String... kv) throws Exception {
        // kv holds alternating keys and values, so ("to","070","bridge","1") becomes
        // to=070&bridge=1. Only values are URL-encoded, and an odd count throws on the missing
        // value.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6005" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A connection error or any status other than 200 fails the calling test.
        assertEquals(200, c.getResponseCode());
    }

    /** The call the app places reaches the SIP peer with the number; hanging up closes the screen. */
    static void callReachesPeer(CallHost host, String number) {
        CallScreenActivity3 screen = host.openCallScreen(10000);
        // The INVITE count for the number must be exactly 1, so a repeated INVITE does not pass.
        assertTrue("peer got the INVITE", JobSupport.waitFor(() -> CallHost.peerSaw("INVITE", number) == 1, 10000));
        assertTrue("peer answers", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));
        CallHost.click(screen.getWindow().getDecorView(), R.id.hangupButton);
        // Each round calls CallHost.advance(100) before checking, so the screen's delayed teardown
        // gets time to run.
        assertTrue(JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        assertTrue("peer got BYE", JobSupport.waitFor(() -> CallHost.peerSaw("BYE", number) == 1, 5000));
        // The host's screen is closed before the same host opens the next call screen.
        host.closeCallScreen();
    }

    @Test
    public void callFromContactAndFromHistory() throws Exception {
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);
        String contactNumber = "0704" + stamp, historyNumber = "0705" + stamp, name = "Callee " + stamp;
        post("/post/insert_address.json", "userid", JobSupport.USER, "username", name, "main_num", contactNumber, "num_type", "mobile",
                "nums", "[{\"num\":\"" + contactNumber + "\",\"num_type\":\"mobile\",\"main_num\":\"Y\"}]");
        // The log row's remote_device_id is the value the history page is searched by later.
        post("/internal/call_log", "owner", JobSupport.USER, "remote_device_id", historyNumber, "call_sequence", "seq" + stamp);
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();

        // The contact page: tap the contact, then the call button of its detail screen.
        main.changeMainMenu(R.string.action_mainmenu_contact);
        PrivacyContactListFragment[] list = new PrivacyContactListFragment[1];
        // One-element arrays let the polling lambda hand out the fragment and the row index; row
        // stays -1 until the contact is seen.
        int[] row = {-1};
        assertTrue("contact listed", JobSupport.waitFor(() -> {
            ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ContactFragment");
            if (contacts == null) return false;
            // The contact list is a child fragment of ContactFragment. It is looked up by type
            // among the children on every poll, because it may be added later.
            for (androidx.fragment.app.Fragment f : contacts.getChildFragmentManager().getFragments())
                if (f instanceof PrivacyContactListFragment) list[0] = (PrivacyContactListFragment) f;
            ListView rows = list[0] == null || list[0].getView() == null ? null : list[0].getView().findViewById(R.id.contactsListView);
            for (int i = 0; rows != null && rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
                if (name.equals(((ContactsInfo) rows.getAdapter().getItem(i)).username)) row[0] = i;
            return row[0] >= 0;
        }, 15000));
        ListView rows = list[0].getView().findViewById(R.id.contactsListView);
        // The item click passes no view, only the found position as both position and id.
        rows.performItemClick(null, row[0], row[0]);
        // Robolectric only records started activities, so the detail screen is built from the
        // recorded intent and set up explicitly.
        Intent detail = JobSupport.waitForStarted(main, ContactDetailViewActivity.class, 3000);
        assertNotNull("contact detail opens", detail);
        ContactDetailViewActivity contact = Robolectric.buildActivity(ContactDetailViewActivity.class, detail).setup().get();
        CallHost.click(contact.getWindow().getDecorView(), R.id.sendCallRepNum);
        callReachesPeer(host, contactNumber);

        // The call history page: the server's row, its detail button, then the detail screen's call button.
        main.changeMainMenu(R.string.action_mainmenu_calllist);
        ListView[] calls = new ListView[1];
        int[] pos = {-1};
        assertTrue("history row listed", JobSupport.waitFor(() -> {
            CallListFragment2 history = (CallListFragment2) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CallListFragment2");
            calls[0] = history == null || history.getView() == null ? null : history.getView().findViewById(R.id.callListView);
            for (int i = 0; calls[0] != null && calls[0].getAdapter() != null && i < calls[0].getAdapter().getCount(); i++)
                if (historyNumber.equals(((CallHistoryInfo) calls[0].getAdapter().getItem(i)).remote_device_id)) pos[0] = i;
            return pos[0] >= 0;
        }, 15000));
        // The detail button lives inside the row view, so the row is built from the adapter and
        // the button is clicked on it.
        CallHost.click(calls[0].getAdapter().getView(pos[0], null, calls[0]), R.id.detailViewBtn);
        Intent view = JobSupport.waitForStarted(main, CallHistoryViewActivity.class, 3000);
        assertNotNull("call detail opens", view);
        CallHistoryViewActivity detailScreen = Robolectric.buildActivity(CallHistoryViewActivity.class, view).setup().get();
        CallHost.click(detailScreen.getWindow().getDecorView(), R.id.sendCallBtn);
        callReachesPeer(host, historyNumber);
    }
}

/*
 * Covers the customer menu of a consult conversation when two CRM customers share one customer
 * key. The test creates the room with an inbound consult message, seeds both CRM customers through
 * the API, logs in and opens the room. It then checks in turn that customer info asks which
 * customer and opens the chosen one's CRM view, that a saved memo appears in the memo history, and
 * that counsel info opens the counsel view.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMViewActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCounselViewActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkMemoHistoryActivity;
import kr.ne.pridania.R;

/** Jobs: the consult conversation's customer menu: CRM select and view, memo history, counsel view. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTalkCustomerMenuTest {

    @Test
    public void customerMenuSelectsCrmCustomerAndKeepsMemos() throws Exception {
        String customer = "cust" + System.nanoTime();
        // An inbound consult message from a fresh key creates the room this test opens.
        ConsultTalkJobTest.api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + customer + "&msg=" + customer);
        // Both customers get the same customer_key, which is what later makes the menu show a
        // choice; the names are URL-encoded because of the space.
        for (String name : new String[]{"Kim A", "Kim B"}) {
            ConsultTalkJobTest.api("/post/setCtiUser.json", "company=LOCALCO&userid=tester&addr_member_name=" + URLEncoder.encode(name, "UTF-8") + "&customer_key=" + customer);
        }
        MainActivity main = JobSupport.loginToMain().get();
        ConsultTalkActivity talk = ConsultTalkJobTest.openRoom(main, customer);

        // two CRM customers share the customer key: customer info asks which one, then opens its CRM view
        assertTrue("the menu offers counsel once the CRM customers are read",
                ParseJobs.waitFor(() -> ConsultTalkJobTest.contextMenu(talk, R.string.counsel_info, false), 10000));
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.mo_customer_info, true));
        // A condition that is never true turns waitFor into a fixed 300 ms pause for the select
        // dialog to come up.
        ParseJobs.waitFor(() -> false, 300);
        DialogFragment select = (DialogFragment) talk.getSupportFragmentManager().findFragmentByTag("showSelectCRMUserPopup");
        assertNotNull("several CRM customers: the select dialog shows", select);
        RecyclerView crmRows = select.getView().findViewById(R.id.crmUserRecyclerView);
        assertTrue("Kim B is offered", ConsultTalkJobTest.clickRow(crmRows, "Kim B"));
        Intent crmView = JobSupport.waitForStarted(talk, ConsultTalkCRMViewActivity.class, 3000);
        assertNotNull("the CRM view opens", crmView);
        // The CRM view receives the chosen customer as the "crmUserInfo" parcelable, so its name
        // must be the row that was clicked.
        assertEquals("Kim B", ((CRMUserInfo) crmView.getParcelableExtra("crmUserInfo")).addr_member_name);

        // memo history: a saved memo is listed
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.memo_history, true));
        // The memo screen is built from the intent the menu started, since Robolectric does not
        // launch activities by itself.
        ConsultTalkMemoHistoryActivity memos = Robolectric.buildActivity(ConsultTalkMemoHistoryActivity.class,
                JobSupport.waitForStarted(talk, ConsultTalkMemoHistoryActivity.class, 3000)).setup().get();
        String memo = "memo " + System.nanoTime();
        ((EditText) memos.findViewById(R.id.inputMemo)).setText(memo);
        memos.findViewById(R.id.saveBtn).performClick();
        RecyclerView memoRows = memos.findViewById(R.id.memoRecyclerView);
        // The list is laid out on each poll so the newly saved memo can appear among its children.
        assertTrue("the saved memo is listed", ParseJobs.waitFor(() -> ConsultTalkJobTest.layOut(memoRows) && ParseJobs.viewShows(memoRows, memo), 10000));

        // counsel view of the chosen customer
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.counsel_info, true));
        assertNotNull("the counsel view opens", JobSupport.waitForStarted(talk, ConsultTalkCounselViewActivity.class, 3000));
    }
}

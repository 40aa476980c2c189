/*
 * Checks the callback page against the local API. A callback request posted to the internal port
 * must appear as a row on MainActivity's callback tab. Clicking that row's call button must place
 * a SIP call that reaches the peer, and the row's status text must then change. row finds a row by
 * the digits of its number and is polled, because the list fills asynchronously.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** The callback page lists the company's callback requests from the server; a row's call button takes it and calls the customer. */
@RunWith(RobolectricTestRunner.class)
public class CallBackTest {

    /** The callback page's row view for the number, or null. */
    static View row(MainActivity main, String number) {
        // Returns null while the fragment or its view is absent. The loop condition also guards
        // against a missing list or adapter, so callers can simply poll.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CallBackFragment");
        ListView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.callbackList);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Asks the adapter for each position's view rather than reading the list's children,
            // so rows outside the visible area are found too.
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.callback_number)).getText().toString().replaceAll("[^0-9]", "").equals(number)) return v;
        }
        return null;
    }

    @Test
    public void callbackListedAndCalledFromItsRow() throws Exception {
        String number = "0709" + (System.currentTimeMillis() % 10000000L);
        CallEntryTest.post("/internal/callback", "callback_number", number, "callback_customer_name", "Customer " + number, "hunt_number", "15880000");
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        main.changeMainMenu(R.string.action_mainmenu_callback);
        assertTrue("callback listed", JobSupport.waitFor(() -> row(main, number) != null, 15000));
        // The status before the click is kept; the reload is detected by any change from this
        // text, not by a particular value.
        String unassigned = ((TextView) row(main, number).findViewById(R.id.processStatus)).getText().toString();

        // The call button reserves the request for this agent, dials the number the server answers, then marks it in progress.
        row(main, number).findViewById(R.id.callButton).performClick();
        CallEntryTest.callReachesPeer(host, number);
        assertTrue("reloaded as taken", JobSupport.waitFor(() -> row(main, number) != null
                && !unassigned.equals(((TextView) row(main, number).findViewById(R.id.processStatus)).getText().toString()), 10000));
    }
}

/*
 * Drives two CRM jobs end to end under Robolectric, talking to the server through ParseJobs and
 * the API helper of ConsultTalkJobTest. The first test broadcasts a ringing call, runs the
 * CRMCallingService the app starts, and finds its overlay window by the caller's number. It then
 * saves a new customer through the creation form, runs the overlay again and opens that customer's
 * detail. The second test seeds a customer and a counsel through the API, then looks for them in
 * the CRM menu list and opens the customer's CRM view. runOverlay must run before overlay can find
 * a window, because only then is the service created and started.
 */
package kr.ne.pridania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCreateUserActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMViewActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.parse.ParseJobs;

/**
 * Job: a caller unknown to the CRM is saved as a new customer (CRMCreateUserActivity); the
 * overlay then finds the customer on the server and its detail button opens CRMDetailViewActivity.
 * The CRM menu page lists the company's counsels from the server; a row opens its customer.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmCustomerJobTest {

    @Test
    public void newCustomerIsStoredAndOpensInDetail() throws Exception {
        ParseJobs.signIn("crmtester", "crm1234");
        Application app = RuntimeEnvironment.getApplication();
        // Both CRM preferences are set true before the call arrives, so the broadcast below
        // already meets them switched on.
        SharedPreferenceManager.setCRMInfoPreference(app, true);
        SharedPreferenceManager.setShowCRMPopupForUnRegisterCustomerPreference(app, true);
        // The number is "0108" plus the first seven digits of nanoTime, 11 digits in all: a
        // nanoTime of 123456789012345 gives "01081234567".
        String number = "0108" + String.valueOf(System.nanoTime()).substring(0, 7);
        // A name unique to this run lets the known-caller match below tell this customer from any
        // stored earlier.
        String name = "Cust" + System.nanoTime();

        // A RINGING phone-state broadcast with the incoming number stands in for a real call
        // reaching the app.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        runOverlay(app);
        // The predicate waits for the unknown-caller state, where the empty-counsel text is
        // visible, before its new-customer button is pressed.
        View unknown = overlay(number, v -> v.findViewById(R.id.emptyCounselTxt).getVisibility() == View.VISIBLE);
        unknown.findViewById(R.id.newCrmBtn).performClick();

        // Gives the new-customer button up to 2000 ms to start the creation screen; the returned
        // intent is then used to build the form.
        Intent create = ParseJobs.nextStarted(app, CRMCreateUserActivity.class, 2000);
        assertNotNull("new customer opens the creation screen", create);
        CRMCreateUserActivity form = Robolectric.buildActivity(CRMCreateUserActivity.class, create).setup().get();
        ((EditText) form.findViewById(R.id.userNameInput)).setText(name);
        ((EditText) form.findViewById(R.id.memoInput)).setText("memo of " + name);
        // Saving goes through the form's options menu, as a tap on its save item would.
        shadowOf(form).clickMenuItem(R.id.menu_save);
        assertTrue("the server stores the customer and the form closes", ParseJobs.waitFor(form::isFinishing, 10000));

        // the form restarts the overlay for the number, which now finds the stored customer
        runOverlay(app);
        // Same number, but now the window must show the saved name, which separates the
        // known-caller overlay from the earlier one.
        View known = overlay(number, v -> name.equals(((TextView) v.findViewById(R.id.userNameTxt)).getText().toString()));
        known.findViewById(R.id.moreBtn).performClick();
        Intent detail = ParseJobs.nextStarted(app, CRMDetailViewActivity.class, 2000);
        assertNotNull("the customer's detail opens", detail);
        CRMDetailViewActivity shown = Robolectric.buildActivity(CRMDetailViewActivity.class, detail).setup().get();
        assertTrue("the detail shows the customer", ParseJobs.waitFor(() -> ParseJobs.viewShows(shown.getWindow().getDecorView(), name), 5000));
        // The detail intent carries the caller's number under the "caller" extra.
        assertEquals(number, detail.getStringExtra("caller"));
    }

    @Test
    public void crmMenuListsTheCompanysCounselsAndOpensTheCustomer() throws Exception {
        String name = "Menu" + System.nanoTime();
        // The new customer's addr_member_no from the API's JSON answer ties the counsel inserted
        // next to this customer.
        String no = kr.ne.pridania.parse.ConsultTalkJobTest.api("/post/setCtiUser.json", "company=LOCALCO&userid=crmtester&addr_gubun=PUB&addr_member_name="
                + name + "&addr_mobile=0107" + String.valueOf(System.nanoTime()).substring(0, 7)).getString("addr_member_no");
        kr.ne.pridania.parse.ConsultTalkJobTest.api("/post/setCounselInsert.json", "company=LOCALCO&userid=crmtester&types=call&addr_member_no=" + no
                + "&counsel_desc=asks+for+a+callback&proc_code=P01&proc_desc=call+back");
        MainActivity main = ParseJobs.signIn("crmtester", "crm1234").get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_crm);
        ListView list = main.findViewById(R.id.crmList);
        // A one-element array lets the lambda record the matching row, since a captured local must
        // stay effectively final.
        View[] row = new View[1];
        assertTrue("the CRM menu lists the counsel with its customer", ParseJobs.waitFor(() -> {
            // Before the list is laid out or given its adapter there is nothing to read, so the
            // poll simply retries.
            if (list == null || list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is inflated fresh from the adapter, so rows outside the visible area
                // are checked too; the last row showing the name wins.
                View v = list.getAdapter().getView(i, null, list);
                if (ParseJobs.viewShows(v, name)) row[0] = v;
            }
            return row[0] != null;
        }, 10000));
        row[0].findViewById(R.id.viewCRMUserInfo).performClick();
        Intent view = JobSupport.waitForStarted(main, ConsultTalkCRMViewActivity.class, 5000);
        assertNotNull("the row opens the customer's CRM view", view);
        assertEquals(name, ((CRMUserInfo) view.getParcelableExtra("crmUserInfo")).addr_member_name);
    }

    /** Runs the CRMCallingService that the app started, as Android would. */
    static void runOverlay(Application app) {
        // Holds the service intent found by the lambda, which cannot assign a local directly.
        Intent[] started = new Intent[1];
        assertTrue("the CRM overlay is started", ParseJobs.waitFor(() -> {
            Intent next;
            // Drains the whole started-service queue on each poll, keeping the last
            // CRMCallingService intent and dropping any others.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (CRMCallingService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            }
            return started[0] != null;
        }, 5000));
        // Creating the service and delivering one start command with flags 0 and start id 1
        // replaces what the system would do after startService.
        Robolectric.buildService(CRMCallingService.class, started[0]).create().startCommand(0, 1);
    }

    /**
     * Finds the overlay window for a caller and waits until it reaches the state the predicate
     * checks.
     */
    private static View overlay(String number, java.util.function.Predicate<View> ready) {
        View[] found = new View[1];
        assertTrue("the overlay shows the caller", ParseJobs.waitFor(() -> {
            // Every window view is scanned, because the overlay is added through the window
            // manager and not to an activity.
            for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                TextView shown = v.findViewById(R.id.tv_call_number);
                // Dashes are removed from the shown number before comparing, so "010-8123-4567"
                // matches "01081234567".
                if (shown != null && shown.getText().toString().replace("-", "").equals(number) && ready.test(v)) found[0] = v;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }
}

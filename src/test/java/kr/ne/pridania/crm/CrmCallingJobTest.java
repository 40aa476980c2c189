/*
 * Robolectric tests that sign in with the CRM overlay enabled, send fake phone-state broadcasts,
 * and look for the overlay among the window manager's views. The first test leaves the started
 * service to CrmCustomerJobTest.runOverlay and follows the overlay's new-customer button to the
 * creation form. The second test starts CRMCallingService by hand with the ringing and idle
 * intents. It then advances the main looper to check that the service stops itself.
 */
package kr.ne.pridania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCreateUserActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.parse.ParseJobs;

/** Job: the CRM calling overlay for an incoming call from an unknown number, then customer creation. */
@RunWith(RobolectricTestRunner.class)
public class CrmCallingJobTest {

    @Test
    public void incomingCallFromUnknownNumberOffersCustomerCreation() throws Exception {
        Application app = signInWithOverlayOn();

        // A unique number made of "0109" and the first seven digits of nanoTime; for example,
        // 8123456789012 gives 01098123456.
        String number = "0109" + String.valueOf(System.nanoTime()).substring(0, 7);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // CrmCustomerJobTest's helper runs the service that the broadcast starts.
        CrmCustomerJobTest.runOverlay(app);

        // A one-element array lets the wait's lambda hand back the view it found.
        View[] overlay = new View[1];
        assertTrue("the overlay shows the caller as an unregistered customer", ParseJobs.waitFor(() ->
                (overlay[0] = overlayFor(number)) != null && overlay[0].findViewById(R.id.emptyCounselTxt).getVisibility() == View.VISIBLE, 10000));

        overlay[0].findViewById(R.id.newCrmBtn).performClick();
        Intent create = ParseJobs.nextStarted(app, CRMCreateUserActivity.class, 2000);
        assertNotNull("new customer opens the creation screen", create);
        CRMCreateUserActivity form = Robolectric.buildActivity(CRMCreateUserActivity.class, create).setup().get();
        // The creation form is expected to come prefilled with the caller's number exactly.
        assertEquals(number, ((EditText) form.findViewById(R.id.telInput)).getText().toString());
    }

    @Test
    public void aCallThatEndsBeforeTheLookupStillClosesTheOverlayAMinuteLater() throws Exception {
        Application app = signInWithOverlayOn();

        // a missed call: it rings and stops before the overlay's lookup answers
        String number = "0108" + String.valueOf(System.nanoTime()).substring(0, 7);
        // Sends ringing and then idle before any service runs, so the call has already ended while
        // the lookup is still pending.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        }
        List<Intent> started = new ArrayList<>();
        // Drains every started service, keeping only the CRMCallingService intents, until both the
        // ringing and idle intents are collected.
        assertTrue("the call's start and end reach the overlay service", ParseJobs.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (CRMCallingService.class.getName().equals(next.getComponent().getClassName())) started.add(next);
            }
            return started.size() == 2;
        }, 5000));
        // The service is created with the ringing intent as start id 1, then gets the idle intent
        // as start id 2, in broadcast order.
        ServiceController<CRMCallingService> service = Robolectric.buildService(CRMCallingService.class, started.get(0)).create().startCommand(0, 1);
        service.withIntent(started.get(1)).startCommand(0, 2);

        assertTrue("the lookup shows the overlay", ParseJobs.waitFor(() -> overlayFor(number) != null, 10000));
        // The service is still running when the overlay appears, even though the call has already
        // ended.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Runs the main-looper tasks due in the next 61 seconds, one second past the minute.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue("the overlay service stops a minute after the call ended", shadowOf(service.get()).isStoppedBySelf());
    }

    /** Signs in with the CRM overlay (also for unregistered callers) switched on; no service started yet. */
    private static Application signInWithOverlayOn() throws Exception {
        JobSupport.loginToMain();
        Application app = RuntimeEnvironment.getApplication();
        // Both switches are on, so an unknown caller also gets the overlay.
        SharedPreferenceManager.setCRMInfoPreference(app, true);
        SharedPreferenceManager.setShowCRMPopupForUnRegisterCustomerPreference(app, true);
        // Discards services started during sign-in, so the tests see only the ones their own
        // broadcasts start.
        while (shadowOf(app).getNextStartedService() != null) { }
        return app;
    }

    /** The overlay window showing this caller's number, or null. */
    private static View overlayFor(String number) {
        View found = null;
        // Scans every window view and returns the last one whose tv_call_number, with dashes
        // removed, equals the number, so a shown "010-9812-3456" matches 01098123456.
        for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView shown = v.findViewById(R.id.tv_call_number);
            if (shown != null && shown.getText().toString().replace("-", "").equals(number)) found = v;
        }
        return found;
    }
}

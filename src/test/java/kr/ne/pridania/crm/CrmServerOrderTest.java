/*
 * Checks that an FCM push of type native_call_send leads to an ACTION_CALL for the pushed number
 * only once the stored user has an RCC service. The pieces follow the path Android would take:
 * deliver hands the RemoteMessage to MyGcmListenerService and runs each CRMIntentService it
 * starts, and dialed collects the resulting call activity. signedIn must run first: it logs in,
 * registers a dialer for tel: calls, and empties the started-service and started-activity queues
 * so later checks only see what a push causes.
 */
package kr.ne.pridania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.Service.CRMIntentService;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.parse.ParseJobs;

/**
 * Job: the call the CRM server orders through FCM (native_call_send): the push reaches
 * CRMIntentService, which dials the number with the phone's dialer for an RCC user.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmServerOrderTest {

    @Test
    public void nativeCallPushDialsOnlyForTheAddressedRccUser() throws Exception {
        Application app = signedIn();
        UserInfo me = DBManager.getInstance(app).selectUserInfo();
        String number = "0106" + String.valueOf(System.nanoTime()).substring(0, 7);
        // The builder is reused for both pushes; the later addData of "uuid" replaces the key, so
        // the second push carries the same data under a new uuid.
        RemoteMessage.Builder call = new RemoteMessage.Builder("crm@fcm").addData("type", "native_call_send")
                .addData("send_call_number", number).addData("user_id", me.user_id).addData("user_number", me.user_sip_id);

        deliver(app, call.addData("uuid", "a" + System.nanoTime()).build());
        // With no call started, dialed polls for its whole 1500 ms before returning null, so this
        // assertion costs that wait.
        assertNull("no call without the RCC service", dialed(app));

        me.rcc_use = "MP";      // the account's RCC service, as the login answer gives it
        // The change is written to the database because the push is handled from the stored user
        // info, not from the object in this test.
        DBManager.getInstance(app).updateUserInfo(me);
        deliver(app, call.addData("uuid", "b" + System.nanoTime()).build());
        Intent dial = dialed(app);
        assertNotNull("the ordered call is placed", dial);
        assertEquals("tel:" + number, dial.getDataString());
        org.junit.Assert.assertTrue("the call is remembered as the CRM's", CRMIntentService.checkCRMOutgoingCallNumber(app, number));
    }

    private static Application signedIn() throws Exception {
        JobSupport.loginToMain();
        Application app = RuntimeEnvironment.getApplication();
        // the phone has a dialer
        ComponentName dialer = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        // Both queues are emptied here, so whatever the login started cannot be mistaken for
        // something a push caused.
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return app;
    }

    /** Hands the push to the FCM service and runs the CRMIntentService it starts, as Android would. */
    private static void deliver(Application app, RemoteMessage push) {
        // The listener service is created and its onMessageReceived called directly, as FCM would
        // on delivery.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(push);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Only CRMIntentService intents are run; any other started service is taken off the
            // queue and ignored.
            if (CRMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(CRMIntentService.class, next).create().startCommand(0, 1);
            }
        }
    }

    private static Intent dialed(Application app) {
        Intent[] call = new Intent[1];
        ParseJobs.waitFor(() -> {
            Intent next;
            // Each poll drains the started activities and keeps the last ACTION_CALL intent, so
            // other activities in between do no harm.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CALL.equals(next.getAction())) call[0] = next;
            }
            return call[0] != null;
        }, 1500);
        return call[0];
    }
}

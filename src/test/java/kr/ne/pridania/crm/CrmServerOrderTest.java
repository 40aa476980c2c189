package kr.ne.pridania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.Service.CRMIntentService;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.parse.ParseJobs;

/**
 * Jobs: the SMS and calls the CRM server orders through FCM (crm_sms, native_call_send): the push
 * reaches CRMIntentService, which sends the SMS through the phone's SmsManager or dials the number.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmServerOrderTest {

    @Test
    public void crmSmsPushSendsTheSmsFromThePhoneOncePerUuid() throws Exception {
        Application app = signedIn();
        SharedPreferenceManager.setCRMSendMessagePreference(app, true);
        String number = "0105" + String.valueOf(System.nanoTime()).substring(0, 7);
        RemoteMessage push = new RemoteMessage.Builder("crm@fcm").addData("type", "crm_sms")
                .addData("dest_address", number).addData("message", "visit at 3").addData("uuid", "u" + System.nanoTime()).build();

        ShadowSmsManager.TextMultipartParams sent = deliver(app, push);
        assertNotNull("the ordered SMS leaves through the phone", sent);
        assertEquals(number, sent.getDestinationAddress());
        assertEquals("visit at 3", String.join("", sent.getParts()));

        assertNull("the same order (uuid) is not sent twice", deliver(app, push));
    }

    @Test
    public void nativeCallPushDialsOnlyForTheAddressedRccUser() throws Exception {
        Application app = signedIn();
        UserInfo me = DBManager.getInstance(app).selectUserInfo();
        String number = "0106" + String.valueOf(System.nanoTime()).substring(0, 7);
        RemoteMessage.Builder call = new RemoteMessage.Builder("crm@fcm").addData("type", "native_call_send")
                .addData("send_call_number", number).addData("user_id", me.user_id).addData("user_number", me.user_sip_id);

        deliver(app, call.addData("uuid", "a" + System.nanoTime()).build());
        assertNull("no call without the RCC service", dialed(app));

        me.rcc_use = "MP";      // the account's RCC service, as the login answer gives it
        DBManager.getInstance(app).updateUserInfo(me);
        deliver(app, call.addData("uuid", "b" + System.nanoTime()).build());
        Intent dial = dialed(app);
        assertNotNull("the ordered call is placed", dial);
        assertEquals("tel:" + number, dial.getDataString());
        assertTrue("the call is remembered as the CRM's", CRMIntentService.checkCRMOutgoingCallNumber(app, number));
    }

    private static Application signedIn() throws Exception {
        JobSupport.loginToMain();
        org.robolectric.shadows.ShadowLog.stream = System.out; kr.ne.pridania.aar.LogHelper.logInit(RuntimeEnvironment.getApplication(), "/tmp", "x.log", true, false); //DBG
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return app;
    }

    /** Hands the push to the FCM service and runs the CRMIntentService it starts, as Android would. */
    private static ShadowSmsManager.TextMultipartParams deliver(Application app, RemoteMessage push) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(push);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (CRMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(CRMIntentService.class, next).create().startCommand(0, 1);
            }
        }
        ParseJobs.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, 1500);
        return sms.getLastSentMultipartTextMessageParams();
    }

    private static Intent dialed(Application app) {
        Intent[] call = new Intent[1];
        ParseJobs.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CALL.equals(next.getAction())) call[0] = next;
            }
            return call[0] != null;
        }, 1500);
        return call[0];
    }
}

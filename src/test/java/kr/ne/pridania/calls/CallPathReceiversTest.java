/*
 * Tests how the call path reacts to outside events. connectedCall dials a number on the keypad and
 * waits for an answered call screen. phoneState and callStatus broadcast a native phone state or
 * another app's callStatus request, then give receivers 200 ms. endedByNativeCall waits for the
 * BYE and the finished screen. One test drives both routes that drop a VoIP call; the other checks
 * that the push service's connection alarm starts the service again after its socket has closed.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MyBR.ExternRequestProcessReceiver;
import kr.ne.pridania.SkyPush.PushService;

/** The receivers on the call path: the phone's own call states, another app's call-status request and the push connection alarm. */
@RunWith(RobolectricTestRunner.class)
public class CallPathReceiversTest {

    /** Dials the number on the keypad and opens the connected call screen. */
    static CallScreenActivity3 connectedCall(MainActivity main, CallHost host, String number) throws Exception {
        Fragment dial = CallHost.openTab(main, R.string.action_mainmenu_dial);
        // Long-pressing delete clears digits left from an earlier dial before the new number is
        // typed.
        dial.getView().findViewById(R.id.delButton).performLongClick();
        for (char ch : number.toCharArray())
            CallHost.click(dial.getView(), main.getResources().getIdentifier("button" + ch, "id", main.getPackageName()));
        CallHost.click(dial.getView(), R.id.callButton);
        CallHost.advance(500);
        CallScreenActivity3 screen = host.openCallScreen(10000);
        assertTrue("peer answers", JobSupport.waitFor(() -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));
        return screen;
    }

    /** The call screen ends the VoIP call: the peer gets its BYE and the screen closes. */
    static void endedByNativeCall(CallHost host, CallScreenActivity3 screen, String number) {
        // The BYE must reach the peer exactly once within 8 s, then the screen must finish.
        assertTrue("peer got BYE", JobSupport.waitFor(() -> CallHost.peerSaw("BYE", number) == 1, 8000));
        assertTrue(JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        host.closeCallScreen();
    }

    static void phoneState(Application app, String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The condition never holds, so waitFor spends the full 200 ms while the broadcast is
        // handled.
        JobSupport.waitFor(() -> false, 200);
    }

    static void callStatus(Application app, String status, String number) {
        // The explicit component sends the request to ExternRequestProcessReceiver only, with the
        // status and number as extras.
        app.sendBroadcast(new Intent().setClassName(app, ExternRequestProcessReceiver.class.getName())
                .putExtra("req_type", "callStatus").putExtra("callStatus", status).putExtra("number", number));
        JobSupport.waitFor(() -> false, 200);
    }

    @Test
    public void nativeCallStatesDropTheVoipCall() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        Application app = RuntimeEnvironment.getApplication();
        CallHost host = new CallHost();
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);

        // The phone rings with a native call during the VoIP call; answering it drops the VoIP call.
        String first = "0711" + stamp;
        CallScreenActivity3 screen = connectedCall(main, host, first);
        // RINGING alone must not end the call; OFFHOOK for the same number is what drops it.
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "01099998888");
        assertFalse("ringing alone keeps the call", screen.isFinishing());
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "01099998888");
        endedByNativeCall(host, screen, first);
        // IDLE returns the native phone state to rest before the second call is placed.
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, "01099998888");

        // Another app reports native call states: an ended outgoing call is ignored, an answered incoming call drops the VoIP call.
        String second = "0712" + stamp;
        screen = connectedCall(main, host, second);
        // An ended outgoing call and an unknown status must both leave the call up and send no
        // BYE, checked before the answered status.
        callStatus(app, "onOutgoingCallEnded", "01099998888");
        callStatus(app, "someOtherStatus", "01099998888");
        assertFalse("ignored statuses keep the call", screen.isFinishing());
        assertTrue(CallHost.peerSaw("BYE", second) == 0);
        callStatus(app, "onIncomingCallAnswered", "01099998888");
        endedByNativeCall(host, screen, second);
    }

    @Test
    public void connectionAlarmBringsThePushSocketBack() throws Exception {
        // The returned activity is not used. Signing in lets MainActivity request the push
        // service, and host.deliver exposes that start intent as pushStart.
        JobSupport.loginToMain();
        Application app = RuntimeEnvironment.getApplication();
        CallHost host = new CallHost();
        host.deliver();
        assertNotNull("MainActivity starts the push service", host.pushStart);
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given a start command.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class, host.pushStart).create().startCommand(0, 1);
        // A probe frame goes through only while the service's socket is registered, so success
        // here means registration, and failure later means the socket is closed.
        assertTrue("push socket registered", JobSupport.waitFor(() -> PushSocketCallTest.pushFrame("{\"type\":\"probe\"}"), 15000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("the service sets the connection alarm", alarm);

        // The process ends: the socket closes. The alarm fires: its receiver starts the service again, which registers anew.
        push.destroy();
        assertTrue("socket closed", JobSupport.waitFor(() -> !PushSocketCallTest.pushFrame("{\"type\":\"probe\"}"), 10000));
        // Sending the alarm's PendingIntent fires the component it targets.
        alarm.operation.send();
        Intent[] check = new Intent[1];
        assertTrue("the alarm's receiver starts the push service", JobSupport.waitFor(() -> {
            // Drains started services until one for PushService appears, skipping any others.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && PushService.class.getName().equals(next.getComponent().getClassName())) check[0] = next;
            return check[0] != null;
        }, 3000));
        ServiceController<PushService> again = Robolectric.buildService(PushService.class, check[0]).create().startCommand(0, 2);
        try {
            assertTrue("push socket registered again", JobSupport.waitFor(() -> PushSocketCallTest.pushFrame("{\"type\":\"probe\"}"), 15000));
        } finally {
            // The restarted service is destroyed in finally, so its socket does not outlive the
            // test even when the assertion fails.
            again.destroy();
        }
    }
}

/*
 * Runs an incoming call through the push WebSocket instead of a data message. The push service is
 * started from the intent MainActivity sent, and a probe frame proves the socket is live. A
 * pending-call record then brings the call frame that wakes VOIPService. The SIP peer calls, the
 * ring screen times out after two minutes of looper time, and a missedcall frame must post a
 * notification whose tap intent carries the caller. The try/finally destroys the service even when
 * an assertion fails.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.db.DBManager;

/** An incoming call over the private push WebSocket: the server's call frame rings the app; unanswered, the screen refuses it after two minutes; the server's missed-call frame posts the notice. */
@RunWith(RobolectricTestRunner.class)
public class PushSocketCallTest {

    /** A frame for the user through the push server's local hook; true when it went out over a registered socket at once. */
    static boolean pushFrame(String frameJson) {
        // Any IOException, such as the hook not listening yet or an error status when the reply is
        // read, returns false so that waitFor keeps polling.
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:6004/push").openConnection();
            c.setDoOutput(true);
            // frameJson is placed raw into the body, so it must be a complete JSON value; the user
            // is the login id from JobSupport.
            c.getOutputStream().write(("{\"user\":\"" + JobSupport.USER + "\",\"frame\":" + frameJson + "}").getBytes());
            // Only a reply containing delivered true counts; a frame the hook kept for later reads
            // as false.
            return new String(c.getInputStream().readAllBytes()).contains("\"delivered\":true");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void socketCallRingsThenTimesOutAsMissedCall() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        host.deliver();
        assertNotNull("MainActivity starts the push service", host.pushStart);
        // startCommand(0, 1) passes no flags and start id 1, like a first start from the platform.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class, host.pushStart).create().startCommand(0, 1);
        try {
            String sipId = DBManager.getInstance(main).selectUserInfo().user_sip_id;
            String caller = "0708" + (System.currentTimeMillis() % 10000000L);
            // The socket is registered once a frame to the user is delivered at once rather than kept.
            assertTrue("push socket registered", JobSupport.waitFor(() -> pushFrame("{\"type\":\"probe\"}"), 15000));
            host.deliver();
            // The REGISTER count is taken before the pending call, so the wait below needs a
            // REGISTER caused by the call frame.
            long registered = CallHost.peerSaw("REGISTER", sipId);
            // The server's part: it records the pending call and pushes a call frame over the socket.
            CallEntryTest.post("/internal/pending_call", "to", sipId, "from", caller);
            assertTrue("the frame makes VOIPService register", JobSupport.waitFor(() -> {
                host.deliver();
                return CallHost.peerSaw("REGISTER", sipId) > registered;
            }, 10000));
            File out = File.createTempFile("call-app", ".txt");
            // This is the same peer script with the same arguments as IncomingCallTest.callApp,
            // started here directly because the call arrives by socket rather than by push.
            Process peer = new ProcessBuilder("bash", "stubs/sip/call-app.sh", sipId, caller, "1500")
                    .redirectErrorStream(true).redirectOutput(out).start();

            CallScreenActivity3 screen = IncomingCallTest.ringScreen(host);
            assertEquals(caller, screen.getOpperNumber());
            // Nobody answers: after two minutes the screen refuses the call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertTrue("the screen closes", JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
            assertTrue(peer.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
            String peerScreen = new String(Files.readAllBytes(out.toPath()));
            // Any of 480, 486 or 603 in the transcript counts as the refusal, and the transcript
            // is the failure message.
            assertTrue(peerScreen, java.util.regex.Pattern.compile("(480|486|603) <-+ +1 ").matcher(peerScreen).find());

            // The server tells of the call missed: its missedcall frame over the socket posts the notice.
            assertTrue(pushFrame("{\"type\":\"missedcall\",\"key1\":\"" + caller + "\"}"));
            NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification[] missed = new Notification[1];
            assertTrue("missed-call notification", JobSupport.waitFor(() -> {
                // The notice is found by id 19012 among the active notifications, and the last
                // match is kept.
                for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == 19012) missed[0] = n.getNotification();
                return missed[0] != null;
            }, 10000));
            // The caller travels in the missed_call_number extra of the notification's content
            // intent.
            assertEquals(caller, shadowOf(missed[0].contentIntent).getSavedIntent().getStringExtra("missed_call_number"));
        } finally {
            push.destroy();
        }
    }
}

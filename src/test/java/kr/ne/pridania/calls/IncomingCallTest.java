/*
 * Tests incoming calls the way the server delivers them. callApp records a pending call over HTTP
 * and feeds a data push to the messaging service. Once the app registers again, callApp starts a
 * script that makes the SIP peer call in. ringScreen then opens the call screen from the call
 * notification. Each test acts on that screen and checks the peer's transcript, which is written
 * to a temp file: accept must connect and end on the peer's hang-up, and deny must answer 480.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.db.DBManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /** The server's part of an incoming call: it records the pending call and pushes; the SIP peer then calls the app. */
    static Process callApp(MainActivity main, CallHost host, String caller, File out) throws Exception {
        // The SIP id stored at login addresses both the pending-call record and the peer's INVITE.
        String sipId = DBManager.getInstance(main).selectUserInfo().user_sip_id;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6005/internal/pending_call").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("to=" + sipId + "&from=" + caller).getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test before any push is sent.
        assertEquals(200, c.getResponseCode());
        // The REGISTER count is taken before the push, so the wait below needs a new REGISTER
        // rather than the one left from login.
        long registered = CallHost.peerSaw("REGISTER", sipId);
        RemoteMessage push = new RemoteMessage.Builder("server").addData("type", "call")
                .addData("key1", caller).addData("uuid", "uuid-" + caller).build();
        // The service is built and created under Robolectric and called directly, standing in for
        // delivery by the platform.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(push);
        assertTrue("push makes VOIPService register", JobSupport.waitFor(() -> {
            // host.deliver() runs on every poll, so work the push queued gets its turn before the
            // count is read again.
            host.deliver();
            return CallHost.peerSaw("REGISTER", sipId) > registered;
        }, 10000));
        // The peer script gets the SIP id, the caller number and 1500. Stderr is merged into out,
        // so one file holds the whole transcript the tests read back.
        return new ProcessBuilder("bash", "stubs/sip/call-app.sh", sipId, caller, "1500")
                .redirectErrorStream(true).redirectOutput(out).start();
    }

    /** The ring screen: VOIPService posts the call notification, whose full-screen intent the host opens. */
    static CallScreenActivity3 ringScreen(CallHost host) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-slot array carries the notification out of the lambda, which can only capture
        // effectively final locals.
        Notification[] n = new Notification[1];
        JobSupport.waitFor(() -> {
            host.deliver();
            n[0] = shadowOf(nm).getNotification(VOIPService.NOTIFICATION_CALL_ID);
            // Either signal ends the wait: the call notification, or a call screen the host
            // already has. The wait's own result is ignored, leaving the outcome to
            // openCallScreen.
            return n[0] != null || host.hasCallScreen();
        }, 10000);
        // The full-screen intent is only handed to the host when the notification was found.
        // Otherwise openCallScreen relies on the screen that hasCallScreen reported.
        if (n[0] != null) host.offer(shadowOf(n[0].fullScreenIntent).getSavedIntent());
        return host.openCallScreen(1000);
    }

    /** A push, the peer's INVITE, the ring screen; accept connects and the peer's BYE ends the call. */
    @Test
    public void pushThenInviteRingsAndAcceptConnects() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        host.deliver();
        // The caller is a prefix plus up to seven clock digits, new each run, so the peerSaw
        // counts and the asserted number belong to this call.
        String caller = "0702" + (System.currentTimeMillis() % 10000000L);
        File out = File.createTempFile("call-app", ".txt");
        Process peer = callApp(main, host, caller, out);

        CallScreenActivity3 screen = ringScreen(host);
        // The number shown must equal the caller given in both the push and the peer's INVITE.
        assertEquals(caller, screen.getOpperNumber());
        CallHost.click(screen.getWindow().getDecorView(), R.id.acceptButton);
        assertTrue("accept connects", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));
        assertTrue("peer hangs up, the screen closes", JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 10000));
        assertTrue(peer.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        // The transcript is the assertion message, so a non-zero exit prints what the peer saw.
        assertEquals(new String(Files.readAllBytes(out.toPath())), 0, peer.exitValue());
    }

    /** Refusing a call: deny on the ring screen answers the peer's INVITE with 480 and closes the screen. */
    @Test
    public void denyAnswers480() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        host.deliver();
        String caller = "0703" + (System.currentTimeMillis() % 10000000L);
        File out = File.createTempFile("call-app", ".txt");
        Process peer = callApp(main, host, caller, out);

        CallScreenActivity3 screen = ringScreen(host);
        CallHost.click(screen.getWindow().getDecorView(), R.id.denyButton);
        assertTrue("the screen closes", JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        assertTrue(peer.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        String peerScreen = new String(Files.readAllBytes(out.toPath()));
        // The pattern searches the peer's transcript for the 480 response line. The transcript is
        // again the failure message.
        assertTrue(peerScreen, java.util.regex.Pattern.compile("480 <-+ +1 ").matcher(peerScreen).find());
    }
}

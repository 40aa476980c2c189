/*
 * Drives a bridge-mode incoming call end to end against a live server. bridgeMode switches the
 * seeded peer user's bridge setting over HTTPS. ring posts a pending bridge call to the internal
 * port, feeds a call push to MyGcmListenerService, and opens the activity named by the ringing
 * notification's full-screen intent. The test signs in while the mode is on, switches it back off,
 * then rings twice with distinct caller numbers. The first call is accepted and must start a
 * native ACTION_CALL to the bridge number; the second is denied and must leave the server with no
 * pending bridge call.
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
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.BridgeCallScreenActivity;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.ServerAddress;

/**
 * The bridge call: for a user in bridge mode a call push makes VOIPService ask the server for the
 * pending bridge call and ring the bridge screen; accept places the phone's own call, deny refuses it on
 * the server. Signs in as the seeded "peer" user, whose bridge mode the test turns on and off again.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallTest {

    /**
     * Posts the JSON config for the peer user and returns the raw response body, which the caller
     * checks for "ok". The bridge phone code and number stay fixed; only bridge_mode changes
     * between calls.
     */
    static String bridgeMode(String mode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/set_oversea_bridge_config.json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("{\"user_id\":\"peer\",\"password\":\"peer1234\",\"bridge_mode\":\"" + mode
                    + "\",\"bridge_phonecode\":\"82\",\"bridge_phonenum\":\"01000001002\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the reply; an error status
        // makes getInputStream throw, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The server's pending bridge call and its FCM push; the host opens the ringing notification's full-screen intent. */
    static BridgeCallScreenActivity ring(CallHost host, String caller) throws Exception {
        // The pending call is stored before the push, so the server lookup the push triggers has a
        // row addressed to the bridge number, flagged bridge=1, for this caller.
        CallEntryTest.post("/internal/pending_call", "to", "07000001002", "from", caller, "bridge", "1");
        RemoteMessage push = new RemoteMessage.Builder("server").addData("type", "call")
                .addData("key1", caller).addData("uuid", "uuid-" + caller).build();
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(push);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] n = new Notification[1];
        // Polls for up to 10 s. Each round lets the host deliver queued work, then stores the
        // notification in the one-element array so the lambda can hand it out.
        assertTrue("the bridge call rings", JobSupport.waitFor(() -> {
            host.deliver();
            return (n[0] = shadowOf(nm).getNotification(VOIPService.NOTIFICATION_CALL_ID)) != null;
        }, 10000));
        // The full-screen intent is a PendingIntent; its saved Intent is the one that would be
        // launched, and it must target BridgeCallScreenActivity.
        Intent screen = shadowOf(n[0].fullScreenIntent).getSavedIntent();
        assertEquals(BridgeCallScreenActivity.class.getName(), screen.getComponent().getClassName());
        BridgeCallScreenActivity bridge = Robolectric.buildActivity(BridgeCallScreenActivity.class, screen).setup().get();
        // The wait's result is ignored: if the accept button never appears, the later click on it
        // fails instead.
        JobSupport.waitFor(() -> bridge.findViewById(R.id.acceptButton) != null, 2000);
        return bridge;
    }

    @Test
    public void bridgePushRingsAcceptCallsAndDenyRefuses() throws Exception {
        assertTrue(bridgeMode("1").contains("ok"));
        LoginActivity login;
        try {
            login = JobSupport.startLogin().get();
            JobSupport.submitLogin(login, "peer", "peer1234");
            Intent mainIntent = JobSupport.waitForStarted(login, MainActivity.class, 20000);
            assertNotNull("login leads to MainActivity", mainIntent);
            Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        } finally {
            // The finally block restores mode 0 even when sign-in fails, so the shared peer user
            // is not left in bridge mode.
            bridgeMode("0");   // the mode is read at sign-in
        }
        // The device's phone app, which takes the native call.
        android.content.ComponentName phoneApp = new android.content.ComponentName("com.android.phone.dialer", "com.android.phone.dialer.Call");
        // An activity with an ACTION_CALL, DEFAULT, tel: filter gives the dial intent a matching
        // target in the shadow package manager.
        android.content.IntentFilter callFilter = new android.content.IntentFilter(Intent.ACTION_CALL);
        callFilter.addCategory(Intent.CATEGORY_DEFAULT);
        callFilter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(phoneApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(phoneApp, callFilter);
        CallHost host = new CallHost();
        // The low seven digits of the clock keep each run's caller numbers distinct, so rows and
        // notifications from earlier runs don't match. For example, 1712345678901 ms gives
        // 5678901, and the first caller becomes 07215678901.
        String stamp = String.valueOf(System.currentTimeMillis() % 10000000L);

        String first = "0721" + stamp;
        BridgeCallScreenActivity bridge = ring(host, first);
        // Stripping non-digits compares the shown number whatever formatting the screen applies.
        assertEquals(first, ((TextView) bridge.findViewById(R.id.opperNumberTxt)).getText().toString().replaceAll("[^0-9]", ""));
        bridge.findViewById(R.id.acceptButton).performClick();
        // Skips other started activities until the first ACTION_CALL is found; dial ends as null
        // if no such intent was started.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_CALL.equals(dial.getAction())) dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("accept places the phone's call to the bridge", dial);
        // Accept dials the bridge number, not the caller's number.
        assertEquals("tel:07000001002", dial.getDataString());
        assertTrue(bridge.isFinishing());
        assertTrue("the ringing notification is cleared", JobSupport.waitFor(() -> {
            host.deliver();
            return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(VOIPService.NOTIFICATION_CALL_ID) == null;
        }, 3000));

        // A second caller number keeps the deny round from matching state left by the accepted
        // call.
        String second = "0722" + stamp;
        bridge = ring(host, second);
        bridge.findViewById(R.id.denyButton).performClick();
        assertTrue(bridge.isFinishing());
        // Polls the server's pending bridge call for the bridge number. A body containing "none"
        // means the refusal reached the server, and an IOException counts as not yet.
        URL check = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_pending_bridge_call.json?user_id=07000001002");
        assertTrue("deny refuses the call on the server", JobSupport.waitFor(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) check.openConnection();
                return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"none\"");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000));
    }
}

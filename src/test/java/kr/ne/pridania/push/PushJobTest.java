/*
 * Drives push handling for one signed-in user under Robolectric. A logged-out phase checks that
 * boot and the content provider stay silent, then one sign-in feeds a chain of private checks that
 * share the running application. Started services are read from the application's shadow queue,
 * and scanning it consumes what it passes, so checks drain it before their own step. FCM data
 * messages are built as flat key/value arrays and handed straight to the messaging service. The
 * WebSocket check posts frames to a local HTTP hook and waits for the chat intent they produce.
 */
package kr.ne.pridania.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.Service.CRMIntentService;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.SharedPreferenceManager;

/**
 * Push for a signed-in user: FCM data messages (handed over as the host's FCM client would),
 * the private push WebSocket against stubs/push, and the notification jump back into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * One sign-in for all push jobs (the app's statics outlive a test method in this host, so a
     * second sign-in in the same run does not show the login form). Logged out first: boot starts
     * nothing and the provider answers nothing; then signed in, each job in turn.
     */
    @Test
    public void pushJobsForSignedInUser() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        Application app = RuntimeEnvironment.getApplication();
        // Boot broadcast while logged out. The wait that follows has a condition that never holds,
        // so it only lets its 300 ms pass before the started-service queue is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobSupport.waitFor(() -> false, 300);
        // Scanning the queue consumes every entry up to a match, so a null here also leaves the
        // queue empty.
        assertEquals("boot starts nothing while logged out", null, nextStartedService("kr.ne.pridania.SkyPush.action.START"));
        // Expecting null means the provider must return no cursor at all, not an empty one.
        assertEquals("the provider answers nothing while logged out", null, app.getContentResolver().query(PROVIDER_URI, null, null, null, null));

        JobSupport.submitLogin(login, JobSupport.USER, JobSupport.PASSWORD);
        // The login gets up to 20 seconds to start MainActivity. The returned intent is what
        // MainActivity is then built from, so extras the login sets reach it.
        Intent toMain = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull("login leads to MainActivity", toMain);
        // setup() takes the activity through create, start and resume, and the push service start
        // is checked right after.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // This START intent is kept and later given to PushService, so the WebSocket check runs
        // the service with the intent the app itself produced.
        Intent pushStart = nextStartedService("kr.ne.pridania.SkyPush.action.START");
        assertNotNull("MainActivity starts the push service", pushStart);

        // The checks share one application and its service queue. pushStart was taken from the
        // queue before later checks clear it, and the WebSocket check, which creates and destroys
        // PushService, runs last.
        providerAnswersCompanionWithLoggedInUser();
        bootStartsPushForLoggedInUser();
        fcmDataMessageOfEachTypeReachesItsHandler();
        missedCallNotificationTapJumpsToCallHistory(main);
        vibrationSwitchedOffKeepsTheNewChannelsStill();
        pushWebSocketRegistersAndDeliversServerMessages(pushStart);
    }

    /**
     * Content URI of the provider's userInfo table, queried both while logged out and after
     * sign-in.
     */
    static final android.net.Uri PROVIDER_URI = android.net.Uri.parse("content://kr.ne.pridania.PRMessageProvider/userInfo");

    /** FCM hands the data message to the manifest's messaging service. */
    static void deliverFcm(String... keyValues) {
        // Arguments alternate key and value. For example, ("type","sms","uuid","u1") becomes the
        // string extras type=sms and uuid=u1.
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // A fresh service instance is built and created for every message, and onMessageReceived
        // is called on it directly on the test thread. Services it starts land in the
        // application's started-service queue.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The next service the app started whose action is the given one (others are skipped). */
    static Intent nextStartedService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Each getNextStartedService call removes the head of the queue, so non-matching intents
        // are lost to later calls. For example, queue [A, START, B] with action START returns
        // START and leaves [B]. An empty queue gives null.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(next.getAction())) return next;
        }
        return null;
    }

    static String[] message(String type, String uuid, String... more) {
        // Derived fields come from the uuid: "u1" gives roomid "room-u1", message "hello u1" and
        // msg_key "k-u1".
        String[] base = {"type", type, "uuid", uuid, "roomid", "room-" + uuid, "from_id", "peer", "from_name", "Peer",
                "message", "hello " + uuid, "msg_key", "k-" + uuid, "avatar_url", "", "func", "firebase"};
        // Base pairs come first and the extra pairs are appended after them, so the bundle holds
        // both.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    static void clearStartedServices() {
        // Draining the queue means a later nextStartedService sees only intents queued after this
        // point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    private void fcmDataMessageOfEachTypeReachesItsHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Emptied first so intents left from sign-in or boot cannot satisfy a case.
        clearStartedServices();
        // The mo_sms case's expected action depends on consult-talk support: with it, the
        // consult-talk action; otherwise the MO SMS action.
        String consultOrMo = MainMenu2.isSupportConsultTalk(app)
                ? MessageNoticeService.ACTION_CONSULT_TALK_MESSAGE_RECEIVE : MessageNoticeService.ACTION_MO_SMS_MESSAGE_RECEIVE;
        // Each row pairs an FCM type with the service action its delivery must start. Several
        // types share a target, such as fax and fax_sent, and the three counsel-process types all
        // map to CRM assignment.
        String[][] cases = {
                {"message", MessageNoticeService.ACTION_CHAT_MESSAGE_RECEIVE},
                {"sms", MessageNoticeService.ACTION_SMS_MESSAGE_RECEIVE},
                {"mo_sms", consultOrMo},
                {"consult_talk", MessageNoticeService.ACTION_CONSULT_TALK_MESSAGE_RECEIVE},
                {"conference", MessageNoticeService.ACTION_CONFERENCE_MESSAGE_RECEIVE},
                {"notice", MessageNoticeService.ACTION_NOTICE_RECEIVE_NEW_ONE},
                {"vms", MessageNoticeService.ACTION_VMS_MESSAGE_RECEIVE},
                {"fax", MessageNoticeService.ACTION_FAX_MESSAGE_RECEIVE},
                {"fax_sent", MessageNoticeService.ACTION_FAX_MESSAGE_RECEIVE},
                {"callback", MessageNoticeService.ACTION_CALLBACK_MESSAGE_RECEIVE},
                {"storage", MessageNoticeService.ACTION_STORAGE_MESSAGE_RECEIVE},
                {"manage_counsel_proc", MessageNoticeService.ACTION_CRM_ASSIGN_MESSAGE_RECEIVE},
                {"history_counsel_proc", MessageNoticeService.ACTION_CRM_ASSIGN_MESSAGE_RECEIVE},
                {"counsel_proc_change", MessageNoticeService.ACTION_CRM_ASSIGN_MESSAGE_RECEIVE},
                {"crm_sms", CRMIntentService.ACTION_CRM_SEND_SMS},
                {"native_call_send", CRMIntentService.ACTION_SEND_NATIVE_CALL},
        };
        for (String[] c : cases) {
            // A fresh uuid per case ties the started intent to this delivery rather than to an
            // earlier one.
            String uuid = UUID.randomUUID().toString();
            // Every type gets the same full payload; only type and uuid differ between cases.
            deliverFcm(message(c[0], uuid, "callerID", "0212345678", "notice_idx", "1",
                    "dest_address", "01012345678", "send_call_number", "01012345678", "user_id", "tester", "user_number", "0700000001"));
            // Intents for other actions queued ahead of the match are discarded by the scan.
            Intent handled = nextStartedService(c[1]);
            assertNotNull(c[0] + " reaches " + c[1], handled);
            // The payload is looked up under receive_msg, then receive_notice. When neither is
            // present, the uuid check is skipped and only the routing is asserted.
            Bundle passed = handled.getBundleExtra("receive_msg") != null ? handled.getBundleExtra("receive_msg")
                    : handled.getBundleExtra("receive_notice");
            if (passed != null) assertEquals(c[0] + " carries its uuid", uuid, passed.getString("uuid"));
        }

        // an admin SMS goes to the admin notice, even without a room
        deliverFcm("type", "sms", "from_id", "admin", "message", "maintenance", "uuid", "admin-1");
        assertNotNull(nextStartedService(MessageNoticeService.ACTION_ADMIN_MESSAGE_RECEIVE));
    }

    private void missedCallNotificationTapJumpsToCallHistory(ActivityController<MainActivity> main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // a missed call push: the notification names the caller and opens the call history
        String uuid = UUID.randomUUID().toString();
        // Unlike the chat payload built by message(), this type carries its number in key1.
        deliverFcm("type", "missedcall", "key1", "0212340000", "uuid", uuid);
        // A single-element array lets the lambda record what it finds. The poll keeps any active
        // notification with the missed-call id and gives up after 10 seconds.
        Notification[] posted = new Notification[1];
        assertTrue("missed call notification", JobSupport.waitFor(() -> {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getId() == MessageNoticeService.MISSED_CALL_NOTI_ID) posted[0] = n.getNotification();
            }
            return posted[0] != null;
        }, 10000));

        // The shadow of the content PendingIntent exposes the intent it wraps, which must target
        // CheckJumpActivity rather than MainActivity.
        Intent tap = shadowOf(posted[0].contentIntent).getSavedIntent();
        assertEquals(CheckJumpActivity.class.getName(), tap.getComponent().getClassName());
        CheckJumpActivity jump = Robolectric.buildActivity(CheckJumpActivity.class, tap).setup().get();
        // CheckJumpActivity finishes during setup and forwards to MainActivity; only the forward
        // intent's target is checked.
        assertTrue(jump.isFinishing());
        Intent toMain = shadowOf(jump).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        // The expected title comes from the main menu's own entry for the call-list string, so it
        // follows the menu's configured label. The existing MainActivity, not a new one, is polled
        // for up to 5 seconds for its action bar title.
        String callList = MainMenu2.getMainMenuInstance().getMenuTitle(
                MainMenu2.getMainMenuInstance().getMenuPosition(R.string.action_mainmenu_calllist));
        assertTrue("main screen jumps to the call history", JobSupport.waitFor(
                () -> callList.equals(String.valueOf(main.get().getSupportActionBar().getTitle())), 5000));
    }

    /**
     * The user turns call and message vibration off in the notification settings; the channels
     * made for the next notification (a missed call) do not vibrate.
     */
    private void vibrationSwitchedOffKeepsTheNewChannelsStill() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The menu-id extra makes the detail activity open on the notification settings page.
        Intent settings = new Intent(app, SettingsDetailViewActivity.class)
                .putExtra(SettingsFragment2.MENU_ID, SettingsFragment2.SETTINGS_NOTIFY_SETTINIG);
        SettingsDetailViewActivity page = Robolectric.buildActivity(SettingsDetailViewActivity.class, settings).setup().get();
        // Both the call and message vibration switches must start checked; performClick turns each
        // one off.
        for (int id : new int[]{R.id.vibratorSwitchCall, R.id.vibratorSwitch}) {
            CompoundButton vibrate = page.findViewById(id);
            assertTrue("vibration is on by default", vibrate.isChecked());
            vibrate.performClick();
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The ids are read after the switches change, so they name the channels in effect for the
        // next notification.
        String call = SharedPreferenceManager.getCallChannelId(app), msg = SharedPreferenceManager.getMessageChannelId(app);
        deliverFcm("type", "missedcall", "key1", "0212340001", "uuid", UUID.randomUUID().toString());
        // Polls up to 10 seconds for both channels to be registered before their vibration flags
        // are read.
        assertTrue("channels made", JobSupport.waitFor(() -> nm.getNotificationChannel(call) != null && nm.getNotificationChannel(msg) != null, 10000));
        assertEquals("call channel", false, nm.getNotificationChannel(call).shouldVibrate());
        assertEquals("message channel", false, nm.getNotificationChannel(msg).shouldVibrate());
    }

    /** The local API's hook on the push server: a frame for the user, sent or kept for the next GM. */
    static void pushFrame(String user, String frameJson) throws Exception {
        // Posts to a fixed local port. The body is built by concatenation, so user must hold no
        // quotes and frameJson must already be JSON. For example, user u and frame {"a":1} give
        // {"user":"u","frame":{"a":1}}.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6004/push").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"user\":\"" + user + "\",\"frame\":" + frameJson + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the calling test; reading the code also completes the request.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private void pushWebSocketRegistersAndDeliversServerMessages(Intent start) throws Exception {
        // MainActivity started the push service; the host runs it
        String room = "ws-room-" + UUID.randomUUID();
        // kept while no socket of the user is online, then fetched by GM after registration
        pushFrame(JobSupport.USER, "{\"type\":\"message\",\"roomid\":\"" + room + "\",\"from_id\":\"peer\",\"from_name\":\"Peer\","
                + "\"message\":\"hi\",\"msg_key\":\"k1\",\"avatar_url\":\"\",\"func\":\"firebase\"}");
        // The service is created, then handed the START intent through onStartCommand with flags 0
        // and start id 1.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        try {
            Intent[] got = new Intent[1];
            // Each round posts a fresh frame (msg_key k2) and then polls for 1.5 seconds, all
            // within a 20-second overall budget. Repeating covers rounds that run before the
            // socket is registered.
            long end = System.currentTimeMillis() + 20000;
            while (got[0] == null && System.currentTimeMillis() < end) {
                // once the socket is registered, a server message (SM) arrives at once
                pushFrame(JobSupport.USER, "{\"type\":\"message\",\"roomid\":\"" + room + "\",\"from_id\":\"peer\",\"from_name\":\"Peer\","
                        + "\"message\":\"hi\",\"msg_key\":\"k2\",\"avatar_url\":\"\",\"func\":\"firebase\"}");
                JobSupport.waitFor(() -> {
                    // Chat intents for other rooms are discarded while polling. Only one whose
                    // receive_msg names this run's room ends the loop, and the kept k1 frame
                    // carries the same room, so either frame can satisfy it.
                    Intent i = nextStartedService(MessageNoticeService.ACTION_CHAT_MESSAGE_RECEIVE);
                    if (i != null && room.equals(i.getBundleExtra("receive_msg").getString("roomid"))) got[0] = i;
                    return got[0] != null;
                }, 1500);
            }
            assertNotNull("the pushed chat message reaches the notice service", got[0]);
            assertEquals("Peer", got[0].getBundleExtra("receive_msg").getString("from_name"));
        } finally {
            // The service is destroyed even when an assertion fails, so it does not outlive the
            // test.
            push.destroy();
        }
    }

    private void bootStartsPushForLoggedInUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Emptied first so the START intent from MainActivity cannot satisfy the check.
        clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition never holds, so this only lets 300 ms pass for the broadcast to be
        // handled.
        JobSupport.waitFor(() -> false, 300);
        assertNotNull("boot starts the push service", nextStartedService("kr.ne.pridania.SkyPush.action.START"));
    }


    private void providerAnswersCompanionWithLoggedInUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the cursor. Its first row's user id column must match the
        // signed-in user.
        try (android.database.Cursor c = app.getContentResolver().query(PROVIDER_URI, null, null, null, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertEquals(JobSupport.USER, c.getString(c.getColumnIndexOrThrow(kr.ne.pridania.db.DBUserInfoTableHelper.USER_ID)));
        }
    }
}

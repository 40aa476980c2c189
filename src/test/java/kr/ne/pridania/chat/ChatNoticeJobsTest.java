/*
 * Checks chat notifications end to end: after sign-in the test runs the push service that
 * MainActivity starts, posts a message as the colleague to the chat server over HTTP, and pumps
 * the notice-service requests the app queues into one MessageNoticeService controller. The
 * notification is found by an id derived from the room key, its tap is followed through
 * CheckJumpActivity into the room, and a second message sent while the room is open must show in
 * the list and post nothing. The static notice controller is shared by the test and deliverNotices
 * and has to be built before any delivery.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * Chat notifications: a colleague's message reaches the signed-in app as a push over the
 * private push WebSocket, the notice service posts it, and its tap opens the room. One test a
 * class: the app's chat manager is one per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNoticeJobsTest {

    /**
     * Null until the test builds it; deliverNotices must not run before that.
     */
    static ServiceController<MessageNoticeService> notice;

    /** Runs the notice-service requests the app has started (the host delivers them in order). */
    static boolean deliverNotices(String roomKey, String action) {
        // Drains the application's whole started-service queue and runs each MessageNoticeService
        // intent, in order, on the shared controller. It returns true if any of them had the given
        // action and a "receive_msg" bundle whose "roomid" equals roomKey; an empty queue returns
        // false.
        boolean seen = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Other services' intents are consumed here without being run, so they are lost to
            // later readers of the queue.
            if (!MessageNoticeService.class.getName().equals(next.getComponent().getClassName())) continue;
            // Each request is run with flags 0 and startId 1.
            notice.withIntent(next).startCommand(0, 1);
            if (action.equals(next.getAction()) && next.getBundleExtra("receive_msg") != null
                    && roomKey.equals(next.getBundleExtra("receive_msg").getString("roomid"))) seen = true;
        }
        return seen;
    }

    /** The colleague's app sends into the 1:1 room, naming the recipient (the room may be new). */
    static void peerSays(String roomKey, String text) throws Exception {
        // Sends as PEER to ME; room_id, msg and url go through enc because they sit in a form
        // body. Naming to_user lets the server reach the recipient even if the room is new.
        FirebaseChatJobsTest.post(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/chat", "from_user=" + FirebaseChatJobsTest.PEER
                + "&to_user=" + FirebaseChatJobsTest.ME + "&room_id=" + FirebaseChatJobsTest.enc(roomKey) + "&msg_type=text&msg="
                + FirebaseChatJobsTest.enc(text) + "&url=" + FirebaseChatJobsTest.enc(FirebaseAddressUtil.URI_FIREBASE_ROOMS));
    }

    /**
     * Returns the active notification with this id, or null when none is posted.
     */
    static Notification posted(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return n.getNotification();
        return null;
    }

    /**
     * The colleague writes while the user is elsewhere: a notification names the colleague and
     * shows the text; its tap opens the room, which clears it; a message written while the user
     * is in the room shows there and posts no notification.
     */
    @Test
    public void peerMessageNotifiesAndTapOpensRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ContactJobsTest.signIn(FirebaseChatJobsTest.ME, "fb1234");
        Intent pushStart = null, next;
        // Intents read before the push START action are consumed and dropped.
        while (pushStart == null && (next = shadowOf(app).getNextStartedService()) != null)
            if ("kr.ne.pridania.SkyPush.action.START".equals(next.getAction())) pushStart = next;
        assertNotNull("MainActivity starts the push service", pushStart);
        // The push service runs with the intent MainActivity sent, so its connection can carry the
        // colleague's message; it is destroyed in the finally block.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class, pushStart).create().startCommand(0, 1);
        // Created without an intent; requests are fed one by one through deliverNotices.
        notice = Robolectric.buildService(MessageNoticeService.class).create();
        try {
            // The 1:1 room key is ME, an underscore, then PEER.
            String roomKey = FirebaseChatJobsTest.ME + "_" + FirebaseChatJobsTest.PEER;
            String text = "are you there " + System.nanoTime();
            peerSays(roomKey, text);
            // Polls for up to 20 s, draining the queue on each pass, until the receive request for
            // this room has been handled.
            assertTrue("the push reaches the notice service",
                    JobSupport.waitFor(() -> deliverNotices(roomKey, MessageNoticeService.ACTION_CHAT_MESSAGE_RECEIVE), 20000));
            // getSumOfString maps the room key to the notification id the test expects.
            int id = ChatUtils.getSumOfString(roomKey);
            Notification n = posted(id);
            assertNotNull("new-message notification", n);
            assertEquals(FirebaseChatJobsTest.PEER_NAME, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

            // The intent saved in the notification's PendingIntent shows where a tap goes.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(CheckJumpActivity.class.getName(), tap.getComponent().getClassName());
            Robolectric.buildActivity(CheckJumpActivity.class, tap).setup();
            // CheckJumpActivity forwards to the room; the started intent is read through main.
            Intent chat = JobSupport.waitForStarted(main, ChattingActivity.class, 5000);
            assertNotNull("the tap opens the room", chat);
            assertEquals(roomKey, chat.getStringExtra("roomKey"));
            ChattingActivity room = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
            // An empty action never matches a non-null one, so this call only runs the requests
            // queued on entering the room, and its result is ignored.
            deliverNotices(roomKey, "");
            assertEquals("entering the room clears its notification", null, posted(id));

            String inRoom = "and now " + System.nanoTime();
            peerSays(roomKey, inRoom);
            assertTrue("message shows in the open room",
                    JobSupport.waitFor(() -> FirebaseChatJobsTest.shows(room.findViewById(R.id.messagesListView), inRoom), 10000));
            // Waiting for the receive request to be handled makes sure the check below follows its
            // delivery; otherwise a missing notification could only mean it had not arrived yet.
            assertTrue(JobSupport.waitFor(() -> deliverNotices(roomKey, MessageNoticeService.ACTION_CHAT_MESSAGE_RECEIVE), 10000));
            assertEquals("no notification for the room the user is in", null, posted(id));
        } finally {
            push.destroy();
        }
    }
}

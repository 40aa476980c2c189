/*
 * Signs in as the Firebase-chat user and follows the path from the org chart to the colleague's
 * detail and on to the 1:1 room. Each hop is checked through the intent that the previous screen
 * started. The static helpers are shared with the other chat and contact tests. post sends a form
 * request to the local API and insists on a 200 answer, enc URL-encodes a form value, and peerSays
 * posts a message as the colleague. pickFromChart and pickPeer expand the Sales group and tap the
 * colleague, say sends a message from the open room, and shows checks a room's messages. Server
 * and Firebase answers arrive asynchronously, so each check waits through JobSupport.waitFor.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * The organization chart and chat over Firebase, signed in as a user of the local
 * API's Firebase-chat company (fbtester; fbpeer is the colleague in group Sales).
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseChatJobsTest {

    /**
     * ME and PEER are user ids on the local API. PEER_NAME is the colleague's display name, as the
     * chart rows and message backups show it.
     */
    static final String ME = "fbtester", PEER = "fbpeer", PEER_NAME = "Fire Peer";

    /**
     * Picks the colleague on an org chart as the user does: opens group Sales if its users are not
     * showing, then taps the colleague's row (shown as "name (ext)").
     */
    static boolean pickFromChart(ListView list) {
        // Builds each row fresh with getView instead of reading the list's children, so rows that
        // are off screen are checked too.
        Adapter a = list.getAdapter();
        int group = -1;
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            String g = ((TextView) row.findViewById(R.id.groupName)).getText().toString();
            String u = ((TextView) row.findViewById(R.id.childuserNameText)).getText().toString();
            // Matching on the "name (" prefix finds the colleague whatever extension follows.
            if (u.startsWith(PEER_NAME + " (")) {
                row.findViewById(R.id.addChatWrap).performClick();
                return true;
            }
            // Keeps the last row named Sales, which is the one tapped when the colleague was not
            // found.
            if ("Sales".equals(g)) group = i;
        }
        // Tapping the group's addChatWrap expands it and returns false, so the waitFor in pickPeer
        // calls again and finds the colleague once the group's users show.
        if (group >= 0) a.getView(group, null, list).findViewById(R.id.addChatWrap).performClick();
        return false;
    }

    public static void pickPeer(ListView org) {
        // Retries pickFromChart for up to 10000 ms until it has tapped the colleague.
        assertTrue("colleague listed in group Sales", JobSupport.waitFor(() -> pickFromChart(org), 10000));
    }

    static boolean shows(ListView messages, String text) {
        Adapter a = messages.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (text.equals(((ChatMessagesInfo) a.getItem(i)).chat_message)) return true;
        return false;
    }

    /** A request another user's app makes to the local API (form body); answers 200. */
    public static void post(String url, String body) throws Exception {
        // The cast requires an https URL. setDoOutput makes the request a POST with the form body.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        // Closing the body stream before reading the response code lets getResponseCode send the
        // request and read the answer.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test at the call site.
        assertEquals(200, c.getResponseCode());
    }

    public static String enc(String s) throws Exception {
        // Form encoding in UTF-8, so spaces become "+" and reserved characters become percent
        // escapes.
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Another user's message, sent the way the app sends one: through the API's chat route. */
    static void peerSays(String roomKey, String text) throws Exception {
        // Unlike groupRoomWithPeer, this post has no to_user or room_type: the room key alone
        // names an existing room.
        post(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/chat", "from_user=" + PEER + "&room_id=" + enc(roomKey)
                + "&msg_type=text&msg=" + enc(text) + "&url=" + enc(FirebaseAddressUtil.URI_FIREBASE_ROOMS));
    }

    /** Types a text into the open room and sends it, as the user does; it shows in the room. */
    static void say(ChattingActivity room, String text) {
        ((TextView) room.findViewById(R.id.editChatInput)).setText(text);
        room.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView messages = room.findViewById(R.id.messagesListView);
        // Returns only once the sent text is among the room's messages, or fails after 10000 ms.
        assertTrue("sent message shows", JobSupport.waitFor(() -> shows(messages, text), 10000));
    }

    /**
     * In one run of the program (the chat manager is one per process): the org chart
     * lists the colleague in group Sales, the detail shows the colleague's status live, its chat
     * button opens the 1:1 room, a text sent there shows, and the colleague's reply arrives.
     */
    @Test
    public void orgChartUserDetailChatSendsAndReceives() throws Exception {
        MainActivity main = ContactJobsTest.signIn(ME, "fb1234");
        OrganizationFragment2 chart = ContactJobsTest.page(main, R.string.action_mainmenu_organization, OrganizationFragment2.class);
        pickPeer(chart.getView().findViewById(R.id.org_list));
        Intent detail = JobSupport.waitForStarted(main, OrgUserDetailViewActivity.class, 3000);
        assertNotNull("user detail opens", detail);
        // The detail screen is expected to receive the colleague's id in its USER_ID extra.
        assertEquals(PEER, detail.getStringExtra(OrgUserDetailViewActivity.USER_ID));

        OrgUserDetailViewActivity view = Robolectric.buildActivity(OrgUserDetailViewActivity.class, detail).setup().get();
        // The colleague changes the status message on the phone; the open detail follows it live.
        String status = "in a meeting " + System.nanoTime();
        // Status changes go to the port 9850 API under company FIRECO, not to the 9852 chat route.
        post(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/update_description.json", "company=FIRECO&userid=" + PEER + "&description=" + enc(status));
        TextView desc = view.findViewById(R.id.userDesc);
        // The status text has to reach the already-open detail screen, and contentEquals compares
        // it with the view's CharSequence.
        assertTrue("presence shown", JobSupport.waitFor(() -> status.contentEquals(desc.getText()), 10000));
        assertEquals(View.VISIBLE, view.findViewById(R.id.present).getVisibility());

        view.findViewById(R.id.chatBtn).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("chat opens", chat);
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        String roomKey = chat.getStringExtra("roomKey");
        // The expected key puts ME first, so it is "fbtester_fbpeer".
        assertEquals("1:1 room of the two ids, sorted as the app sorts them", ME + "_" + PEER, roomKey);

        ChattingActivity room = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
        say(room, "hello " + System.nanoTime());
        String theirs = "reply " + System.nanoTime();
        peerSays(roomKey, theirs);
        // peerSays goes through the server, so the reply shows only if the open room receives it
        // live.
        assertTrue("peer's message arrives", JobSupport.waitFor(() -> shows(room.findViewById(R.id.messagesListView), theirs), 10000));
    }
}

package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * Jobs 8 and 9: the organization chart and chat over Firebase, signed in as a user of the local
 * API's Firebase-chat company (fbtester; fbpeer is the colleague in group Sales).
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseChatJobsTest {

    static final String ME = "fbtester", PEER = "fbpeer", PEER_NAME = "Fire Peer";

    /**
     * Picks the colleague on an org chart as the user does: opens group Sales if its users are not
     * showing, then taps the colleague's row (shown as "name (ext)").
     */
    static boolean pickFromChart(ListView list) {
        Adapter a = list.getAdapter();
        int group = -1;
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            String g = ((TextView) row.findViewById(R.id.groupName)).getText().toString();
            String u = ((TextView) row.findViewById(R.id.childuserNameText)).getText().toString();
            if (u.startsWith(PEER_NAME + " (")) {
                row.findViewById(R.id.addChatWrap).performClick();
                return true;
            }
            if ("Sales".equals(g)) group = i;
        }
        if (group >= 0) a.getView(group, null, list).findViewById(R.id.addChatWrap).performClick();
        return false;
    }

    static void pickPeer(ListView org) {
        assertTrue("colleague listed in group Sales", JobSupport.waitFor(() -> pickFromChart(org), 10000));
    }

    static boolean shows(ListView messages, String text) {
        Adapter a = messages.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (text.equals(((ChatMessagesInfo) a.getItem(i)).chat_message)) return true;
        return false;
    }

    /** Another user's message, sent the way the app sends one: through the API's chat route. */
    static void peerSays(String roomKey, String text) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://rtc.partner-one.example:9852/chat").openConnection();
        c.setDoOutput(true);
        String body = "from_user=" + PEER + "&room_id=" + URLEncoder.encode(roomKey, "UTF-8") + "&msg_type=text&msg="
                + URLEncoder.encode(text, "UTF-8") + "&url=" + URLEncoder.encode(FirebaseAddressUtil.URI_FIREBASE_ROOMS, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void orgChartUserDetailStartsChat() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = ContactJobsTest.signIn(ME, "fb1234");
        java.lang.reflect.Field dl = kr.ne.pridania.aar.LogHelper.class.getDeclaredField("DISPLAY_LOG"); dl.setAccessible(true); dl.set(null, true);
        OrganizationFragment2 org = ContactJobsTest.page(main, R.string.action_mainmenu_organization, OrganizationFragment2.class);
        pickPeer(org.getView().findViewById(R.id.org_list));
        Intent detail = JobSupport.waitForStarted(main, OrgUserDetailViewActivity.class, 3000);
        assertNotNull("user detail opens", detail);
        assertEquals(PEER, detail.getStringExtra(OrgUserDetailViewActivity.USER_ID));

        OrgUserDetailViewActivity view = Robolectric.buildActivity(OrgUserDetailViewActivity.class, detail).setup().get();
        view.findViewById(R.id.chatBtn).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("chat opens", chat);
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(PEER + "_" + ME, chat.getStringExtra("roomKey"));
    }

    @Test
    public void roomWithMemberSendsAndReceivesText() throws Exception {
        MainActivity main = ContactJobsTest.signIn(ME, "fb1234");
        ChattingRoomFragment rooms = ContactJobsTest.page(main, R.string.action_mainmenu_chactting, ChattingRoomFragment.class);
        assertNotNull("chat page opens", rooms);
        rooms.getView().findViewById(R.id.addChatBtn).performClick();
        Intent addIntent = JobSupport.waitForStarted(main, ChatAddMemberActivity2.class, 3000);
        ChatAddMemberActivity2 add = Robolectric.buildActivity(ChatAddMemberActivity2.class, addIntent).setup().get();
        OrganizationFragment2 picker = (OrganizationFragment2) add.getSupportFragmentManager().findFragmentByTag("selectChatUser");
        pickPeer(picker.getView().findViewById(R.id.org_list));
        add.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Add_Chat).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        Intent[] chat = {null};
        JobSupport.waitFor(() -> (chat[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        assertNotNull("chat room opens", chat[0]);
        ChattingActivity room = Robolectric.buildActivity(ChattingActivity.class, chat[0]).setup().get();
        ListView messages = room.findViewById(R.id.messagesListView);
        String mine = "hello " + System.nanoTime();
        ((TextView) room.findViewById(R.id.editChatInput)).setText(mine);
        room.findViewById(R.id.chat_msg_send_btn).performClick();
        assertTrue("sent message shows", JobSupport.waitFor(() -> shows(messages, mine), 10000));

        String theirs = "reply " + System.nanoTime();
        peerSays(chat[0].getStringExtra("roomKey"), theirs);
        assertTrue("peer's message arrives", JobSupport.waitFor(() -> shows(messages, theirs), 10000));
    }
}

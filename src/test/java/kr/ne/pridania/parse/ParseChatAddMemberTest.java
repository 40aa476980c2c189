/*
 * Checks the room drawer and its add-member flow on a Parse chat room with peer. Adding a member
 * to a one-to-one room starts a new group room, which the test opens from the recorded intent and
 * checks in the drawer, in the message list and in the ROOMS object on Parse. Adding a member from
 * inside that group then must update the same ROOMS object and the drawer. The picker screen is
 * never run: its result is handed back with receiveResult.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.R;

/** Job: the room drawer's member list and "add member", turning the room with peer into a group on Parse. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatAddMemberTest {

    /**
     * Collects the user ids shown in a member list; a list with no adapter yields an empty set,
     * and a set ignores order and duplicates.
     */
    private static Set<String> listed(ListView list) {
        Set<String> ids = new HashSet<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) ids.add(((ChatMenuMemberInfo) a.getItem(i)).userid);
        return ids;
    }

    @Test
    public void drawerListsMembersAndAddedMemberJoinsTheRoomOnParse() throws Exception {
        ParseChattingActivity room = ParseChatSendJobTest.openPeerRoom();
        room.findViewById(R.id.chatMenu).performClick();
        ListView members = room.findViewById(R.id.nowChatMemberList);
        // Opening the drawer with chatMenu is what fills nowChatMemberList.
        assertEquals(new HashSet<>(Arrays.asList("tester", "peer")), listed(members));

        room.findViewById(R.id.addMemberLayout).performClick();
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(ChatAddMemberActivity2.class.getName(), pick.getComponent().getClassName());
        // The picker is told which ids to leave out through the exclude_member extra.
        assertTrue("the room's members are left out of the picker",
                pick.getStringArrayListExtra("exclude_member").containsAll(Arrays.asList("tester", "peer")));
        ArrayList<String> added = new ArrayList<>(Arrays.asList("invitee"));
        // Stands in for the picker returning one chosen id.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", added));

        // Adding to a room with one peer starts a new chat screen rather than changing the current
        // one.
        Intent open = ParseJobs.nextStarted(RuntimeEnvironment.getApplication(), ParseChattingActivity.class, 5000);
        assertNotNull("the group room opens", open);
        // roomType on the intent marks the new room as a group.
        assertEquals("multiple", open.getStringExtra("roomType"));
        ParseChattingActivity group = Robolectric.buildActivity(ParseChattingActivity.class, open).setup().get();
        ListView groupMembers = group.findViewById(R.id.nowChatMemberList);
        assertEquals(new HashSet<>(Arrays.asList("tester", "peer", "invitee")), listed(groupMembers));

        String text = "welcome " + System.nanoTime();
        ((EditText) group.findViewById(R.id.editChatInput)).setText(text);
        group.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView messages = group.findViewById(R.id.messagesListView);
        assertTrue("the first text of the group comes back through Parse",
                ParseJobs.waitFor(() -> ParseJobs.listHolds(messages, text), 20000));

        // The sent text is unique, so the ROOMS object whose last_update_msg equals it is the
        // group just used.
        ParseObject saved = ParseQuery.getQuery("ROOMS").whereEqualTo("last_update_msg", text).getFirst();
        assertEquals("multiple", saved.getString("room_type"));
        List<Object> onParse = saved.getList("members");
        // The members list on Parse must hold exactly the three ids, compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("tester", "peer", "invitee")), new HashSet<>(onParse));

        // In the group (now on Parse) add member invites into the same room.
        group.findViewById(R.id.chatMenu).performClick();
        // This time the invite must go into the existing room, so its members are re-read from the
        // same object id.
        group.findViewById(R.id.addMemberLayout).performClick();
        Intent invite = shadowOf(group).getNextStartedActivityForResult().intent;
        shadowOf(group).receiveResult(invite, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result_add_member", new ArrayList<>(Arrays.asList("invitee2"))));
        Set<String> four = new HashSet<>(Arrays.asList("tester", "peer", "invitee", "invitee2"));
        assertTrue("the invited member joins the room on Parse", ParseJobs.waitFor(() -> {
            try {
                return four.equals(new HashSet<>(ParseQuery.getQuery("ROOMS").get(saved.getObjectId()).getList("members")));
            } catch (Exception e) {
                // A failed fetch counts as not yet and the poll goes on.
                return false;
            }
        }, 10000));
        assertTrue("the drawer lists the invited member", ParseJobs.waitFor(() -> {
            // The drawer is reopened on each poll so its list is rebuilt from the current members.
            group.findViewById(R.id.chatMenu).performClick();
            return four.equals(listed(groupMembers));
        }, 10000));
    }
}

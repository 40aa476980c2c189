/*
 * Tests the room's side menu: it lists member ids, and adding a colleague from it in a 1:1 room
 * opens a new group room of three, while in a group room it invites the colleague into that room.
 * drawer opens the menu and reads its adapter; addMember drives ChatAddMemberActivity2 and hands
 * its result back to the room with receiveResult. The room keys known before the first add are
 * kept, so newGroupRoom can tell the room made on the server from earlier ones; membership is
 * checked through the process-wide FirebaseChatManager.
 */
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

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;

/**
 * The room's side menu: it lists the members, and adding one from it turns a 1:1 room into a
 * new group room with the partner, and invites into a group room. fbthird and fbfourth are
 * colleagues in group Sales seeded for this test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomAddMemberJobsTest {

    /** The ids the open room's side menu lists, after opening it from the menu button. */
    static List<String> drawer(ChattingActivity room) {
        // Every call clicks the menu button again and then reads the adapter's userid values in
        // list order; the adapter is taken to be non-null.
        room.findViewById(R.id.chatMenu).performClick();
        Adapter a = ((ListView) room.findViewById(R.id.nowChatMemberList)).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) ids.add(((ChatMenuMemberInfo) a.getItem(i)).userid);
        return ids;
    }

    /** Taps "add member" in the side menu, ticks the colleague of this name and confirms the picker. */
    static void addMember(ChattingActivity room, String name) {
        // The add entry starts the picker for result; its intent is kept for receiveResult.
        room.findViewById(R.id.addMemberLayout).performClick();
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(ChatAddMemberActivity2.class.getName(), pick.getComponent().getClassName());
        ChatAddMemberActivity2 add = Robolectric.buildActivity(ChatAddMemberActivity2.class, pick).setup().get();
        // The org list sits in the picker's fragment tagged "selectChatUser".
        ListView org = ((OrganizationFragment2) add.getSupportFragmentManager().findFragmentByTag("selectChatUser")).getView().findViewById(R.id.org_list);
        // Each poll builds a fresh view for every row. A user row whose name starts with the given
        // name is ticked, and the poll stops. Otherwise the addChatWrap of the last row whose
        // group name is "Sales" is tapped and the poll runs again, for up to 10 s.
        assertTrue(name + " listed in group Sales", JobSupport.waitFor(() -> {
            Adapter a = org.getAdapter();
            int group = -1;
            for (int i = 0; a != null && i < a.getCount(); i++) {
                View row = a.getView(i, null, org);
                // The prefix is the name followed by " (". So "Fire" does not match a row reading
                // "Fire Third (…)", because after "Fire" comes " T", not " (".
                if (((TextView) row.findViewById(R.id.childuserNameText)).getText().toString().startsWith(name + " (")) {
                    row.findViewById(R.id.addChatWrap).performClick();
                    return true;
                }
                if ("Sales".contentEquals(((TextView) row.findViewById(R.id.groupName)).getText())) group = i;
            }
            // group holds the last matching index, or -1 when no Sales row exists; in that case
            // nothing is tapped.
            if (group >= 0) a.getView(group, null, org).findViewById(R.id.addChatWrap).performClick();
            return false;
        }, 10000));
        // The confirm button is in the action bar's custom view; clicking it sets RESULT_OK with
        // the picks.
        add.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Add_Chat).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    /**
     * User ids in the order getMembers returns them.
     */
    static List<String> members(RoomListInfo room) {
        List<String> ids = new ArrayList<>();
        for (ChattingMemberInfo m : room.getMembers()) ids.add(m.userid);
        return ids;
    }

    /** The group room of these members the app's chat manager sees on the server, not one of those before. */
    static RoomListInfo newGroupRoom(List<String> before, String... ids) {
        // Returns the first "multiple" room absent from before whose member ids have the same
        // count as ids and contain them all, in any order; it returns null if none is found yet.
        for (RoomListInfo r : FirebaseChatManager.getInstance(RuntimeEnvironment.getApplication()).getUIRoomList())
            if ("multiple".equals(r.getRoom_type()) && !before.contains(r.getRoom_key())
                    && members(r).size() == ids.length && members(r).containsAll(List.of(ids))) return r;
        return null;
    }

    @Test
    public void drawerListsMembersAndAddsOne() throws Exception {
        String me = FirebaseChatJobsTest.ME, peer = FirebaseChatJobsTest.PEER;
        ChattingActivity single = ChatImageJobsTest.openPeerRoom();
        FirebaseChatJobsTest.say(single, "hello " + System.nanoTime());
        // The 1:1 drawer must list ME first, then PEER.
        assertEquals(List.of(me, peer), drawer(single));
        List<String> before = new ArrayList<>();
        // Snapshot of the known room keys, so the group room made by the add can be told apart.
        for (RoomListInfo r : FirebaseChatManager.getInstance(single).getUIRoomList()) before.add(r.getRoom_key());

        // In a 1:1 room the pick opens a new group room of the three, made on the server.
        addMember(single, "Fire Third");
        // A one-element array lets the lambda store the intent it takes from the queue.
        Intent[] next = {null};
        JobSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        assertNotNull("group room opens", next[0]);
        assertEquals("multiple", next[0].getStringExtra("roomType"));
        ChattingActivity group = Robolectric.buildActivity(ChattingActivity.class, next[0]).setup().get();
        RoomListInfo[] made = {null};
        // Polls the chat manager's room list for up to 10 s until the server-made room of ME, PEER
        // and fbthird appears, and keeps it for its key.
        assertTrue("group room of the three on the server", JobSupport.waitFor(() -> (made[0] = newGroupRoom(before, me, peer, "fbthird")) != null, 10000));
        List<String> three = drawer(group);
        // Only ME's position is fixed; the other members are checked as a set.
        assertEquals(me, three.get(0));
        assertTrue(three.containsAll(List.of(peer, "fbthird")));

        // In a group room the pick is invited into it: a member on the server, a system message, a drawer row.
        addMember(group, "Fire Fourth");
        String key = made[0].getRoom_key();
        RoomListInfo[] now = {null};
        // Polls up to 10 s until the room read by key has fbfourth and exactly four members,
        // meaning it was invited into this room and no new room was made.
        assertTrue("invited on the server", JobSupport.waitFor(() -> (now[0] = FirebaseChatManager.getInstance(group).getChatRoomInfo(key)) != null
                && members(now[0]).contains("fbfourth") && members(now[0]).size() == 4, 10000));
        assertTrue("invitation shows", JobSupport.waitFor(() -> FirebaseChatJobsTest.shows(group.findViewById(R.id.messagesListView), "Fire Fourth invited"), 10000));
        // drawer clicks the menu button again on each poll, so the list is read fresh every time.
        assertTrue("drawer lists the new member", JobSupport.waitFor(() -> drawer(group).contains("fbfourth"), 10000));
    }
}

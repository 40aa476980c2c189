/*
 * Robolectric tests that drive the video conference screens through the ConferenceJobs rule and
 * ConferenceMember peers, polling asynchronous results with ConferenceJobs.tick until a condition
 * holds or a timeout passes. They cover creating and leaving a room with a peer, a double tap on
 * create, and flag queries on a member whose signalling is closed.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.FirebaseVideoSignalServer;
import kr.ne.pridania.MainMenuUI.VideoConference.CreateConferenceRoomActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.R;

/** Video conference: a room created from the tab, a member joins over Firebase signalling, the user leaves. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own rule instance.
     */
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void createJoinWithPeerAndLeave() throws Exception {
        // System.nanoTime keeps room titles distinct between runs, since rooms are matched by
        // title.
        c.createAndJoin("conf " + System.nanoTime());
        ConferenceMember peer = c.join("peer");
        // The peer must have answered the user tester and received an SDP offer; its event list is
        // the failure message.
        assertTrue(peer.events.toString(), peer.events.contains("answerTo:tester") && peer.events.contains("sdp:offer"));

        c.screen.findViewById(R.id.button_call_disconnect).performClick();
        // Leaving is asynchronous, so tick polls the peer's events for up to 5000 ms.
        assertTrue("member sees the user leave", ConferenceJobs.tick(() -> peer.events.contains("gone:tester"), 5000));
        assertTrue(c.screen.isFinishing());
    }

    /** Create tapped twice before the answer: one room, and the picker opened afterwards lists only the chosen member. */
    @Test
    public void createTappedTwiceMakesOneRoom() throws Exception {
        String title = "twice " + System.nanoTime();
        CreateConferenceRoomActivity create = Robolectric.buildActivity(CreateConferenceRoomActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.roomTitle)).setText(title);
        create.findViewById(R.id.addMemberBtn).performClick();
        // The picker result is fed back by hand with result_add_member holding only "peer".
        Intent pick = JobSupport.waitForStarted(create, ChatAddMemberActivity2.class, 2000);
        ArrayList<String> picked = new ArrayList<>();
        picked.add("peer");
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", picked));
        create.findViewById(R.id.createRoomBtn).performClick();
        // The second tap comes before the first create has finished, which is the case under test.
        create.findViewById(R.id.createRoomBtn).performClick();
        create.findViewById(R.id.addMemberBtn).performClick();
        Intent again = JobSupport.waitForStarted(create, ChatAddMemberActivity2.class, 2000);
        // Reopening the picker passes the chosen members as existed_member, so equality shows only
        // "peer" was kept.
        assertEquals(picked, again.getStringArrayListExtra("existed_member"));
        assertTrue("the room opens", ConferenceJobs.tick(create::isFinishing, 10000));
        // Inside assertFalse, the count of rooms with this title must stay at one or fewer for the
        // whole 3000 ms poll.
        assertFalse("a second room", ConferenceJobs.tick(() -> FirebaseChatManager.getInstance(create).video_getUIRoomList().stream()
                .filter(r -> title.equals(r.getChatRoomTitle())).count() > 1, 3000));
    }

    /** A member's signalling closed: its peer flag queries still answer, as for a member it no longer has. */
    @Test
    public void closedSignallingAnswersFlagQueries() throws Exception {
        ConferenceMember member = new ConferenceMember(c.main.getApplication(), "closed-" + System.nanoTime(), "peer");
        member.signal.close();
        // Closing is asynchronous; the test waits until the executor field reads null, and a
        // failed reflective read counts as not yet closed.
        assertTrue(ConferenceJobs.tick(() -> {
            try {
                return VideoCallJobTest.field(member.signal, FirebaseVideoSignalServer.class, "executor") == null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        member.client.close();
        // Both flags for tester must still come back true after signal and client are closed.
        assertTrue(member.signal.isRemoteVideoEnable("tester") && member.signal.isRemoteAudioEnable("tester"));
    }
}

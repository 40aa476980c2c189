package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.CreateConferenceRoomActivity;
import kr.ne.pridania.R;
import org.robolectric.shadows.ShadowToast;

/** The rules video conferences rest on: what creating a room requires, and one presence per user in a room. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceRulesTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    /** No title, then no member: each refused with its message, and no room is asked for. */
    @Test
    public void createRoomNeedsTitleAndMember() throws Exception {
        // The create screen is built with no intent; only its own checks are exercised.
        CreateConferenceRoomActivity create = Robolectric.buildActivity(CreateConferenceRoomActivity.class).setup().get();
        create.findViewById(R.id.createRoomBtn).performClick();
        // With no title, creating is refused with the no-title message.
        assertEquals(create.getString(R.string.video_conference_no_room_title), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.roomTitle)).setText("  x  ");
        // A title with text between spaces passes the title check, so the second refusal is for
        // the missing member.
        create.findViewById(R.id.createRoomBtn).performClick();
        assertEquals(create.getString(R.string.video_conference_no_member), ShadowToast.getTextOfLatestToast());
        // The screen stays open, since neither refusal asks for a room.
        assertEquals(Boolean.FALSE, create.isFinishing());
    }

    /** A user already present in a room's signalling is refused a second time. */
    @Test
    public void secondPresenceOfTheSameUserRefused() throws Exception {
        // The room key is made up and no room is created through the tab; only the room's
        // signalling is used.
        c.roomKey = "rules-" + System.nanoTime();
        ConferenceMember first = new ConferenceMember(c.main.getApplication(), c.roomKey, "peer");
        c.members.add(first);
        // The first is present once its presence is written and it follows the room's members.
        assertTrue(ConferenceJobs.tick(() -> {
            try {
                // A non-null memberRef is taken as the first member following the room's members.
                // Reflection failures count as "not yet".
                return VideoCallJobTest.field(first.signal, kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.FirebaseVideoSignalServer.class, "memberRef") != null;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // The same ID a second time in the same room.
        ConferenceMember second = new ConferenceMember(c.main.getApplication(), c.roomKey, "peer");
        c.members.add(second);
        // The refusal reaches the member as a Firebase error carrying the already-joined message.
        String refused = "error:" + c.main.getString(R.string.video_conference_already_join_in);
        assertTrue(second.events.toString(), ConferenceJobs.tick(() -> second.events.contains(refused), 10000));
    }
}

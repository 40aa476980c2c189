/*
 * Runs one whole conference session. A room is created and joined, a second member named "peer"
 * joins, and the test checks the signalling events that member recorded. The user then
 * disconnects, and the test waits for the member to see the departure.
 */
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
import kr.ne.pridania.R;

/** Video conference: a room created from the tab, a member joins over Firebase signalling, the user leaves. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void createJoinWithPeerAndLeave() throws Exception {
        c.createAndJoin("conf " + System.nanoTime());
        ConferenceMember peer = c.join("peer");
        // The event list is used as the failure message, so a missing offer or answer shows what
        // the member did record.
        assertTrue(peer.events.toString(), peer.events.contains("answerTo:tester") && peer.events.contains("sdp:offer"));

        c.screen.findViewById(R.id.button_call_disconnect).performClick();
        assertTrue("member sees the user leave", ConferenceJobs.tick(() -> peer.events.contains("gone:tester"), 5000));
        // Asserted without polling, so the screen must already be finishing by the time the member
        // has seen gone:tester.
        assertTrue(c.screen.isFinishing());
    }
}

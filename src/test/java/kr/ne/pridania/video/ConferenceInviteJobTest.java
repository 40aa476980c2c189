/*
 * Invites one member into a running conference and checks that member's admin-control record. The
 * test opens the member picker and answers it directly with a unique guest id. It then polls the
 * rule's control lookup until that guest has a record whose board_write is "0".
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.R;

/** Video conference invite: a member invited into a running room gets the admin controls the board needs. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceInviteJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void invitedMemberGetsAdminControls() throws Exception {
        c.createAndJoin("invite " + System.nanoTime());
        c.screen.findViewById(R.id.button_add_chat_member).performClick();
        Intent pick = JobSupport.waitForStarted(c.screen, ChatAddMemberActivity2.class, 2000);
        assertNotNull("member picker opened", pick);
        String invited = "guest" + System.nanoTime();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(invited);
        // The picker activity is never built: its RESULT_OK is injected with the chosen ids under
        // "result_add_member".
        shadowOf(c.screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_add_member", picked));
        assertTrue("the invited member has admin controls (board write allowed)", ConferenceJobs.tick(() -> {
            try {
                // An exception from the lookup counts as not yet, so the poll keeps retrying for
                // the full 10000 ms rather than failing on the first error.
                return c.control(invited) != null && "0".equals(c.control(invited).board_write);
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }
}

/*
 * Checks the admin controls of a video conference room from the creator's screen: the all-settings
 * popup locks the other member's mic, and then the admin role is handed to that member. The
 * ConferenceJobs rule creates and joins the room, adds the second member, and exposes the screen
 * and each member's control record, while ConferenceJobs.tick polls a condition until a timeout.
 * The admin badge view is read by its field name through VideoCallJobTest.field.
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

/** Video conference admin controls: the creator locks a member's mic and hands over the admin role. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceAdminJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void adminControlsMemberAndHandsOverAdmin() throws Exception {
        c.createAndJoin("admin " + System.nanoTime());
        c.join("peer");
        ConferenceActivity screen = c.screen;
        View adminImg = (View) VideoCallJobTest.field(screen, ConferenceActivity.class, "adminImg");
        // Waits for the badge to show first, so that the later check that it is GONE shows a real
        // change.
        assertTrue("the creator is admin", ConferenceJobs.tick(() -> adminImg.getVisibility() == View.VISIBLE, 5000));

        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.allSettingBtn).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) popup.findViewById(R.id.audio_switch)).setChecked(true);
        // Only the audio switch is turned on, so the member's record must show mute_disable "1"
        // while video_disable stays "0".
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("member's mic locked", ConferenceJobs.tick(() -> {
            // control reads the member's state, which may not exist yet; any exception counts as
            // "not yet", and the poll keeps going until ten seconds pass.
            try {
                AdminControlInfo peer = c.control("peer");
                return peer != null && "1".equals(peer.mute_disable) && "0".equals(peer.video_disable);
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.changeAdminBtn).performClick();
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the change makes the screen's admin id "peer" and hides the creator's badge;
        // both must hold together.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("admin handed to the member", ConferenceJobs.tick(() -> "peer".equals(screen.getAdminId())
                && adminImg.getVisibility() == View.GONE, 10000));
    }
}

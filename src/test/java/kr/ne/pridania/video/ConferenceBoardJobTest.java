/*
 * Checks that the admin option for a drawing board, once its confirm dialog is accepted, places
 * DrawingBoradFragment in the board container and makes that container visible. The room comes
 * from the ConferenceJobs rule with only the creator joined, so no second member is needed, and
 * ConferenceJobs.tick polls for the result.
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
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingBoradFragment;
import kr.ne.pridania.R;

/** Video conference drawing board: a board page made in the room opens the board for it. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBoardJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void newBoardPageOpensTheBoard() throws Exception {
        c.createAndJoin("board " + System.nanoTime());
        ConferenceActivity screen = c.screen;
        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.drawBoardBtn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The board opens only after the confirm dialog's positive button, and the page is made in
        // the room before the fragment is shown, hence a poll of up to ten seconds rather than an
        // immediate check.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("board shown", ConferenceJobs.tick(() -> screen.getSupportFragmentManager().findFragmentById(R.id.drawing_fragement_container) instanceof DrawingBoradFragment
                && screen.findViewById(R.id.drawing_fragement_container).getVisibility() == View.VISIBLE, 10000));
    }
}

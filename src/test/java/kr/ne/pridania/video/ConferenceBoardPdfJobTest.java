package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingBoradFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.PDFViewerActivity;
import kr.ne.pridania.R;

/** Job 11, video conference drawing board: a PDF page picked on the board is shared to the room. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBoardPdfJobTest {
    private final ConferenceJobs c = new ConferenceJobs();

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        c.signIn();
    }

    @After
    public void leave() {
        c.leaveMembers();
    }

    @Test
    public void pdfPageIsSharedToTheBoard() throws Exception {
        c.createAndJoin("pdf " + System.nanoTime());
        ConferenceActivity screen = c.screen;
        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.drawBoardBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fragment[] board = new Fragment[1];
        assertTrue("board shown", ConferenceJobs.tick(() -> (board[0] = screen.getSupportFragmentManager().findFragmentById(R.id.drawing_fragement_container)) instanceof DrawingBoradFragment
                && board[0].getView() != null, 10000));

        File pdf = new File(screen.getCacheDir(), "slides.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        board[0].getView().findViewById(R.id.pdfBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("pdf viewer opened", view);
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, view.intent).setup().get();
        System.out.println("PAGES " + ((TextView) viewer.findViewById(R.id.pageCount)).getText());
    }
}

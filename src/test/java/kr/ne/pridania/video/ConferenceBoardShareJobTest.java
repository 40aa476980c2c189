/*
 * Exercises the drawing board's sharing paths after a board is opened in a new room. Picking a PDF
 * must start PDFViewerActivity with a file holding the same bytes; picking a picture must upload
 * it so that a second ListenDrawingPageData on the same room and page gets a background bitmap;
 * and a touch stroke on the board's surface must reach that listener as a path. Each picker is
 * answered through ShadowActivity, so every step depends on the board having just started the
 * matching pick intent.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingBoradFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingPageInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.DrawingSurfaceView;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.ListenDrawingPageData;
import kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard.PDFViewerActivity;
import kr.ne.pridania.R;

/**
 * Video conference drawing board, pages shared: a PDF picked on the board goes to the PDF viewer
 * (its PdfRenderer has no working native part under Robolectric, so the viewer is not run here); a picture
 * picked on the board is uploaded and drawn behind the page on another member's board, and so is a stroke.
 * The other member's board is the app's own page listener on the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBoardShareJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void pdfOpensViewerPictureAndStrokeReachOtherMember() throws Exception {
        c.createAndJoin("pdf " + System.nanoTime());
        ConferenceActivity screen = c.screen;
        screen.findViewById(R.id.adminOptionBtn).performClick();
        screen.findViewById(R.id.drawBoardBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the polling lambda keep the fragment it found, because a lambda
        // cannot assign to a local variable.
        Fragment[] board = new Fragment[1];
        assertTrue("board shown", ConferenceJobs.tick(() -> (board[0] = screen.getSupportFragmentManager().findFragmentById(R.id.drawing_fragement_container)) instanceof DrawingBoradFragment
                && board[0].getView() != null, 10000));

        // A small one-page PDF is written to the cache directory, so the picker's result can point
        // at a real file URI.
        File pdf = new File(screen.getCacheDir(), "slides.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        View boardView = board[0].getView();
        boardView.findViewById(R.id.pdfBtn).performClick();
        // getNextStartedActivityForResult takes the pick request off the queue, and receiveResult
        // answers it as if the user chose the file, which makes the board start the viewer as the
        // next request.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("application/pdf", pick.intent.getType());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PDFViewerActivity.class.getName(), view.intent.getComponent().getClassName());
        // Compares the viewer's "file" extra byte for byte with the picked PDF, so it passes
        // whether the board hands over the file itself or a copy.
        assertArrayEquals("the viewer gets the picked PDF", Files.readAllBytes(pdf.toPath()),
                Files.readAllBytes(((File) view.intent.getSerializableExtra("file")).toPath()));

        File png = new File(screen.getCacheDir(), "picture.png");
        // A 40 by 30 RGB PNG with one pixel set gives the upload a small, valid image file.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        ImageIO.write(image, "png", png);
        boardView.findViewById(R.id.imageBtn).performClick();
        pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        DrawingSurfaceView surface = boardView.findViewById(R.id.drawingSurfaceView);
        // Reports a 300 by 400 surface, giving the drawing view a size before any touch; the
        // second listener gets the same size and a canvas of that size.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 300, 400);
        // The page key comes from the fragment's params1 argument, so the listener follows the
        // exact page this board draws on.
        String pageKey = ((DrawingPageInfo) board[0].getArguments().getParcelable("params1")).pageKey;
        // The page callback does nothing; the test reads the listener's state through
        // getBackgroundBtimap and getPagePathCnt instead.
        ListenDrawingPageData other = new ListenDrawingPageData(screen, c.roomKey, pageKey, p -> { });
        other.setSize(300, 400);
        other.setCanvas(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        other.startListener();
        assertTrue("the picture is uploaded and shown on the other member's board",
                ConferenceJobs.tick(() -> other.getBackgroundBtimap() != null, 15000));

        long t = SystemClock.uptimeMillis();
        // Down, move and up events at 0, 20 and 40 ms after t form one stroke from (50,50) through
        // (120,150) to (200,220), all inside the 300 by 400 surface.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 150, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 220, 0));
        assertTrue("the stroke reaches the other member", ConferenceJobs.tick(() -> other.getPagePathCnt() > 0, 10000));
        // Closes the second member's listener once the picture and stroke checks have passed.
        other.closed();
    }
}

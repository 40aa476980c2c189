/*
 * Opens a 1:1 room the way a user does (sign in, org chart, colleague detail, chat button) and
 * checks that a photo chosen through the system picker is uploaded, shows as an image row, and
 * opens the detail viewer, whose download button hands the image's address to DownloadManager.
 * openPeerRoom, attach and rowOfType are package helpers that the other chat tests share. The
 * picker's answer is played by the test: a small JPEG is written to the cache, exposed through a
 * FileProvider uri, and returned with receiveResult.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatDetailView.DetailViewActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.contacts.ContactJobsTest;

/** Chat over Firebase: an image from the photo picker, shown in the room, then in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageJobsTest {

    /** Opens the 1:1 room with the colleague from the org chart's user detail, as the user does. */
    static ChattingActivity openPeerRoom() throws Exception {
        // Signs in as the shared ME account.
        MainActivity main = ContactJobsTest.signIn(FirebaseChatJobsTest.ME, "fb1234");
        OrganizationFragment2 chart = ContactJobsTest.page(main, R.string.action_mainmenu_organization, OrganizationFragment2.class);
        // pickPeer taps the colleague's row in the org list; this opens the user detail from main.
        FirebaseChatJobsTest.pickPeer(chart.getView().findViewById(R.id.org_list));
        Intent detail = JobSupport.waitForStarted(main, OrgUserDetailViewActivity.class, 3000);
        OrgUserDetailViewActivity view = Robolectric.buildActivity(OrgUserDetailViewActivity.class, detail).setup().get();
        view.findViewById(R.id.chatBtn).performClick();
        // The chat button's intent is read from the application's started-activity queue and then
        // built as the room.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("chat opens", chat);
        return Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
    }

    /** Opens the attachment panel and taps one of its entries. */
    static void attach(ChattingActivity room, int entry) {
        // The panel's entries may not exist until it is shown, so this waits up to 3 s for the
        // entry's view before clicking it.
        room.findViewById(R.id.plusButtonWrap).performClick();
        assertTrue("attachment panel shows", JobSupport.waitFor(() -> room.findViewById(entry) != null, 3000));
        room.findViewById(entry).performClick();
    }

    /**
     * Walks the rows from last to first, so the newest match wins. A null origin accepts any file
     * name, and a row counts only once its message starts with "http". A null adapter sets the
     * start to -1, so the loop never runs and -1 is returned.
     */
    static int rowOfType(ListView messages, String type, String origin) {
        Adapter a = messages.getAdapter();
        for (int i = a == null ? -1 : a.getCount() - 1; i >= 0; i--) {
            ChatMessagesInfo m = (ChatMessagesInfo) a.getItem(i);
            if (type.equals(m.getMessage_type()) && (origin == null || origin.equals(m.getOriginFileName()))
                    && m.getMessage() != null && m.getMessage().startsWith("http")) return i;
        }
        return -1;
    }

    /**
     * The photo entry asks the system picker for images; the JPEG picked is thumbnailed, uploaded
     * and shows as an image message; tapping it opens the viewer on that image, whose download is
     * handed to the system's DownloadManager.
     */
    @Test
    public void imageFromPickerShowsAndOpensInViewer() throws Exception {
        ChattingActivity room = openPeerRoom();
        attach(room, R.id.add_photo_menu);
        // The picker must be started for result; this intent is kept so the reply reaches that
        // request.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // nanoTime keeps the file name unique across runs.
        String name = "photo" + System.nanoTime() + ".jpg";
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 64×48 bitmap, compressed to JPEG at quality 90, stands for the picked photo.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A FileProvider content uri is returned, as a document picker would return one, rather
        // than a raw file path.
        Uri uri = CommUtil.getUriFromFileProvider(room, jpeg);
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ListView messages = room.findViewById(R.id.messagesListView);
        // Allows up to 20 s for thumbnailing and upload before the image row carries an http
        // address.
        assertTrue("image message shows", JobSupport.waitFor(() -> rowOfType(messages, "image", null) >= 0, 20000));

        int row = rowOfType(messages, "image", null);
        ContactJobsTest.tapRow(messages, row);
        // ListView children exist only for visible rows, so the child index is the adapter
        // position minus the first visible one; for example, row 12 with 8 first visible is child
        // 4.
        android.view.View rowView = messages.getChildAt(row - messages.getFirstVisiblePosition());
        rowView.findViewById(R.id.imgRightMessage).performClick();
        Intent viewer = JobSupport.waitForStarted(room, DetailViewActivity.class, 3000);
        assertNotNull("viewer opens", viewer);
        String url = ((ChatMessagesInfo) messages.getAdapter().getItem(row)).getMessage();
        // The viewer gets the message's stored URL in the "detail_thumb_image" extra.
        assertEquals(url, viewer.getStringExtra("detail_thumb_image"));

        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, viewer).setup().get();
        assertTrue("viewer stays open on the image", !detail.isFinishing());
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download click is repeated on each poll until the shadow DownloadManager records a
        // request, for up to 10 s.
        JobSupport.waitFor(() -> {
            detail.findViewById(R.id.download).performClick();
            return shadowOf(dm).getRequestCount() > 0;
        }, 10000);
        // Exactly one request is required, so an extra enqueue fails the test.
        assertEquals("download handed to DownloadManager", 1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // If no request is stored under index 0, index 1 is tried.
        if (request == null) request = shadowOf(dm).getRequest(1);
        assertEquals("the image's own address", Uri.parse(url), shadowOf(request).getUri());
    }
}

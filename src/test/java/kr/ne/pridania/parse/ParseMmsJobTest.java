/*
 * Checks that a picked image travels from the document picker through upload into the message
 * room, for both the server SMS screen and the MO SMS screen, which share sendImageToNewNumber.
 * The flow composes to a fresh number and answers the picker intent with a JPEG written to the
 * cache directory and exposed through the app's file provider. It waits for the attachment view,
 * sends with a text, then polls the room's list for the stored MMS and downloads its upload path
 * to decode the image. A third test picks a file whose name ends in ".PNG" and checks the
 * attachment's tag uses a ".jpg" name.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

/** Jobs: server MMS and MO MMS, an image from the picker uploaded, sent and read back from Parse. */
@RunWith(RobolectricTestRunner.class)
public class ParseMmsJobTest {

    /**
     * Runs before each test method, so each starts from ParseJobs' file-provider setup, which the
     * picked-file uris go through.
     */
    @Before
    public void freshFileProvider() throws Exception {
        ParseJobs.freshFileProvider();
    }

    @Test
    public void composeMmsWithImageAndSeeItInTheRoom() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        sendImageToNewNumber(main, ParseSmsActivity.class);
    }

    @Test
    public void composeMoMmsWithImageAndSeeItInTheRoom() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_mo_sms);
        sendImageToNewNumber(main, ParseMoSmsActivity.class);
    }

    /** A picked image whose name ends in upper-case ".PNG" is attached under a ".jpg" name, not refused as broken. */
    @Test
    public void upperCasePngImageIsAttached() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        // The number is "0108" plus the first 7 digits of nanoTime's decimal text; for example,
        // 123456789012 gives "01081234567".
        ParseSmsActivity sms = ParseJobs.composeTo(main, R.id.addChatBtn, ParseSmsActivity.class, "0108" + String.valueOf(System.nanoTime()).substring(0, 7));

        sms.findViewById(R.id.chat_attach_send_btn).performClick();
        sms.findViewById(R.id.add_photo_menu).performClick();
        // The photo menu starts the picker for a result; Robolectric records it without running
        // it, and the test answers it below.
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        File png = new File(sms.getCacheDir(), "shot" + System.nanoTime() + ".PNG");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366aa);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the cache file's file-provider uri, standing where a picker would
        // return a content uri.
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CommUtil.getUriFromFileProvider(sms, png)));
        LinearLayout attached = sms.findViewById(R.id.attachFileLinearLayout);
        assertTrue("the .PNG image is attached", ParseJobs.waitFor(() -> attached.getChildCount() == 1, 10000));
        // The attachment row's tag holds the name the app gives the file: the picked name with
        // ".PNG" replaced by ".jpg", for example shot42.PNG becomes shot42.jpg.
        assertEquals(png.getName().replace(".PNG", ".jpg"), attached.getChildAt(0).getTag());
    }

    /**
     * New message, a typed number, a photo from the picker and a text, send: the image is uploaded
     * to the API, and the MMS shows in its room with the image's address, which serves the image.
     */
    private static <T extends Activity> void sendImageToNewNumber(MainActivity main, Class<T> screen) throws Exception {
        T sms = ParseJobs.composeTo(main, R.id.addChatBtn, screen, "0108" + String.valueOf(System.nanoTime()).substring(0, 7));

        sms.findViewById(R.id.chat_attach_send_btn).performClick();
        sms.findViewById(R.id.add_photo_menu).performClick();
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        // The picker must be the document picker, which returns a content uri.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File jpeg = new File(sms.getCacheDir(), "mms" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33aa66);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = CommUtil.getUriFromFileProvider(sms, jpeg);
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        LinearLayout attached = sms.findViewById(R.id.attachFileLinearLayout);
        // Exactly one child in the attachment strip means the picked image was accepted and is the
        // only attachment queued.
        assertTrue("the picked image is attached", ParseJobs.waitFor(() -> attached.getChildCount() == 1, 10000));

        String text = "mms " + System.nanoTime();
        ((EditText) sms.findViewById(R.id.editChatInput)).setText(text);
        sms.findViewById(R.id.chat_msg_send_btn).performClick();

        ListView list = sms.findViewById(R.id.messagesListView);
        ChatMessagesInfo[] seen = new ChatMessagesInfo[1];
        assertTrue("the MMS shows in its room with its image, read from Parse", ParseJobs.waitFor(() -> {
            Adapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                Object o = a.getItem(i);
                if (!(o instanceof ChatMessagesInfo)) continue;
                ChatMessagesInfo m = (ChatMessagesInfo) o;
                // Requiring a message key that differs from the client key separates the entry
                // keyed by the server from one keyed only on the client. There must also be
                // exactly one attachment; if several rows match, the last one wins, because the
                // loop does not break.
                if (text.equals(m.getMessage()) && "mms".equals(m.getMessage_type()) && m.getMessage_key() != null
                        && !m.getMessage_key().equals(m.getClient_key()) && m.getMmsAttachInfos() != null
                        && m.getMmsAttachInfos().size() == 1) seen[0] = m;
            }
            return seen[0] != null;
        }, 20000));
        ChatMessagesInfo.MMSAttachInfo image = seen[0].getMmsAttachInfos().get(0);
        assertEquals("image", image.type);
        // The stored attachment keeps the picked file's name as origin_name.
        assertEquals(jpeg.getName(), image.origin_name);
        // Downloading upload_path and finding a bitmap 80 px wide proves that the message's
        // address serves the uploaded picture.
        try (InputStream in = new URL(image.upload_path).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertNotNull("the API serves the uploaded image at the message's address", served);
            assertEquals(80, served.getWidth());
        }
    }
}

/*
 * Runs one scenario in both the SMS and the MO SMS room: compose to a new number, send a text,
 * attach a camera photo and send it as an MMS, then search the room. cameraAndSearch drives every
 * step in order on the screen that ParseJobs.composeTo returns. find is the poll condition and
 * matches a message only once Parse's copy, whose message key differs from its client key, is in
 * the list. The FileProvider cache is cleared before each test, because the provider keeps the
 * roots of the first install it saw.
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
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;

/** Jobs: in an SMS and an MO room, a camera photo sent as MMS, and the room's word search. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsCameraSearchTest {

    @Before
    public void freshFileProvider() throws Exception {
        ParseJobs.freshFileProvider();
    }

    @Test
    public void smsRoomCameraPhotoAndSearch() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        // The two tests differ only in the drawer entry opened and the room screen class passed
        // on.
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        cameraAndSearch(main, ParseSmsActivity.class);
    }

    @Test
    public void moRoomCameraPhotoAndSearch() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_mo_sms);
        cameraAndSearch(main, ParseMoSmsActivity.class);
    }

    /**
     * A text to a new number opens the room; the camera's photo goes out as an MMS that comes back
     * with the uploaded image; a search for the text's word lists it and jumps to it highlighted,
     * a word not in the room finds nothing, and closing the search restores the room.
     */
    private static <T extends Activity> void cameraAndSearch(MainActivity main, Class<T> screen) throws Exception {
        // The number is 0106 plus the first seven digits of nanoTime, so it differs from run to
        // run.
        T sms = ParseJobs.composeTo(main, R.id.addChatBtn, screen, "0106" + String.valueOf(System.nanoTime()).substring(0, 7));
        // word is unique per run so that the search later finds exactly one message, and text
        // embeds it after "first".
        String word = "kw" + System.nanoTime(), text = "first " + word;
        ((EditText) sms.findViewById(R.id.editChatInput)).setText(text);
        sms.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView list = sms.findViewById(R.id.messagesListView);
        assertTrue("the text shows in its room", ParseJobs.waitFor(() -> ParseJobs.listHolds(list, text), 20000));

        // Camera: the app hands the camera an output address; the camera writes its photo there.
        sms.findViewById(R.id.chat_attach_send_btn).performClick();
        sms.findViewById(R.id.add_camera_menu).performClick();
        // Camera use first goes through the permission activity, which is built and set up here;
        // the camera intent is read only after that.
        Intent permission = JobSupport.waitForStarted(sms, TedPermissionActivity.class, 3000);
        assertNotNull("the camera asks for its permission", permission);
        Robolectric.buildActivity(TedPermissionActivity.class, permission).setup();
        Intent camera = shadowOf(sms).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT carries the address the app chose for the photo. The test writes an 80 by
        // 60 JPEG there as the camera would, then reports RESULT_OK with no data intent.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = sms.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(sms).receiveResult(camera, Activity.RESULT_OK, null);
        LinearLayout attached = sms.findViewById(R.id.attachFileLinearLayout);
        // One child in the attach layout means the photo from the output address was attached.
        assertTrue("the photo is attached", ParseJobs.waitFor(() -> attached.getChildCount() == 1, 10000));
        String caption = "photo " + System.nanoTime();
        ((EditText) sms.findViewById(R.id.editChatInput)).setText(caption);
        sms.findViewById(R.id.chat_msg_send_btn).performClick();
        ChatMessagesInfo[] mms = new ChatMessagesInfo[1];
        // The caption's message must come back typed mms with exactly one attach entry before its
        // upload path is read below.
        assertTrue("the MMS with the photo comes back from Parse", ParseJobs.waitFor(
                () -> (mms[0] = find(list, caption)) != null && "mms".equals(mms[0].getMessage_type())
                        && mms[0].getMmsAttachInfos() != null && mms[0].getMmsAttachInfos().size() == 1, 20000));
        try (InputStream in = new URL(mms[0].getMmsAttachInfos().get(0).upload_path).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertNotNull("the API serves the photo at the message's address", served);
            // Decoding the served file and finding the width of 80 shows that the image served is
            // the one the test wrote.
            assertEquals(80, served.getWidth());
        }

        // Search: a word of the first message lists one hit; the hit opens highlighted.
        sms.findViewById(R.id.searchBtn).performClick();
        EditText search = sms.findViewById(R.id.searchInputEdit);
        assertTrue(sms.findViewById(R.id.searcInputWrap).isShown());
        search.setText(word);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView desc = sms.findViewById(R.id.searchResultDesc);
        // The expected description is the chat_search_result_desc format filled with a count of 1.
        String one = String.format(sms.getString(R.string.chat_search_result_desc), 1);
        assertTrue("the search lists the one message with the word", ParseJobs.waitFor(() -> one.equals(desc.getText().toString()), 15000));
        ListView results = sms.findViewById(R.id.searchResultList);
        // Tapping the first result should move the room to the first message and mark it with
        // search mode and the searched word.
        results.performItemClick(null, 0, 0);
        assertTrue("the room moves to the hit, highlighted", ParseJobs.waitFor(() -> {
            ChatMessagesInfo hit = find(list, text);
            return hit != null && hit.isSearchMode() && word.equals(hit.getSearchWord());
        }, 15000));
        assertTrue("the caption is not highlighted", !find(list, caption).isSearchMode());

        // A fresh nanoTime word cannot occur in the room, so the search must answer with the
        // no-result toast.
        search.setText("absent" + System.nanoTime());
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String none = sms.getString(R.string.contact_no_search_result);
        assertTrue("an absent word finds nothing", ParseJobs.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 15000));

        // Exiting the search hides its input and its open button and brings back the chat input.
        sms.findViewById(R.id.searchExitArrowBtn).performClick();
        assertEquals(View.GONE, sms.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.GONE, sms.findViewById(R.id.searchOpenBtn).getVisibility());
        assertEquals(View.VISIBLE, sms.findViewById(R.id.chatInputWrap).getVisibility());
        assertTrue("closing the search clears the highlight", !find(list, text).isSearchMode());
    }

    /** The message with this text as read from Parse, or null. */
    private static ChatMessagesInfo find(ListView list, String text) {
        // Scans from the top and returns the first match, or null when there is no adapter. A
        // message key equal to the client key marks the screen's own placeholder, which is
        // skipped.
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof ChatMessagesInfo && text.equals(((ChatMessagesInfo) o).getMessage())
                    && ((ChatMessagesInfo) o).getMessage_key() != null
                    && !((ChatMessagesInfo) o).getMessage_key().equals(((ChatMessagesInfo) o).getClient_key())) return (ChatMessagesInfo) o;
        }
        return null;
    }
}

/*
 * Checks two chat attachments against the Firebase-backed room. One is a video picked through the
 * document picker, previewed and sent; the other is a web page captured, checked and sent as an
 * image. Each activity in the chain is built from the intent the previous one started, and its
 * result is fed back with receiveResult, so the room gets the same hand-offs as on a device.
 * stored finds the returned message after a saved row index, and served fetches the uploaded bytes
 * to prove the file reached the server.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatAddExtraVideo.VideoSendPreViewActivity;
import kr.ne.pridania.FirebaseChat.ChatAddExtraWebCapture.WebViewCaptureActivity;
import kr.ne.pridania.FirebaseChat.ChatAddExtraWebCapture.WebViewCaptureCheckActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.Util.CommUtil;

/** Chat over Firebase: a video from the picker after its preview, and a web page capture, each sent into the room. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatCaptureJobsTest.FramedWebView.class)
public class ChatCaptureJobsTest {

    /**
     * The host's WebView engine is a no-op that keeps no frame (WebView.setFrame is the engine's),
     * so a page would never have a size to capture; a device's engine takes the frame its layout gives.
     */
    @Implements(WebView.class)
    public static class FramedWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands for, injected by Robolectric.
         */
        @RealObject WebView view;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The @Direct reflector calls View's own setFrame on the real object, skipping the
            // shadow, so the frame the layout gives is stored and the page gets a width and
            // height.
            return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface ViewFrame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }

    /** The row of a message of that type after the given row, as the Firebase store sent it back, or -1. */
    static int stored(ListView messages, int after, String type, String origin) {
        // Scanning starts after `after`, so -1 searches from row 0. Only rows that isFirebaseOK
        // marks count, and a null origin accepts any file name.
        Adapter a = messages.getAdapter();
        for (int i = after + 1; a != null && i < a.getCount(); i++) {
            ChatMessagesInfo m = (ChatMessagesInfo) a.getItem(i);
            if (m.isFirebaseOK() && type.equals(m.getMessage_type()) && (origin == null || origin.equals(m.getOriginFileName()))) return i;
        }
        return -1;
    }

    /** The uploaded file the message names, read back from the server. */
    static byte[] served(ListView messages, int row) throws Exception {
        // The message text holds the URL of the uploaded file, and openStream fetches it whole.
        return new URL(((ChatMessagesInfo) messages.getAdapter().getItem(row)).getMessage()).openStream().readAllBytes();
    }

    /**
     * The video entry asks the document picker for a video; the preview shows its first frame,
     * its send button has the video and its thumbnail uploaded, and the video message comes back
     * from the Firebase store. The web-capture entry opens the start page the API answers for the
     * company; the page captured is checked, uploaded and comes back as an image message.
     */
    @Test
    public void videoAndWebCaptureSent() throws Exception {
        ChattingActivity room = ChatImageJobsTest.openPeerRoom();
        ListView messages = room.findViewById(R.id.messagesListView);
        // This is the last row index before sending, or -1 when there is no adapter, so only later
        // messages are searched.
        int start = messages.getAdapter() == null ? -1 : messages.getAdapter().getCount() - 1;

        ChatImageJobsTest.attach(room, R.id.add_video_menu);
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // nanoTime makes the file name unique, so matching on the origin name finds this run's
        // video. The content is plain text, which is enough for the byte check later.
        String name = "clip" + System.nanoTime() + ".mp4";
        byte[] clip = ("mp4 clip " + name).getBytes();
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(picked.toPath(), clip);
        // The host's media decoder: the first frame of the copy the app makes in its cache.
        File copy = new File(room.getExternalCacheDir() != null ? room.getExternalCacheDir() : room.getCacheDir(), name);
        ShadowMediaMetadataRetriever.addFrame(room, Uri.fromFile(copy), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // This simulates the picker's answer: a FileProvider URI for the written file, returned to
        // the room's pending request.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CommUtil.getUriFromFileProvider(room, picked)));

        Intent previewIntent = JobSupport.waitForStarted(room, VideoSendPreViewActivity.class, 3000);
        assertNotNull("preview opens", previewIntent);
        VideoSendPreViewActivity preview = Robolectric.buildActivity(VideoSendPreViewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.transOK).performClick();
        // The preview must finish with RESULT_OK, and its result intent is then given to the room
        // as the answer to the preview request.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(room).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue("video message comes back", JobSupport.waitFor(() -> stored(messages, start, "video", name) >= 0, 20000));
        // The served bytes must equal the written text exactly.
        assertEquals("the video reached the server", new String(clip), new String(served(messages, stored(messages, start, "video", name))));

        // A new starting row, so the video message is not mistaken for the capture.
        int before = messages.getAdapter().getCount() - 1;
        ChatImageJobsTest.attach(room, R.id.add_web_capture_menu);
        Intent webIntent = JobSupport.waitForStarted(room, WebViewCaptureActivity.class, 3000);
        assertNotNull("web capture opens", webIntent);
        WebViewCaptureActivity web = Robolectric.buildActivity(WebViewCaptureActivity.class, webIntent).setup().get();
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        assertTrue("the start page the API answers loads", JobSupport.waitFor(() -> page.getLastLoadedUrl() != null, 10000));
        // The start page comes from the API, and with no page set for the company the default site
        // is expected.
        assertEquals("no page set for the company: the default site", "https://naver.com/", page.getLastLoadedUrl());
        // Fires the page-load client callbacks as a finished load would, after which the URL field
        // must show the loaded address.
        page.performSuccessfulPageLoadClientCallbacks();
        assertEquals("https://naver.com/", ((TextView) web.findViewById(R.id.inputURLEdit)).getText().toString());
        web.findViewById(R.id.captureWebWrap).performClick();
        Intent checkIntent = JobSupport.waitForStarted(web, WebViewCaptureCheckActivity.class, 3000);
        assertNotNull("capture check opens", checkIntent);
        WebViewCaptureCheckActivity check = Robolectric.buildActivity(WebViewCaptureCheckActivity.class, checkIntent).setup().get();
        assertNotNull("the capture shows", ((ImageView) check.findViewById(R.id.captureView)).getDrawable());
        check.findViewById(R.id.sendOK).performClick();
        // The check's result goes back to the capture activity, which must then finish with
        // RESULT_OK; that result is handed on to the room.
        shadowOf(web).receiveResult(checkIntent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        shadowOf(room).receiveResult(webIntent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertTrue("capture comes back as an image", JobSupport.waitFor(() -> stored(messages, before, "image", null) >= 0, 20000));
        // Any image message after before counts, with no origin filter. Since the capture's bytes
        // aren't known here, the served file only has to be non-empty.
        assertTrue("the capture reached the server", served(messages, stored(messages, before, "image", null)).length > 0);
    }
}

/*
 * Drives two notice flows end to end through the real screens. The first posts a notice with one
 * attached file straight to the server, logs in, finds the notice's row by its unique subject,
 * opens it and taps the attachment until the download-success toast appears. The second hands an
 * admin message to the push listener service, picks out the notice-service start that it causes,
 * and runs that service. It then follows the posted notification's content intent into the display
 * activity and closes it.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Common.NotiDisplayActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Notice.NoticeFragment2;
import kr.ne.pridania.MainMenuUI.Notice.NoticeListInfoClass;
import kr.ne.pridania.MainMenuUI.Notice.NoticeViewActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.MyGcmListenerService;

/** A notice's attached file downloaded, and the admin message on the lock-screen display. */
@RunWith(RobolectricTestRunner.class)
public class NoticeDisplayJobTest {

    @Test
    public void noticeAttachmentIsDownloaded() throws Exception {
        // System.nanoTime makes the subject unique per run, so the row found below is this run's
        // notice even when earlier runs left notices on the server.
        String subject = "Attached " + System.nanoTime();
        postNoticeWithFile(subject, "agenda.txt", "Agenda of " + subject);
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, NameCardJobTest.PASSWORD);
        Fragment notices = SettingsJobs.openMenu(main, R.string.action_mainmenu_notice, NoticeFragment2.class);
        ListView list = notices.getView().findViewById(R.id.noticeListView);
        // This is a one-element array so the lambda, which can only capture effectively final
        // locals, can hand the matched row index back out.
        int[] row = {-1};
        assertTrue("notice listed", JobSupport.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // The assignment stores the index, and the >= 0 comparison is always true for a
                // loop index, so a match ends the wait with true. The adapter is read again on
                // each poll because it is null until the list has an adapter.
                if (subject.equals(((NoticeListInfoClass) list.getAdapter().getItem(i)).subject)) return (row[0] = i) >= 0;
            }
            return false;
        }, 8000));
        // performItemClick needs a row view, so getView with a null convertView builds one for the
        // matched position, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        NoticeViewActivity view = SettingsJobs.follow(main, NoticeViewActivity.class);

        LinearLayout files = view.findViewById(R.id.noticeFileList);
        // Exactly one child is expected because postNoticeWithFile attached a single file, and
        // that child is read as a TextView holding the file name.
        assertTrue("attachment listed", JobSupport.waitFor(() -> files.getChildCount() == 1, 5000));
        assertEquals("agenda.txt", ((TextView) files.getChildAt(0)).getText().toString());
        files.getChildAt(0).performClick();
        // The download's outcome is seen only through the latest toast, which is compared with the
        // success string.
        assertTrue("downloaded", JobSupport.waitFor(() -> view.getString(R.string.settings_download_success)
                .equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void adminMessagePushOpensTheLockScreenDisplay() throws Exception {
        SettingsJobs.login(NameCardJobTest.USER, NameCardJobTest.PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        String text = "Server maintenance at " + System.nanoTime();
        for (String[] kv : new String[][]{{"type", "sms"}, {"from_id", "admin"}, {"message", text}, {"to", "all"}, {"func", "firebase"}}) {
            data.putString(kv[0], kv[1]);
        }
        // The Bundle becomes the message's data map, and onMessageReceived is called directly on a
        // created service instead of through a real push delivery.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Intent start;
        // Started services are drained in order and any with another action is skipped, so start
        // ends as either the admin-message start or null when the queue runs out.
        while ((start = shadowOf(app).getNextStartedService()) != null
                && !MessageNoticeService.ACTION_ADMIN_MESSAGE_RECEIVE.equals(start.getAction())) {
            // the main screen's own requests (push connection, room keys) are not what this test follows
        }
        assertNotNull("notice service started", start);
        // The service is built with the captured intent, and startCommand runs its start handling
        // with flags 0 and start id 1. The notification checked below is expected to come from
        // this step.
        Robolectric.buildService(MessageNoticeService.class, start).create().startCommand(0, 1);

        // the notification opens NotiDisplayActivity, which shows the message over the lock screen
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // Notifications are matched by their body text, and when several match, the last one wins.
        // String.valueOf turns a missing text into "null" instead of throwing.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) posted = n;
        }
        assertNotNull("admin notification posted", posted);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, so the
        // activity is built as tapping the notification would start it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        NotiDisplayActivity display = Robolectric.buildActivity(NotiDisplayActivity.class, open).setup().get();
        TextView message = display.findViewById(R.id.adminMessage);
        assertTrue(JobSupport.waitFor(() -> message.getText().toString().contains(text), 3000));
        display.findViewById(R.id.closeBtn).performClick();
        // isFinishing right after the click shows that the close button finishes the activity.
        assertTrue(display.isFinishing());
    }

    /** An admin posts a notice with one attached file (multipart, to the local API's internal port). */
    private static void postNoticeWithFile(String subject, String fileName, String content) throws Exception {
        // The boundary includes nanoTime so that it is unlikely to appear inside the subject or
        // the file content. Each part ends with CRLF, and the last boundary carries the trailing
        // -- that closes the body.
        String b = "----notice" + System.nanoTime();
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"subject\"\r\n\r\n" + subject + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"contents\"\r\n\r\nSee the file\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6005/internal/notice").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            // The body is sent as UTF-8 bytes, and the stream is closed before getResponseCode
            // reads the reply.
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}

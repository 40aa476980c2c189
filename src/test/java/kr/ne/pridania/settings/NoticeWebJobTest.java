/*
 * Posts a notice with a unique subject to the server's internal endpoint and logs in. It then
 * waits for the notice list to show that subject, taps its row, and checks that the opened notice
 * screen shows the body posted with it.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Notice.NoticeFragment2;
import kr.ne.pridania.MainMenuUI.Notice.NoticeViewActivity;
import kr.ne.pridania.R;

/** Notices, listed from the server and opened. */
@RunWith(RobolectricTestRunner.class)
public class NoticeWebJobTest {

    @Test
    public void noticeListedAndOpened() throws Exception {
        String subject = "Notice " + System.nanoTime();
        SettingsJobs.internal("/internal/notice", "subject", subject, "contents", "Body of " + subject);
        MainActivity main = SettingsJobs.login();
        Fragment notices = SettingsJobs.openMenu(main, R.string.action_mainmenu_notice, NoticeFragment2.class);
        ListView list = notices.getView().findViewById(R.id.noticeListView);
        int[] row = {-1};
        // The adapter is null until the list has one, so each poll checks it first. A row matches
        // when its toString contains the subject or when its subject field equals it, and the
        // matched index is handed out through the one-element array.
        assertTrue("notice listed", JobSupport.waitFor(() -> {
            if (list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().contains(subject)
                        || subject.equals(((kr.ne.pridania.MainMenuUI.Notice.NoticeListInfoClass) list.getAdapter().getItem(i)).subject)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 8000));
        // getView with a null convertView builds the row view that performItemClick needs, and the
        // position is reused as the id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        NoticeViewActivity view = SettingsJobs.follow(main, NoticeViewActivity.class);
        TextView contents = view.findViewById(R.id.noticeContents);
        // Containment is checked, so extra text around the posted body does not fail the test.
        assertTrue(JobSupport.waitFor(() -> contents.getText().toString().contains("Body of " + subject), 5000));
    }
}

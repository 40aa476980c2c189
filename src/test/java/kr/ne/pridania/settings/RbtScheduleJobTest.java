/*
 * Checks that a ring-back text saved on its screen is listed and can then be given a Monday
 * schedule stored on the server. Server rows are cleared before and after through the internal
 * API, and the line is marked as subscribed. The add-schedule button is first checked to be
 * refused while no text exists. The test then saves a text, opens the schedule screen from the
 * captured intent, picks Monday and saves. Last, it checks the stored days and that the ring-back
 * screen lists the schedule after receiving the result.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Tts.RBTScheduleSettingActivity;
import kr.ne.pridania.MainMenuUI.Tts.RBTSetActivity;
import kr.ne.pridania.R;

/** The ring-back text listed after a save, and its schedule. */
@RunWith(RobolectricTestRunner.class)
public class RbtScheduleJobTest {

    private static final String USER = NameCardJobTest.USER;

    @Test
    public void savedTextIsListedAndScheduledOnMondays() throws Exception {
        // Clearing first makes the empty-list checks below hold even when an earlier run left rows
        // behind.
        clear();
        SettingsJobs.internal("/internal/service_item", "user_id", USER, "RBT", "1");   // the line subscribes to the ring-back tone
        MainActivity main = SettingsJobs.login(USER, NameCardJobTest.PASSWORD);
        HomeMenuHelper.goTargetHomeMenu(main, "atalk_ring");
        RBTSetActivity rbt = SettingsJobs.follow(main, RBTSetActivity.class);
        ViewGroup texts = rbt.findViewById(R.id.rbt_info_list);
        ViewGroup times = rbt.findViewById(R.id.rbt_time_info_list);
        // Both lists are expected to start empty once the cleared server state has loaded.
        assertTrue(JobSupport.waitFor(() -> texts.getChildCount() == 0 && times.getChildCount() == 0, 3000));

        // no text saved yet: no schedule can be made
        rbt.findViewById(R.id.ic_rbt_time_add_img).performClick();
        // The toast is read at once, so this refusal is expected without a wait.
        assertEquals(rbt.getString(R.string.rbt_no_rbt_list), ShadowToast.getTextOfLatestToast());

        ((TextView) rbt.findViewById(R.id.rbt_title_text)).setText("Lunch");
        ((TextView) rbt.findViewById(R.id.rbt_ment_text)).setText("We are at lunch.");
        rbt.findViewById(R.id.saveRBTBtn).performClick();
        // Exactly one row means the saved text was listed once and not added twice.
        assertTrue("row listed after the save", JobSupport.waitFor(() -> texts.getChildCount() == 1, 8000));
        assertEquals("Lunch", ((TextView) texts.getChildAt(0).findViewById(R.id.rbt_title)).getText().toString());

        rbt.findViewById(R.id.ic_rbt_time_add_img).performClick();
        // The schedule screen is started for a result, so its intent is taken from the
        // started-for-result queue and its component is checked before the activity is built.
        Intent open = shadowOf(rbt).getNextStartedActivityForResult().intent;
        assertEquals(RBTScheduleSettingActivity.class.getName(), open.getComponent().getClassName());
        RBTScheduleSettingActivity schedule = Robolectric.buildActivity(RBTScheduleSettingActivity.class, open).setup().get();
        schedule.findViewById(R.id.serviceDay_Mon).performClick();
        schedule.findViewById(R.id.createRBTBtn).performClick();
        assertTrue("saved", JobSupport.waitFor(schedule::isFinishing, 8000));
        assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());

        // Only Monday was tapped, so day_mon must be 1 and day_tue 0. The other days are not
        // checked.
        JSONArray stored = info().getJSONArray("rbt_schedule_list");
        assertEquals(1, stored.length());
        assertEquals(1, stored.getJSONObject(0).getInt("day_mon"));
        assertEquals(0, stored.getJSONObject(0).getInt("day_tue"));

        // back on the ring-back screen the schedule is read again and listed
        shadowOf(rbt).receiveResult(open, Activity.RESULT_OK, null);
        // The RESULT_OK delivered by hand makes the ring-back screen read its schedules again.
        assertTrue("schedule listed", JobSupport.waitFor(() -> times.getChildCount() == 1, 8000));
        clear();
    }

    /**
     * Fetches the user's ring-back data as one JSON object that holds both rbt_list and
     * rbt_schedule_list.
     */
    private static JSONObject info() throws Exception {
        return new JSONObject(SettingsJobs.internal("/rbt/rbtInfo", "user_id", USER));
    }

    /**
     * Deletes every schedule by idx and then every text, working from one snapshot read before any
     * delete. The final read only asserts that the endpoint still answers with a JSON object.
     */
    private static void clear() throws Exception {
        JSONObject all = info();
        JSONArray rows = all.getJSONArray("rbt_schedule_list");
        for (int i = 0; i < rows.length(); i++) {
            SettingsJobs.internal("/rbt/schedule/delete", "user_id", USER, "idx", String.valueOf(rows.getJSONObject(i).getInt("idx")));
        }
        rows = all.getJSONArray("rbt_list");
        for (int i = 0; i < rows.length(); i++) {
            SettingsJobs.internal("/rbt/delete", "user_id", USER, "idx", String.valueOf(rows.getJSONObject(i).getInt("idx")));
        }
        assertNotNull(info());
    }
}

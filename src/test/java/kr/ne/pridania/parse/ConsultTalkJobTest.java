/*
 * Drives a consult talk end to end against a local API. An inbound customer message is injected
 * over HTTP, and the signed-in user opens that customer's room from the main menu and sends a
 * reply. A second injected message must then reach the already open conversation. The static
 * helpers are also used by ConsultTalkRoomToolsTest: openRoom and clickRow find and tap a room row
 * after forcing a layout, contextMenu drives the conversation's menu dialog, and api and post seed
 * messages and read stored ones back through the API.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCRMViewActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkCounselViewActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkMemoHistoryActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkChatAdapter;
import kr.ne.pridania.R;

/** Job: consult talk from the main menu: a customer's room, the conversation, a reply and a live message. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTalkJobTest {

    @Test
    public void customerRoomOpensAndReplyAndLiveMessageShow() throws Exception {
        String customer = "cust" + System.nanoTime();
        // The API answers the injected message with its key, which is later matched against the
        // adapter to prove that this exact message is shown.
        String first = api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + customer + "&msg=" + customer).getString("key");

        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        RecyclerView rooms = main.findViewById(R.id.consultRoomRecyclerView);
        assertTrue("the customer's room is listed", ParseJobs.waitFor(() -> clickRow(rooms, customer), 15000));

        // Robolectric records started activities without launching them; the captured intent is
        // built into a real activity on the next lines.
        Intent open = JobSupport.waitForStarted(main, ConsultTalkActivity.class, 3000);
        assertNotNull("the room opens the conversation", open);
        ConsultTalkActivity talk = Robolectric.buildActivity(ConsultTalkActivity.class, open).setup().get();
        RecyclerView list = talk.findViewById(R.id.messagesRecyclerView);
        ConsultTalkChatAdapter chat = (ConsultTalkChatAdapter) list.getAdapter();
        assertTrue("the customer's message is shown", ParseJobs.waitFor(() -> chat.indexOfKeyInUI(first) >= 0, 15000));

        String reply = "reply " + System.nanoTime();
        ((EditText) talk.findViewById(R.id.editChatInput)).setText(reply);
        talk.findViewById(R.id.chat_msg_send_btn).performClick();
        // Once storedKey finds the reply, sent[0] caches its key, so later polls skip the API call
        // and only wait for the adapter to show that key.
        String[] sent = new String[1];
        assertTrue("the reply is stored and shown as Parse's message", ParseJobs.waitFor(() ->
                (sent[0] != null || (sent[0] = storedKey("CT_ch_local_" + customer, reply)) != null) && chat.indexOfKeyInUI(sent[0]) >= 0, 20000));

        // This message is injected while the conversation is already open, so it can only appear
        // if the open screen receives it live.
        String live = api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + customer + "&msg=again").getString("key");
        assertTrue("a new customer message arrives through LiveQuery", ParseJobs.waitFor(() -> chat.indexOfKeyInUI(live) >= 0, 15000));
    }

    /** Opens the conversation's menu (a context menu) and picks the entry with this title if offered. */
    static boolean contextMenu(ConsultTalkActivity talk, int title, boolean pick) {
        talk.findViewById(R.id.chatMenu).performClick();
        // Running pending main-thread work lets the dialog posted by the click show before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or an earlier one that is no longer showing, means the menu did not open;
        // false lets a waitFor caller retry.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
        ListView items = ((AlertDialog) dialog).getListView();
        String wanted = talk.getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched on their title text, resolved from the string resource, so the
            // entry's position in the menu doesn't matter.
            if (wanted.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // With pick true the entry is clicked; with pick false the method only proves the
                // entry is offered and closes the dialog. menuCallsBacksUpAndAddsContact uses the
                // false form as a probe.
                if (pick) items.performItemClick(null, i, i);
                else dialog.dismiss();
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        // Closing the dialog on a miss means the next retry opens a fresh one, and getLatestDialog
        // doesn't return this one again.
        dialog.dismiss();
        return false;
    }

    static boolean layOut(RecyclerView list) {
        // An exact width of 1080 px and a height of at most 20000 px let the list grow tall enough
        // to bind many rows as children, so rows far down can be found. It returns true so it can
        // sit inside a condition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return true;
    }

    /** The consult talk page from the menu, and the customer's room opened from its list. */
    static ConsultTalkActivity openRoom(MainActivity main, String customer) {
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        RecyclerView rooms = main.findViewById(R.id.consultRoomRecyclerView);
        assertTrue("the customer's room is listed", ParseJobs.waitFor(() -> clickRow(rooms, customer), 15000));
        // The intent started within 3 seconds of the row tap is built into the activity returned
        // to the caller.
        return Robolectric.buildActivity(ConsultTalkActivity.class,
                JobSupport.waitForStarted(main, ConsultTalkActivity.class, 3000)).setup().get();
    }

    /** Lays the list out and taps the row showing this text. */
    static boolean clickRow(RecyclerView list, String text) {
        // Before an adapter is set there are no rows to search; false lets waitFor try again.
        if (list.getAdapter() == null) return false;
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // This returns performClick's result, which is true only when the row has a click
            // listener, so a matching row that can't be clicked reads as not found yet.
            if (ParseJobs.viewShows(row, text)) return row.performClick();
        }
        return false;
    }


    /** The key of the message with this text stored in the consult room, read from the API. */
    static String storedKey(String roomId, String text) {
        try {
            // message_list is scanned in order, and the first message whose text equals the given
            // text exactly supplies the key.
            JSONArray msgs = api("/consult_talk/getConsultTalkMsg", "room_id=" + URLEncoder.encode(roomId, "UTF-8")).getJSONArray("message_list");
            for (int i = 0; i < msgs.length(); i++) {
                if (text.equals(msgs.getJSONObject(i).optString("message"))) return msgs.getJSONObject(i).getString("_id");
            }
        } catch (Exception e) {
            // Any failure, such as a missing field or an unreachable API, reads as "not stored
            // yet", so polling callers keep waiting instead of failing at once.
            return null;
        }
        return null;
    }

    /** A request to the local API's internal port (plain HTTP on 127.0.0.1), as its other servers make. */
    public static JSONObject api(String path, String form) throws Exception {
        // The answer must be a JSON object; callers that expect an array use post and parse the
        // text themselves.
        return new JSONObject(post(path, form));
    }

    /** The same request, answered with the API's raw text (a JSON array for some paths). */
    public static String post(String path, String form) throws Exception {
        // The form string is sent as given, so its values must already be URL-encoded where
        // needed, as storedKey does and as the callers using FirebaseChatJobsTest.enc do.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:6005" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream completes the request body before the response is requested.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes HttpURLConnection's getInputStream throw, so a rejected request
        // reaches the caller as an exception, not as text.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

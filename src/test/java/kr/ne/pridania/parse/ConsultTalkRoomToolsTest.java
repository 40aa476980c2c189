/*
 * Runs consult-room tools as a second user, ctagent, against the local API used by
 * ConsultTalkJobTest. The first test seeds two inbound customer messages that share a unique word.
 * It sends a camera picture through the permission screen and the capture intent, then exercises
 * in-room search: the result count, scrolling, highlighting, the no-match toast and closing the
 * search. The second test opens an outgoing consult to a fresh number and drives the conversation
 * menu to place a call, save a text backup into Downloads and open the contact form. Helpers lay
 * lists out at a fixed size, step past TedPermission's screen, read the stored image message and
 * look for a highlight span.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkChatAdapter;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkSearchResult;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;

/** Jobs in a consult conversation (user ctagent, not a CRM member): camera, in-room search, and the menu's call, backup and add contact. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTalkRoomToolsTest {

    /**
     * Sign-in used by both tests instead of JobSupport's default user.
     */
    private static final String USER = "ctagent", PASSWORD = "ctagent1234";

    /**
     * Runs before each test method, so each starts from the file-provider setup that
     * ParseJobs.freshFileProvider makes; the camera step writes through a content uri the app
     * supplies.
     */
    @Before
    public void freshFileProvider() throws Exception {
        ParseJobs.freshFileProvider();
    }

    /** A camera picture is uploaded and comes back in the room; search finds, highlights and closes, and says so when nothing matches. */
    @Test
    public void cameraPictureIsSentAndSearchFindsMessages() throws Exception {
        // The word is unique per run, so search can only match this test's two messages. The room
        // id uses the same prefix-channel-customer form as ConsultTalkJobTest's storedKey call.
        String customer = "cust" + System.nanoTime(), word = "w" + System.nanoTime(), room = "CT_ch_local_" + customer;
        String[] keys = new String[2];
        // Round 0 sends "first <word>" and round 1 sends "second <word>": both hold the word, so
        // search should list 2, while the distinct prefixes let the highlight checks tell them
        // apart.
        for (int i = 0; i < 2; i++) keys[i] = ConsultTalkJobTest.api("/internal/inbound", "kind=consult&ch_id=ch_local&from=" + customer + "&msg=" + (i == 0 ? "first " : "second ") + word).getString("key");
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ConsultTalkActivity talk = ConsultTalkJobTest.openRoom(main, customer);
        RecyclerView list = talk.findViewById(R.id.messagesRecyclerView);
        ConsultTalkChatAdapter chat = (ConsultTalkChatAdapter) list.getAdapter();
        assertTrue("both messages are shown", ParseJobs.waitFor(() -> chat.indexOfKeyInUI(keys[0]) >= 0 && chat.indexOfKeyInUI(keys[1]) >= 0, 15000));

        // camera: the camera app writes its picture to the app's output uri
        talk.findViewById(R.id.chat_attach_send_btn).performClick();
        talk.findViewById(R.id.add_camera_menu).performClick();
        // Tapping camera goes through the permission screen first; afterPermission runs it and
        // returns the capture intent that follows.
        Intent camera = afterPermission(talk);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366aa);
        // The host has no camera app, so the test plays one: it writes an 80x60 JPEG to the
        // EXTRA_OUTPUT uri the app put in the intent, then returns RESULT_OK with no data intent.
        try (OutputStream out = talk.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(talk).receiveResult(camera, Activity.RESULT_OK, null);
        // sent[0] caches the image message once the API has it, so later polls only wait for the
        // adapter to show its _id.
        JSONObject[] sent = new JSONObject[1];
        assertTrue("the picture is stored as the room's image message and shown from Parse", ParseJobs.waitFor(() ->
                (sent[0] != null || (sent[0] = imageMessage(room)) != null) && chat.indexOfKeyInUI(sent[0].optString("_id")) >= 0, 20000));
        // Decoding the served bytes and checking the width of 80 proves that the stored upload is
        // the picture itself, not just a message entry.
        try (InputStream in = new URL(sent[0].getJSONObject("message_attach1").getString("upload_path")).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertNotNull("the API serves the uploaded picture", served);
            assertEquals(80, served.getWidth());
        }

        // search: both messages are found; the one picked is highlighted and scrolled to
        talk.findViewById(R.id.searchBtn).performClick();
        EditText input = talk.findViewById(R.id.searchInputEdit);
        input.setText(word);
        // The search is triggered by the keyboard's search action; only setting the text doesn't
        // run it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = talk.findViewById(R.id.searchResultList);
        assertTrue("the results are listed", ParseJobs.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2, 10000));
        // The description must be the resource string formatted with the count 2.
        assertEquals(talk.getString(R.string.chat_search_result_desc, 2), ((TextView) talk.findViewById(R.id.searchResultDesc)).getText().toString());
        assertEquals(View.VISIBLE, talk.findViewById(R.id.searchOpenBtn).getVisibility());
        // The result order isn't assumed: position 0 is picked if its _id is the first message's
        // key, otherwise position 1.
        int pick = keys[0].equals(((ConsultTalkSearchResult) results.getAdapter().getItem(0))._id) ? 0 : 1;
        results.performItemClick(null, pick, pick);
        // The host gives the list no size, so it is laid out at phone size before visible
        // positions and drawn rows are checked.
        screen(list);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        int hit = chat.indexOfKeyInUI(keys[0]);
        // After picking, the first message's adapter position must lie between the first and last
        // visible positions, showing that the list scrolled to it.
        assertTrue("the list is scrolled to the hit", rows.findFirstVisibleItemPosition() <= hit && hit <= rows.findLastVisibleItemPosition());
        assertTrue("the first message is highlighted", highlighted(list, "first " + word));
        // Only the picked result is highlighted, even though the second message also contains the
        // word.
        assertFalse(highlighted(list, "second " + word));

        // a word no message holds: no result, and the results button is hidden
        input.setText("absent" + System.nanoTime());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue("no result is told", ParseJobs.waitFor(() -> talk.getString(R.string.contact_no_search_result).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The results button is hidden again after an empty search, even though the previous
        // search had results.
        assertEquals(View.GONE, talk.findViewById(R.id.searchOpenBtn).getVisibility());

        // closing restores the input and clears the highlight
        talk.findViewById(R.id.searchExitArrowBtn).performClick();
        // Closing hides the search input wrapper and brings back the chat input layout.
        assertEquals(View.GONE, talk.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.VISIBLE, talk.findViewById(R.id.inputLayout).getVisibility());
        // The list is laid out again so the rows rebind and show the cleared highlight.
        screen(list);
        assertFalse(highlighted(list, "first " + word));
    }

    /** An MO consult to a new number: the menu calls the number, backs the room up to Downloads and opens the contact form with the number. */
    @Test
    public void menuCallsBacksUpAndAddsContact() throws Exception {
        // With a non-negative nanoTime the suffix 10000000 + nanoTime % 90000000 lies in
        // 10000000..99999999, always 8 digits; for example, a nanoTime ending in 123456789 gives
        // 33456789 + 10000000 = 43456789, so the number is 01043456789.
        String number = "010" + (10000000 + System.nanoTime() % 90000000), text = "hello " + number;
        MainActivity main = JobSupport.loginToMain(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_consult_talk);
        // composeTo opens the new-MO button's compose screen for the typed number and returns the
        // conversation activity.
        ConsultTalkActivity talk = ParseJobs.composeTo(main, R.id.newMoSMSBtn, ConsultTalkActivity.class, number);
        ((EditText) talk.findViewById(R.id.editChatInput)).setText(text);
        talk.findViewById(R.id.chat_msg_send_btn).performClick();
        // Probing with pick false is true only once the menu offers adding a new contact, which
        // shows the room exists and no contact holds the number; the dialog is closed after each
        // probe.
        assertTrue("the room is made and no contact holds the number",
                ParseJobs.waitFor(() -> ConsultTalkJobTest.contextMenu(talk, R.string.contact_add_new, false), 20000));

        // call: an in-app audio call to the customer's number
        Application app = RuntimeEnvironment.getApplication();
        // Drains services started earlier, for example during sign-in, so the service read after
        // the menu pick is the one the call started.
        while (shadowOf(app).getNextStartedService() != null) { }
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.call_send_call, true));
        Intent call = shadowOf(app).getNextStartedService();
        assertNotNull("the call starts", call);
        assertEquals(VOIPService.class.getName(), call.getComponent().getClassName());
        // The call must go to VOIPService with the dial action, the customer's number in
        // EXTRA_PARAM1 and the audio RTC type in EXTRA_PARAM3.
        assertEquals(VOIPService.ACTION_SIP_DIAL_CALL, call.getAction());
        assertEquals(number, call.getStringExtra(VOIPService.EXTRA_PARAM1));
        assertEquals(PridaniaRTC.RTCType.AUDIO, call.getSerializableExtra(VOIPService.EXTRA_PARAM3));

        // backup: the server's text of the room is saved in Downloads (the host has no media
        // provider: the entry the app inserts next is given a stream here)
        ShadowContentResolver storage = shadowOf(app.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The uri is predicted as a Downloads uri whose id is one more than the inserts so far
        // that reached no provider. The app's next such insert is expected to get that uri, so
        // whatever the app writes lands in saved.
        storage.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                storage.getInsertStatements().stream().filter(st -> st.getContentProvider() == null).count() + 1), saved);
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.common_message_backup, true));
        // The backup text must end with ": " followed by the sent message, its last line.
        assertTrue("the backup holds the conversation", ParseJobs.waitFor(() -> saved.toString().endsWith(": " + text), 15000));
        // The newest insert is the backup file, and its display name must end with an underscore,
        // the number and ".txt".
        assertTrue(storage.getInsertStatements().get(storage.getInsertStatements().size() - 1)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith("_" + number + ".txt"));

        // add contact: the contact form opens with the customer's number
        assertTrue(ConsultTalkJobTest.contextMenu(talk, R.string.contact_add_new, true));
        // Waits up to 3 seconds for the contact form's intent, which is then built into a real
        // activity to read its fields.
        Intent add = JobSupport.waitForStarted(talk, ContactInputManualActivity.class, 3000);
        assertNotNull("the contact form opens", add);
        ContactInputManualActivity form = Robolectric.buildActivity(ContactInputManualActivity.class, add).setup().get();
        ViewGroup numbers = form.findViewById(R.id.addNumberLayout);
        // The first number row of the form must be prefilled with the customer's number.
        assertEquals(number, ((EditText) numbers.getChildAt(0).findViewById(R.id.inputNumber)).getText().toString());
    }

    /** The host's part: the permission screen TedPermission starts runs (the permission is granted), and the next activity started is returned. */
    private static Intent afterPermission(Activity from) {
        // Each started TedPermission activity is set up in turn; the loop stops at the first
        // intent for another activity and returns it, or returns null when nothing more was
        // started.
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null && next.getComponent() != null
                && TedPermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
            // setup takes the permission screen through creation and resume; the activities it
            // starts are read on the next pass of the loop.
            Robolectric.buildActivity(TedPermissionActivity.class, next).setup();
        }
        return next;
    }

    /** The room's stored message with an image attachment, read from the API. */
    private static JSONObject imageMessage(String room) {
        try {
            // The room id is made only of letters, digits and underscores, so it is sent
            // unencoded.
            JSONArray msgs = ConsultTalkJobTest.api("/consult_talk/getConsultTalkMsg", "room_id=" + room).getJSONArray("message_list");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                // The first message whose type is "mms" and whose message_attach1 has the type
                // "image" is returned.
                if ("mms".equals(m.optString("message_type")) && m.has("message_attach1")
                        && "image".equals(m.getJSONObject("message_attach1").optString("type"))) return m;
            }
        } catch (Exception e) {
            // Any API or JSON failure reads as "not stored yet", so the polling caller keeps
            // waiting.
            return null;
        }
        return null;
    }

    /** Lays the list out at a phone screen's size (the host gives it none). */
    private static void screen(RecyclerView list) {
        // Unlike layOut's AT_MOST height, the height here is exact, giving a fixed 1080x1920
        // viewport so the first and last visible positions are meaningful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
    /** Whether a laid-out row shows this text with the search highlight. */
    private static boolean highlighted(View view, String text) {
        // The first TextView found that contains the text decides the answer through its span
        // check; in a ViewGroup, the search goes on through the other children if that child
        // returns false.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            CharSequence shown = ((TextView) view).getText();
            // A BackgroundColorSpan anywhere in the shown text counts as highlighted, even if it
            // covers other words.
            return shown instanceof Spanned && ((Spanned) shown).getSpans(0, shown.length(), BackgroundColorSpan.class).length > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (highlighted(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

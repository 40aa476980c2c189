package kr.ne.pridania.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Common.LinkifyChooserActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.parse.ParseChatSendJobTest;
import kr.ne.pridania.parse.ParseJobs;

/** Links in chat messages open the app's link chooser. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobTest {

    /** The link spans of a chat row as the list draws it, with the text view that holds them. */
    static URLSpan[] linksOf(View row, TextView[] holder) {
        // The search is depth-first. The first TextView whose text is Spanned and has at least one
        // URLSpan wins, and holder[0] records it, because clicking a span needs the widget that
        // shows it.
        if (row instanceof TextView && ((TextView) row).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) row).getText();
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
            if (spans.length > 0) {
                holder[0] = (TextView) row;
                return spans;
            }
        }
        // Children are searched in order, and the first non-empty result is returned.
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                URLSpan[] spans = linksOf(((ViewGroup) row).getChildAt(i), holder);
                if (spans.length > 0) return spans;
            }
        // An empty array rather than null lets callers test length directly.
        return new URLSpan[0];
    }

    /** Draws the list's row of the message with this text and returns its links. */
    static URLSpan[] linksInMessage(ListView list, String text, TextView[] holder) {
        // Rows are matched by the message text of their ChatMessagesInfo item. The matching row is
        // then drawn fresh with getView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessagesInfo && text.equals(((ChatMessagesInfo) item).getMessage()))
                return linksOf(list.getAdapter().getView(i, null, list), holder);
        }
        return new URLSpan[0];
    }

    /**
     * A phone number and a web address sent in a chat message become links; tapping either opens
     * the link chooser, which asks how to call the number and hands the address to the browser.
     */
    @Test
    public void linksInChatMessageOpenTheChooser() throws Exception {
        ParseChattingActivity chat = ParseChatSendJobTest.openPeerRoom();
        Application app = RuntimeEnvironment.getApplication();

        // The page path uses letters only, so it cannot turn into a second phone link and break
        // the count of exactly two.
        String page = "www.example.com/" + word();
        String text = "call 01033334444 or see " + page;
        ((EditText) chat.findViewById(R.id.editChatInput)).setText(text);
        chat.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView list = chat.findViewById(R.id.messagesListView);
        TextView[] holder = new TextView[1];
        URLSpan[][] links = new URLSpan[1][];
        assertTrue("the message shows its links",
                ParseJobs.waitFor(() -> (links[0] = linksInMessage(list, text, holder)).length == 2, 20000));

        // Each span is clicked on the TextView that showed it, and each click starts one activity.
        for (URLSpan link : links[0]) link.onClick(holder[0]);
        Intent phone = null, web = null;
        // The two intents can come in either order. The scheme tells the phone intent apart from
        // the web one, and the package manager must resolve both to LinkifyChooserActivity.
        for (int i = 0; i < 2; i++) {
            Intent view = shadowOf(chat).getNextStartedActivity();
            assertEquals(LinkifyChooserActivity.class.getName(),
                    app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            if (view.getScheme().equals(app.getString(R.string.schme_phone))) phone = view;
            else web = view;
        }

        Activity chooser = Robolectric.buildActivity(LinkifyChooserActivity.class, phone).setup().get();
        ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.selectChoiceList);
        // The phone chooser shows a choice dialog, and entry 1 must start VOIPService with the
        // number.
        shadowOf(ways).performItemClick(1);
        assertNotNull("the in-app call dials the number", WidgetJobTest.nextService(app, VOIPService.class, VOIPService.EXTRA_PARAM1, "01033334444"));
        // The chooser closes itself after a choice is made.
        assertTrue(chooser.isFinishing());

        chooser = Robolectric.buildActivity(LinkifyChooserActivity.class, web).setup().get();
        // For a web address no dialog is checked: the chooser's next started activity is the
        // browser view.
        Intent browser = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + page, browser.getDataString());
    }

    /** A word of letters only, unique to this run (digits would make a phone link). */
    static String word() {
        StringBuilder b = new StringBuilder();
        // Each clock digit is shifted into the letters 'a' to 'j': '0' becomes 'a' and '9' becomes
        // 'j', so "1203" gives "bcad".
        for (char c : Long.toString(System.nanoTime()).toCharArray()) b.append((char) ('a' + c - '0'));
        return b.toString();
    }
}

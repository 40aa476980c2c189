/*
 * Runs a chat notification from push to reply under Robolectric, checking the effects against the
 * live chat API and Parse. A peer message is posted to the chat API, and a matching FCM data push
 * is delivered through PushJobTest. The notice service that push starts is run by hand, and the
 * actions of the notification it posts are fired the way the system fires them, with RemoteInput
 * text when replying. The reply service those actions start is also run by hand, and the result is
 * polled from Parse REST queries with JobSupport.waitFor. Every notification is looked up by
 * ChatUtils.getSumOfString of its room key. Each push or fire first clears the shadow's
 * started-service queue, so the next started service belongs to that step.
 */
package kr.ne.pridania.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.MessageReplyIntentService;
import kr.ne.pridania.Util.ServerAddress;

/**
 * Job: the read and reply actions of a new Parse chat message notification. The peer writes into
 * the 1:1 room through the API, the push reaches the app's FCM service (handed over as the host
 * would), the notice service posts the notification, and its actions are fired as the system
 * fires them; the effects are read back from Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyJobTest {

    /**
     * Room key used both in the API send and as the push's roomid, and the notification id is
     * derived from it.
     */
    static final String ROOM = "tester_peer";

    @Test
    public void readAndReplyFromChatNotificationReachParse() throws Exception {
        JobSupport.loginToMain();
        // The notice service is expected to post under this id, so posted and notified search
        // active notifications for it.
        int id = ChatUtils.getSumOfString(ROOM);

        // read: the notification goes and the peer's message is marked read by the user
        String first = peerSays("are you in " + System.nanoTime());
        // Fails here if the push did not produce a notification under the room's id.
        Notification n = notified(id);
        // Passing null leaves the fill-in intent without RemoteInput results, as a plain tap on
        // the action would.
        fire(action(n, "읽음"), null);
        assertEquals("read clears the notification", null, posted(id));
        // The read mark reaches Parse asynchronously, so confirmedBy is polled for up to 15
        // seconds against the message's to_user_confirm list.
        assertTrue("the message is read on the server", JobSupport.waitFor(
                () -> confirmedBy(first, JobSupport.USER), 15000));

        // reply: the typed text is sent into the room as the user's message
        peerSays("lunch? " + System.nanoTime());
        n = notified(id);
        String reply = "yes " + System.nanoTime();
        fire(action(n, "답장"), reply);
        assertEquals("reply clears the notification", null, posted(id));
        // One-slot array lets the polling lambda hand its last query result out, because a lambda
        // can only capture effectively final locals.
        JSONArray[] found = new JSONArray[1];
        // The where clause matches room, exact text and sender and must return exactly one row;
        // the nanoTime suffix keeps rows from earlier runs from matching.
        assertTrue("the reply is in the room on the server", JobSupport.waitFor(() -> (found[0] = find("Messages",
                "{\"room_id\":\"" + ROOM + "\",\"message\":\"" + reply + "\",\"from_user\":\"tester\"}")).length() == 1, 15000));
        // The stored reply is addressed to the peer alone.
        assertEquals("[\"peer\"]", found[0].getJSONObject(0).getJSONArray("to_user").toString());
    }

    /** A reply whose text comes back styled (a CharSequence, not a String) is sent as its text. */
    @Test
    public void styledReplyFromChatNotificationReachesParse() throws Exception {
        JobSupport.loginToMain();
        peerSays("still there? " + System.nanoTime());
        String reply = "sure " + System.nanoTime();
        SpannableString typed = new SpannableString(reply);
        // Bolding the first four characters makes the typed value a Spanned rather than a String,
        // while the Parse query below matches the plain text only.
        typed.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fire(action(notified(ChatUtils.getSumOfString(ROOM)), "답장"), typed);
        assertTrue("the reply is in the room on the server", JobSupport.waitFor(() -> find("Messages",
                "{\"room_id\":\"" + ROOM + "\",\"message\":\"" + reply + "\",\"from_user\":\"tester\"}").length() == 1, 15000));
    }

    /**
     * A reply follows the message's kind: an SMS goes out from the user's number, an MO SMS (shown
     * as consult talk of service "mo") from the company number that begins its room key, a consult
     * talk to its channel.
     */
    @Test
    public void replyOfEachMessageKindGoesOutItsOwnWay() throws Exception {
        JobSupport.loginToMain();
        // n is the first seven digits of nanoTime, for example "1234567", giving the 11-digit
        // senders "01061234567" and "01071234567" that differ on every run; dn is the number the
        // SMS and MO replies must go out from.
        String dn = "07000000001", n = String.valueOf(System.nanoTime()).substring(0, 7), sender = "0106" + n, moSender = "0107" + n;
        // Each inbound call makes the local stub create a room for that sender and returns its
        // key.
        String sms = inbound("sms", sender), mo = inbound("mo", moSender), ct = inbound("consult", "ck" + n);
        // SMS pushes carry the room under "roomid", while the consult push below uses "room_id".
        assertEquals(dn, replied("SMS_Messages", sms, "type", "sms", "roomid", sms, "from_id", sender, "from_name", sender, "func", "parse").getString("sms_dn"));
        assertEquals("an MO reply is sent from the company number", dn,
                replied("MOA_Messages", mo, "type", "mo_sms", "roomid", mo, "from_id", moSender, "from_name", moSender, "func", "parse").getString("sms_dn"));
        // The consult reply row keeps the service_type of its push.
        assertEquals("kakao", replied("MOA_Messages", ct, "type", "consult_talk", "room_id", ct, "customer_key", "ck" + n,
                "ch_id", "ch_local", "service_type", "kakao").getString("service_type"));
    }

    /** An outside sender's message to the company (SMS, MO SMS or a consult channel); its room. */
    static String inbound(String kind, String from) throws Exception {
        // The form is not URL-encoded, which holds only while kind and from stay plain letters and
        // digits.
        JSONObject o = new JSONObject(call("http://127.0.0.1:6005/internal/inbound", "kind=" + kind + "&ch_id=ch_local&from=" + from + "&msg=hello"));
        return o.getString("room_id");
    }

    /** The push of a message in the room is notified; its reply is stored in the class, from the user's SMS number. */
    static JSONObject replied(String cls, String room, String... push) throws Exception {
        // copyOf pads the array with four nulls, which the next two lines fill so every push
        // carries a fresh uuid and a message.
        String[] all = java.util.Arrays.copyOf(push, push.length + 4);
        all[push.length] = "uuid"; all[push.length + 1] = UUID.randomUUID().toString();
        all[push.length + 2] = "message"; all[push.length + 3] = "hello";
        push(all);
        String reply = "ok " + System.nanoTime();
        // The notification for any kind is found by the same room-key sum as a chat room.
        fire(action(notified(ChatUtils.getSumOfString(room)), "답장"), reply);
        JSONArray[] found = new JSONArray[1];
        // push[1] is the value of the first key, such as "sms", and names the kind in the failure
        // message; the reply must be stored with dn as its from_user.
        assertTrue("the " + push[1] + " reply is stored", JobSupport.waitFor(() -> (found[0] = find(cls, "{\"room_id\":\"" + room
                + "\",\"message\":\"" + reply + "\",\"from_user\":\"07000000001\"}")).length() == 1, 15000));
        // Returns the single stored row so each caller can check its own field.
        return found[0].optJSONObject(0);
    }

    /** The peer's app sends into the room through the API; its push reaches the app by FCM. */
    static String peerSays(String text) throws Exception {
        // Only the message text is URL-encoded because it carries spaces; the other fields are
        // fixed tokens.
        JSONObject sent = new JSONObject(call(ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/send_single_chat",
                "from_user=peer&to_user=tester&room_id=" + ROOM + "&msg_type=text&msg=" + URLEncoder.encode(text, "UTF-8")));
        // The push mirrors the sent message, including the msg_key returned by the API, so a read
        // action has a real message to mark.
        push("type", "message", "uuid", UUID.randomUUID().toString(), "roomid", ROOM, "from_id", "peer",
                "from_name", "Peer User", "message", text, "msg_key", sent.getString("msg_key"), "avatar_url", "", "func", "parse");
        // The key is later queried as the Parse objectId of the message.
        return sent.getString("msg_key");
    }

    /** FCM hands the push to the app, which passes it to the notice service; the host runs that. */
    static void push(String... data) {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first means only services started by this push are scanned below.
        PushJobTest.clearStartedServices();
        PushJobTest.deliverFcm(data);
        Intent next;
        // The empty body skips any other started services; the loop stops at the notice service or
        // when the queue runs out, leaving next null so the assertion fails.
        while ((next = shadowOf(app).getNextStartedService()) != null
                && !MessageNoticeService.class.getName().equals(next.getComponent().getClassName())) {
        }
        assertNotNull("the push reaches the notice service", next);
        // The shadow only records the start, so the service is built and its onCreate and
        // onStartCommand are run on this thread.
        Robolectric.buildService(MessageNoticeService.class, next).create().startCommand(0, 1);
    }

    static Notification posted(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns null when no active notification has this id, which the "clears the
        // notification" assertions rely on.
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == id) return s.getNotification();
        return null;
    }

    static Notification notified(int id) {
        Notification n = posted(id);
        assertNotNull("new-message notification", n);
        return n;
    }

    static Notification.Action action(Notification n, String title) {
        // contentEquals compares the title's text whatever CharSequence type it is; a missing
        // title fails the test with its name.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    /** Fires the action as the system does (with the typed text, if any) and runs the service it starts. */
    static void fire(Notification.Action a, CharSequence typed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent fill = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            // The text goes under the result key of the action's first RemoteInput.
            results.putCharSequence(a.getRemoteInputs()[0].getResultKey(), typed);
            // addResultsToIntent packs the results into the fill-in intent as the system does, so
            // the service reads them back with RemoteInput.
            RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, results);
        }
        PushJobTest.clearStartedServices();
        // The fill-in intent's extras are merged into the PendingIntent's own intent when it is
        // sent.
        a.actionIntent.send(app, 0, fill);
        // The queue was just cleared, so the next started service must come from this action; if
        // none started, started is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageReplyIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MessageReplyIntentService.class, started).create().startCommand(0, 1);
        // The condition is never true, so this waits out the full 300 ms, giving the reply
        // service's work time to go ahead before the caller asserts.
        JobSupport.waitFor(() -> false, 300);
    }

    static boolean confirmedBy(String msgKey, String user) {
        JSONArray found = find("Messages", "{\"objectId\":\"" + msgKey + "\"}");
        // Reads to_user_confirm only when exactly one message matches; otherwise by stays null and
        // the check fails.
        JSONArray by = found.length() == 1 ? found.optJSONObject(0).optJSONArray("to_user_confirm") : null;
        // Searching for the quoted name in the serialized array keeps "tester" from matching a
        // longer user name.
        return by != null && by.toString().contains("\"" + user + "\"");
    }

    /** The messages as Parse serves them to the app. */
    static JSONArray find(String cls, String where) {
        try {
            // The where JSON is URL-encoded into the query string of the class endpoint.
            HttpsURLConnection c = (HttpsURLConnection) new URL(ServerAddress.PARSER_SERVER_URL + "classes/" + cls + "?where="
                    + URLEncoder.encode(where, "UTF-8")).openConnection();
            c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
            }
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers and lambdas need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * POSTs a URL-encoded form and returns the response body; HttpURLConnection throws from
     * getInputStream on an error status, so the test fails there.
     */
    static String call(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

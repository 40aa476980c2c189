/*
 * Drives the app's two home-screen widget providers under Robolectric the way a launcher would.
 * widgetInfo reads each provider's XML from the manifest meta-data to find the configure activity
 * and initial layout, the shadow AppWidgetManager creates the widget, and the tests then tap the
 * widget's views. The contact-widget test first posts a private contact to the server with
 * serverContact and logs in. It then picks that contact in the configure activity through rowOf
 * and tapRow, and follows the widget tap through RequestCallSendCheckActivity to the VOIPService
 * start that nextService finds. Both tests read the application's started-activity and
 * started-service queues, and every read consumes an entry.
 */
package kr.ne.pridania.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.RequestCallSendCheckActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.ServerAddress;
import xml.SKYRTCContactWidget;
import xml.SKYRTCPullUpWidget;

/** The home-screen widgets, placed by the host, configured in the app and tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    /**
     * Namespace of the android: attributes in the provider XML; getAttributeValue and
     * getAttributeResourceValue only match "configure" and "initialLayout" under this namespace.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The widget's provider XML, as the launcher reads it from the manifest's meta-data. */
    static XmlResourceParser widgetInfo(Class<?> provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed, since without it the receiver's metaData bundle is not filled
        // and the next line could not read the provider entry.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, provider), PackageManager.GET_META_DATA);
        // The "android.appwidget.provider" meta-data holds the resource id of the provider XML;
        // getXml opens a parser positioned before the document.
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt("android.appwidget.provider"));
        // next() itself advances the parser, so the empty loop stops on the root element, whose
        // attributes the caller reads directly.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        return xml;
    }

    /**
     * Linear scan for the first ContactsInfo whose username equals name, returning its position or
     * -1. A null adapter also gives -1, so waitFor can poll this before the list has loaded; every
     * item must be a ContactsInfo or the cast throws.
     */
    static int rowOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (name.equals(((ContactsInfo) list.getAdapter().getItem(i)).username)) return i;
        return -1;
    }

    /** Taps a row as the user does: scrolled into view and laid out, so the row's view exists. */
    static void tapRow(ListView list, int pos) {
        // setSelection scrolls pos to the top, and the fixed 480x800 measure and layout then
        // create the row views, since a list that was never laid out has no children to click.
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The child index is relative to the first visible row, e.g. pos 7 with first visible 7
        // gives child 0; performItemClick reaches the list's item-click listener just as a real
        // tap does.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    /** Another device of the user saved a private contact on the server; returns its name. */
    static String serverContact(String number) throws Exception {
        // The nanoTime suffix makes each run's name unique, so rowOf cannot match a contact left
        // by an earlier run.
        String name = "Widget " + System.nanoTime();
        // Every field that can hold spaces or JSON goes through enc; nums is a JSON array with the
        // single number marked as the main one, matching main_num.
        String form = "user_id=" + JobSupport.USER + "&types=PRI&username=" + enc(name)
                + "&main_num=" + number + "&num_type=mobile&nums=" + enc("[{\"num\":\"" + number + "\",\"num_type\":\"mobile\",\"main_num\":\"Y\"}]");
        // The insert_address.json endpoint on the server address with an explicit port; the
        // request is a form POST, hence doOutput and the form content type below.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/insert_address.json").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits; any status other than 200 fails the test
        // before login, so later waits never look for a contact that was not stored.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        return name;
    }

    /**
     * Form encoding in UTF-8: a space becomes "+" and quotes, brackets, colons and commas are
     * percent-escaped.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void contactWidgetPlacedConfiguredAndTappedCalls() throws Exception {
        // "0105" followed by a seven-digit value from 1000000 to 1999999, e.g. a nanoTime ending
        // in 123456 gives "01051123456"; nextService later compares against this exact string.
        String number = "0105" + (System.nanoTime() % 1000000 + 1000000);
        String name = serverContact(number);
        JobSupport.loginToMain();
        Application app = RuntimeEnvironment.getApplication();
        XmlResourceParser info = widgetInfo(SKYRTCContactWidget.class);
        // configure is a fully qualified class name, used both for the intent's component and for
        // Class.forName below; initialLayout falls back to 0 when absent.
        String configure = info.getAttributeValue(ANDROID_NS, "configure");
        int layout = info.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
        assertNotNull("the widget names its configure activity", configure);

        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget gives the provider a new id with the initial layout and runs its update, so
        // getViewFor later returns what the provider set.
        int id = host.createWidget(SKYRTCContactWidget.class, layout);
        // The intent a host sends to a configure activity: the CONFIGURE action plus the widget
        // id, which the activity must hand back in its result.
        Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app.getPackageName(), configure))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup runs create, start and resume, so the activity begins loading its contacts.
        Activity config = Robolectric.buildActivity(
                Class.forName(configure).asSubclass(Activity.class), configIntent).setup().get();
        // One-element array because a lambda can only capture effectively final locals; the poll
        // stores the found ListView here for the later steps.
        ListView[] list = new ListView[1];
        // Polls up to 15 s for the list view to exist and hold at least one row, then up to 10 s
        // more for the new contact.
        assertTrue("contacts offered", JobSupport.waitFor(() -> {
            View v = config.findViewById(R.id.contactsListView);
            list[0] = v instanceof ListView ? (ListView) v : null;
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        }, 15000));
        assertTrue("the new contact is offered", JobSupport.waitFor(() -> rowOf(list[0], name) >= 0, 10000));
        tapRow(list[0], rowOf(list[0], name));

        // Picking a row must finish the configure activity with RESULT_OK and the same widget id,
        // which is what lets the host keep the widget.
        assertTrue("configuration ends", config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget's view after the configure activity updated it, so the name shown comes from
        // the chosen contact.
        View widget = host.getViewFor(id);
        assertEquals("the widget shows the contact", name, ((TextView) widget.findViewById(R.id.phonNumTxt)).getText().toString());

        // The dial area's click sends the widget's pending intent, which Robolectric records as an
        // activity start on the application.
        widget.findViewById(R.id.contactDialWrap).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestCallSendCheckActivity.class.getName(), tap.getComponent().getClassName());
        // The call check runs with the tapped intent; its result extra "result" must be true for
        // an accepted call.
        Activity check = Robolectric.buildActivity(RequestCallSendCheckActivity.class, tap).setup().get();
        assertTrue("the call is accepted", shadowOf(check).getResultIntent().getBooleanExtra("result", false));
        assertNotNull("the SIP service dials the contact's number", nextService(app, VOIPService.class, "phoneNumber", number));
    }

    /** The next service start of the given class whose extra holds the number, or null. */
    static Intent nextService(Application app, Class<?> service, String extra, String number) {
        // Drains the application's service-start queue until a match; starts that do not match are
        // consumed, so a second call never sees them again.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
            if (service.getName().equals(next.getComponent().getClassName()) && next.getStringExtra(extra) != null
                    && number.equals(next.getStringExtra(extra).replaceAll("[^0-9*]", ""))) return next;
        return null;
    }

    /**
     * The pull-up widget needs no setup: its update gives the dial view, whose tap asks the call
     * check to dial "**"; with nobody signed in the check refuses with the log-out notice.
     */
    @Test
    public void pullUpWidgetTapReachesCallCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No configure activity and no login here: the provider's update alone must produce a
        // clickable dial view.
        int layout = widgetInfo(SKYRTCPullUpWidget.class).getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(SKYRTCPullUpWidget.class, layout);
        host.getViewFor(id).findViewById(R.id.contactDialWrap).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestCallSendCheckActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("**", tap.getStringExtra("number"));

        Activity check = Robolectric.buildActivity(RequestCallSendCheckActivity.class, tap).setup().get();
        Intent result = shadowOf(check).getResultIntent();
        // The default passed is true, so false proves the activity wrote "result" as false and did
        // not just leave it out.
        assertEquals(false, result.getBooleanExtra("result", true));
        assertEquals(app.getString(R.string.toast_now_logout), result.getStringExtra("resultMsg"));
        // Null means no VOIPService start in the queue carried "**".
        assertEquals(null, nextService(app, VOIPService.class, "phoneNumber", "**"));
    }
}

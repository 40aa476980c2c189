/*
 * Job tests for the CRM counsel features, each one setting up data on the local servers through
 * form posts that begin with the CRM prefix, then driving the app's screens and checking both what
 * they show and what the server stored. The first test reads a counsel's items dialog, saves a new
 * process state and filters the list by it; the second saves a counsel from a caller's detail
 * screen; the third feeds an FCM order to CRMIntentService. row, allIn and counsels read the list
 * and the server back for the assertions, and upload puts the MMS picture on the server.
 */
package kr.ne.pridania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.ne.pridania.MainMenuUI.Crm.CRMMenuFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.CRMIntentService;
import kr.ne.pridania.Service.MyGcmListenerService;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.parse.ConsultTalkJobTest;
import kr.ne.pridania.parse.ParseJobs;

/**
 * Job: the company's counsel codes. The CRM menu shows a counsel's select items (main codes and
 * their sub-codes) and custom items by the names the server gives, and saves and searches by the
 * process state the user picks; a customer's detail screen saves a counsel under the type chosen.
 * Also the MMS the CRM server orders (CRMIntentService), as far as the host can send it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmCounselCodeJobTest {

    /**
     * Shared start of every CRM form body; it ends in "&" so callers append their own fields
     * straight after it.
     */
    private static final String CRM = "company=LOCALCO&userid=crmtester&";

    @Test
    public void crmMenuShowsTheCounselCodesAndSavesTheChosenProcessState() throws Exception {
        // The nanoTime suffix keeps this customer's name apart from rows left by earlier runs on
        // the same server.
        String name = "Codes" + System.nanoTime();
        // The mobile number is "0105" plus nanoTime's first seven digits, e.g. nanoTime
        // 123456789012345 gives "01051234567"; the reply's addr_member_no is the customer's server
        // key used below.
        String no = new JSONObject(ConsultTalkJobTest.post("/post/setCtiUser.json", CRM + "addr_gubun=PUB&addr_member_name=" + name
                + "&addr_mobile=0105" + String.valueOf(System.nanoTime()).substring(0, 7))).getString("addr_member_no");
        // the counsel as the company's counsel page records it: select items by sub-code, a custom item
        ConsultTalkJobTest.post("/post/setCounselInsert.json", CRM + "types=call&addr_member_no=" + no + "&counsel_desc=wants+a+tablet&proc_code=PRC1"
                + "&counsel_select1=CSEL0102&counsel_select2=CSEL0201&counsel_custom1=ORD-77");

        // Signs in as the CRM user and takes the MainActivity the login opened.
        MainActivity main = ParseJobs.signIn("crmtester", "crm1234").get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_crm);
        ListView list = main.findViewById(R.id.crmList);
        // Polls because the list fills in asynchronously; "Received" is the label the test expects
        // for the counsel stored with proc_code PRC1.
        assertTrue("the counsel is listed in its process state", ParseJobs.waitFor(() -> {
            View row = row(list, name);
            return row != null && "Received".equals(((TextView) row.findViewById(R.id.processStatus)).getText().toString());
        }, 10000));

        row(list, name).findViewById(R.id.goWebRtc).performClick();
        // The items dialog lives in this fragment's child manager; get() throws if no
        // CRMMenuFragment is attached.
        Fragment page = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CRMMenuFragment).findFirst().get();
        DialogFragment[] shown = new DialogFragment[1];
        // Both checks are needed: the dialog fragment is found by tag before its view exists.
        assertTrue("the counsel's items open", ParseJobs.waitFor(() ->
                (shown[0] = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("CounselManageInfoViewDialogFragment")) != null
                        && shown[0].getView() != null, 10000));
        Map<String, String> items = new HashMap<>();
        ViewGroup rows = shown[0].getView().findViewById(R.id.counselManageList);
        // Rows without a counsel_code view are skipped; items maps each label the dialog shows to
        // its value.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView code = rows.getChildAt(i).findViewById(R.id.counsel_code);
            if (code != null) items.put(code.getText().toString(), ((TextView) rows.getChildAt(i).findViewById(R.id.counsel_value)).getText().toString());
        }
        // The counsel holds only the codes CSEL0102 and CSEL0201, so these names prove the dialog
        // resolves codes through the server's code list; counsel_custom1 shows under "Order
        // number".
        assertEquals("Tablet", items.get("Product"));
        assertEquals("Web", items.get("Channel"));
        assertEquals("ORD-77", items.get("Order number"));
        shown[0].dismiss();

        // the user picks the process state "Done" and saves it
        Spinner state = row(list, name).findViewById(R.id.process_value_spinner);
        // Position 2 is the state the test expects to be shown as "Done" and stored as PRC3.
        state.setSelection(2);
        // A condition that never holds simply runs the looper for 300 ms, letting the spinner's
        // selection callback fire before the save click.
        ParseJobs.waitFor(() -> false, 300);
        row(list, name).findViewById(R.id.changeCRMProcessBtn).performClick();
        assertTrue("the list shows the saved state", ParseJobs.waitFor(() -> {
            View row = row(list, name);
            return row != null && "Done".equals(((TextView) row.findViewById(R.id.processStatus)).getText().toString());
        }, 10000));
        // counsels lists newest first, so index 0 is the only counsel inserted for this customer.
        assertEquals("PRC3", counsels(no).getJSONObject(0).getString("proc_code"));

        // searching by process state lists only the counsels in the state picked
        String other = "Other" + System.nanoTime();
        // A second counsel in state PRC2 under another name; the filtered list must leave it out.
        ConsultTalkJobTest.post("/post/setCounselInsert.json", CRM + "types=call&addr_member_name=" + other + "&proc_code=PRC2");
        ((Spinner) main.findViewById(R.id.search_type_spinner)).setSelection(3);
        // Lets the search type's selection callback run before the process spinner is set.
        ParseJobs.waitFor(() -> false, 300);
        ((Spinner) main.findViewById(R.id.process_type_spinner)).setSelection(2);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // allIn alone would pass on an empty list, so the test also requires this counsel's row to
        // be present and the other's to be absent.
        assertTrue("only the done counsels are listed", ParseJobs.waitFor(() ->
                row(list, name) != null && row(list, other) == null && allIn(list, "Done"), 10000));
    }

    @Test
    public void customerDetailSavesACounselUnderTheChosenType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = "Type" + System.nanoTime();
        // For example, nanoTime 987654321000000 gives "01049876543", the number the ringing
        // broadcast carries.
        String number = "0104" + String.valueOf(System.nanoTime()).substring(0, 7);
        String no = new JSONObject(ConsultTalkJobTest.post("/post/setCtiUser.json", CRM + "addr_gubun=PUB&addr_member_name=" + name + "&addr_mobile=" + number))
                .getString("addr_member_no");
        // Only the signed-in state is needed here; the MainActivity itself is not used.
        ParseJobs.signIn("crmtester", "crm1234");
        SharedPreferenceManager.setCRMInfoPreference(app, true);

        // the customer calls; the overlay finds them and its detail button opens the detail screen
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The overlay work that the ringing broadcast started is run on the host here.
        CrmCustomerJobTest.runOverlay(app);
        View[] overlay = new View[1];
        assertTrue("the overlay shows the customer", ParseJobs.waitFor(() -> {
            // The overlay is a window of its own, outside any activity, so every root view the
            // window manager holds is searched.
            for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                TextView shown = v.findViewById(R.id.userNameTxt);
                if (shown != null && name.equals(shown.getText().toString())) overlay[0] = v;
            }
            return overlay[0] != null;
        }, 10000));
        overlay[0].findViewById(R.id.moreBtn).performClick();
        Intent detail = ParseJobs.nextStarted(app, CRMDetailViewActivity.class, 2000);
        assertNotNull("the customer's detail opens", detail);
        CRMDetailViewActivity screen = Robolectric.buildActivity(CRMDetailViewActivity.class, detail).setup().get();

        // add a counsel: the types come from the server; the user picks "Complaint"
        AlertDialog[] add = new AlertDialog[1];
        // The menu is clicked again on each poll until a showing AlertDialog is the latest dialog,
        // since the counsel types come from the server.
        assertTrue("the add dialog offers the counsel types", ParseJobs.waitFor(() -> {
            shadowOf(screen).clickMenuItem(R.id.menu_add);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && (add[0] = (AlertDialog) ShadowDialog.getLatestDialog()).isShowing();
        }, 10000));
        Spinner type = add[0].findViewById(R.id.councelSpinner);
        // Position 1 holds the server's "Complaint" type, which the save below must store as code
        // C02.
        assertEquals("Complaint", type.getAdapter().getItem(1));
        type.setSelection(1);
        ((EditText) add[0].findViewById(R.id.councelInput)).setText("broken on arrival " + name);
        add[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("the customer's counsel list shows it", ParseJobs.waitFor(() ->
                ParseJobs.viewShows(screen.findViewById(R.id.counselContainerLayout), "broken on arrival " + name), 10000));
        // Newest first, so index 0 is the counsel just saved.
        JSONObject saved = counsels(no).getJSONObject(0);
        assertEquals("C02", saved.getString("counsel_code"));
        assertEquals("broken on arrival " + name, saved.getString("counsel_desc"));
    }

    /**
     * Job: the MMS the CRM server orders through FCM (crm_mms) once message sending is on in the CRM
     * settings: CRMIntentService fetches the picture from the server and sends it with the name-card
     * sender, which records the send on the server and hands the MMS to the phone's system sending.
     * (The host has no telephony provider, so klinker stops there, at Telephony.Threads.getOrCreateThreadId.)
     */
    @Test
    public void serverOrderedMmsFetchesThePictureAndIsSent() throws Exception {
        // Marks the name-card service as taken for crmsender before signing in, as the sending
        // path below needs it.
        ConsultTalkJobTest.post("/confirm_namecard", "userid=crmsender&confirm=1");      // the user took the name-card service
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ParseJobs.signIn("crmsender", "crms1234").get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_option);
        assertTrue("CRM settings offered", ParseJobs.waitFor(() -> main.findViewById(R.id.setting_crm_btn) != null, 5000));
        main.findViewById(R.id.setting_crm_btn).performClick();
        Intent[] open = new Intent[1];
        // Each poll takes one started activity: TedPermission screens are set up so they report
        // the grants, and the loop ends once the settings screen has been started.
        assertTrue("CRM settings open once the permissions are granted", ParseJobs.waitFor(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && TedPermissionActivity.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
            } else if (i != null && SettingsDetailViewActivity.class.getName().equals(i.getComponent().getClassName())) {
                open[0] = i;
            }
            return open[0] != null;
        }, 10000));
        SettingsDetailViewActivity settings = Robolectric.buildActivity(SettingsDetailViewActivity.class, open[0]).setup().get();
        ((Switch) settings.findViewById(R.id.sms_switch)).setChecked(true);

        // on a Korean network, the server orders an MMS with a picture its CRM page uploaded
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        // A unique picture name per run; the destination number is built like the test numbers
        // above.
        String picture = "crm" + System.nanoTime() + ".png", to = "0103" + String.valueOf(System.nanoTime()).substring(0, 7);
        upload(picture);
        // Drains the services started so far, so the loop below sees only those that the FCM
        // message starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Calls onMessageReceived directly with the data keys the crm_mms order carries, as FCM
        // delivery would.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("crm@fcm")
                .addData("type", "crm_mms").addData("dest_address", to).addData("title", "Offer").addData("message", "our new tablet")
                .addData("uuid", "mms" + System.nanoTime()).addData("attach1", picture).build());
        Intent next;
        // Only CRMIntentService is started; any other service intent is dropped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (CRMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(CRMIntentService.class, next).create().startCommand(0, 1);
            }
        }
        assertTrue("the send is recorded on the server", ParseJobs.waitFor(() -> {
            try {
                // The reply's "info" field is itself a JSON string, so it is parsed twice; any
                // failure, such as no record yet, counts as not yet sent.
                return new JSONObject(new JSONObject(ConsultTalkJobTest.post("/getNamecardCheckMsgInfo", "userid=crmsender")).getString("info")).getString("TO_NUMBER").equals(to);
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // This log line from the Transaction tag marks the MMS being handed to the system's
        // sending, the furthest the host gets.
        assertTrue("the MMS is handed to the phone's sending", ParseJobs.waitFor(() -> ShadowLog.getLogsForTag("Transaction").stream()
                .anyMatch(l -> l.msg.contains("using system method for sending")), 5000));
    }

    /** A placeholder picture, uploaded as the company's CRM page does (multipart to /upload, folder mms/). */
    private static void upload(String name) throws Exception {
        // An 8 x 8 all-black PNG made on the host JVM with ImageIO; its content does not matter,
        // only that a picture exists.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // A boundary unique per call, so it cannot occur inside the PNG bytes.
        String b = "----crm" + System.nanoTime();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:6005/upload").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = http.getOutputStream()) {
            // Multipart body: an uploadFolder part with "mms/", then the file part; each part
            // starts with "--" plus the boundary and uses CRLF line ends.
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"uploadFolder\"\r\n\r\nmms/\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            // The closing boundary carries a trailing "--", which ends the body.
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; anything but 200 fails the
        // test.
        assertEquals(200, http.getResponseCode());
    }

    /** The list row (as the list shows it) of the customer with this name. */
    private static View row(ListView list, String name) {
        // getChildCount covers only the rows currently laid out, so a row scrolled off screen
        // yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ParseJobs.viewShows(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether every row the list shows is in this process state. */
    private static boolean allIn(ListView list, String state) {
        // With no rows the loop never runs and the result is true.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!state.equals(((TextView) list.getChildAt(i).findViewById(R.id.processStatus)).getText().toString())) return false;
        }
        return true;
    }

    /** The customer's counsels as the server keeps them, newest first. */
    private static JSONArray counsels(String no) throws Exception {
        // The server's reply is a JSON array of the customer's counsels.
        return new JSONArray(ConsultTalkJobTest.post("/post/getCrmCounselList.json", CRM + "addr_member_no=" + no));
    }
}

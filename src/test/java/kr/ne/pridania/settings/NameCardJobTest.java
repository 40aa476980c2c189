/*
 * Covers name card settings and sending after calls, under Robolectric. The server's agreement
 * flag is set through an internal endpoint before login, and the settings page is opened directly
 * by an intent carrying its menu id. The card message and send options are saved through each
 * screen's menu. Phone-state broadcasts then stand for calls, and the NameCardSendService they
 * start is run by hand. Results are read from the server, the log or the activity the service
 * opens. A third test first writes a version 2 database file so the helper's upgrade path runs
 * before a card is saved and read back.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardAgreeActivity;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardManualSendActivity;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSettingActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.NameCardSendService;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.db.DBNameCardTableHelper;

/** Name card terms, message and send options, and the card sent after a phone call. */
@RunWith(RobolectricTestRunner.class)
public class NameCardJobTest {

    static final String USER = "cardtester";
    static final String PASSWORD = "card1234";
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot 0
     * is unused; Wednesday, 4, gives serviceDay_Wed.
     */
    private static final int[] DAYS = {0, R.id.serviceDay_Sun, R.id.serviceDay_Mon, R.id.serviceDay_Tue,
            R.id.serviceDay_Wed, R.id.serviceDay_Thu, R.id.serviceDay_Fri, R.id.serviceDay_Sat};

    @Test
    public void agreedCardIsSentAfterAnIncomingPhoneCall() throws Exception {
        // Setting confirm to 0 makes each run start with the terms not agreed.
        SettingsJobs.internal("/confirm_namecard", "userid", USER, "confirm", "0");
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment page = openNameCardSettings(main);

        // terms not agreed: any button opens the agreement; agreeing tells the server
        page.getView().findViewById(R.id.messageSettingBtn).performClick();
        NameCardAgreeActivity agree = SettingsJobs.follow(page.getActivity(), NameCardAgreeActivity.class);
        agree.findViewById(R.id.nextBtn).performClick();
        // enabled returns -1 on any failure, so errors just keep the 5-second poll going.
        assertTrue("server enables sending", JobSupport.waitFor(() -> enabled() == 1, 5000));

        page.getView().findViewById(R.id.messageSettingBtn).performClick();
        NameCardSettingActivity message = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        ((TextView) message.findViewById(R.id.nameCardTitle)).setText("Card of " + USER);
        ((TextView) message.findViewById(R.id.nameCardContent)).setText("Call me any time");
        shadowOf(message).clickMenuItem(R.id.menu_save);

        page.getView().findViewById(R.id.sendOptionSettingBtn).performClick();
        NameCardSettingActivity options = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        // Today must be a service day, or the call placed below would fall outside the send
        // schedule.
        sendToday(options);
        ((RadioButton) options.findViewById(R.id.sendOption_Auto)).setChecked(true);
        shadowOf(options).clickMenuItem(R.id.menu_save);

        // a phone call on a Korean network: ringing, answered, hung up
        Application app = RuntimeEnvironment.getApplication();
        // Calls are handled as on a Korean network only after the country ISO is set.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        // %07d pads the remainder to seven digits, so 42 gives "01050000042" and the number is
        // always 11 digits.
        String caller = "0105" + String.format("%07d", System.nanoTime() % 10000000);
        // Ringing then off-hook makes an answered incoming call, and idle then ends it.
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, caller);
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, caller);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, caller);

        // nextService drains the queue until it finds the service, so it must have been started by
        // these broadcasts.
        Intent send = nextService(app, NameCardSendService.class);
        assertNotNull("name card service started", send);
        Robolectric.buildService(NameCardSendService.class, send).create().startCommand(0, 1);

        // AUTO, with the SMS permissions in the manifest: once the server allows it, the phone
        // sends the MMS itself (klinker, system sending) and the server records the send. (The
        // host has no telephony provider to store the outgoing MMS in, so klinker stops there.)
        assertTrue("history on server", JobSupport.waitFor(() -> caller.equals(lastRecipient()), 8000));
        assertTrue("MMS handed to the phone", JobSupport.waitFor(() -> ShadowLog.getLogsForTag("Transaction").stream()
                .anyMatch(l -> l.msg.contains("using system method for sending")), 5000));
    }

    @Test
    public void manualOptionAsksAfterACallAndBlockedOrMissedNumbersGetNoCard() throws Exception {
        // With confirm 1 on the server and the local flag set below, the agreement screen is
        // skipped.
        SettingsJobs.internal("/confirm_namecard", "userid", USER, "confirm", "1");
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment page = openNameCardSettings(main);
        SharedPreferenceManager.setAgreeNamecardTerm(main, true);

        page.getView().findViewById(R.id.messageSettingBtn).performClick();
        NameCardSettingActivity message = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        ((TextView) message.findViewById(R.id.nameCardTitle)).setText(" ");
        shadowOf(message).clickMenuItem(R.id.menu_save);
        assertEquals("no title: not saved", message.getString(R.string.settings_insert_title), ShadowToast.getTextOfLatestToast());
        ((TextView) message.findViewById(R.id.nameCardTitle)).setText("Manual card");
        shadowOf(message).clickMenuItem(R.id.menu_save);

        // manual sending needs the overlay grant, which the user gives
        ShadowSettings.setCanDrawOverlays(true);
        page.getView().findViewById(R.id.sendOptionSettingBtn).performClick();
        NameCardSettingActivity options = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        sendToday(options);
        ((RadioButton) options.findViewById(R.id.sendOption_Manual)).setChecked(true);
        shadowOf(options).clickMenuItem(R.id.menu_save);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        String number = "0106" + String.format("%07d", System.nanoTime() % 10000000);
        // an outgoing phone call: dialled, connected, hung up
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, number);
        Intent send = nextService(app, NameCardSendService.class);
        assertNotNull("name card service started", send);
        Robolectric.buildService(NameCardSendService.class, send).create().startCommand(0, 1);

        // MANUAL: the service asks on the manual send screen; the user blocks the number there
        NameCardManualSendActivity ask = SettingsJobs.follow(main, NameCardManualSendActivity.class);
        assertEquals("Manual card", ((TextView) ask.findViewById(R.id.nameCardTitle)).getText().toString());
        // Registering the number here is expected to stop any further card for it.
        ask.findViewById(R.id.registerBlockNumBtn).performClick();

        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, number);
        // nextService returns null here because no further start of the service is queued.
        assertNull("blocked number: no card", nextService(app, NameCardSendService.class));

        // a missed call sends only with the missed-call option on (off here)
        String other = "0107" + String.format("%07d", System.nanoTime() % 10000000);
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, other);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, other);
        // Ringing then idle with no off-hook is a missed call.
        assertNull("missed call: no card", nextService(app, NameCardSendService.class));
    }

    /** A name card database kept from version 2, before the card message table, is upgraded and keeps the card message. */
    @Test
    public void cardDatabaseFromVersion2IsUpgradedAndKeepsTheMessage() throws Exception {
        // The file is written before login, so the app's helper opens this existing database
        // instead of creating a new one.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(DBNameCardTableHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE NameCardTable(numberOption INTEGER,sendMode INTEGER,sendOption INTEGER,missedOption INTEGER,"
                + "serviceDay INTEGER,serviceStartTime INTEGER,serviceEndTime INTEGER,checkDuplicate INTEGER,sendContactNum INTEGER)");
        old.execSQL("CREATE TABLE callDuplicateTable(phoneNumber TEXT,endTime LONG)");
        old.execSQL("CREATE TABLE blockListTable(phoneNumber TEXT,regTime TEXT)");
        // Version 2 with these three tables and no card message table, so opening it with the
        // app's helper goes through its upgrade.
        old.setVersion(2);
        old.close();

        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment page = openNameCardSettings(main);
        SharedPreferenceManager.setAgreeNamecardTerm(main, true);
        page.getView().findViewById(R.id.messageSettingBtn).performClick();
        NameCardSettingActivity message = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        ((TextView) message.findViewById(R.id.nameCardTitle)).setText("Kept card");
        shadowOf(message).clickMenuItem(R.id.menu_save);
        page.getView().findViewById(R.id.messageSettingBtn).performClick();
        message = SettingsJobs.followPermitted(page.getActivity(), NameCardSettingActivity.class);
        // The title is read back on a freshly opened screen, so it must have been stored in the
        // upgraded database.
        assertEquals("Kept card", ((TextView) message.findViewById(R.id.nameCardTitle)).getText().toString());
    }

    /** The name card page of the settings detail screen (menu 25; the settings list itself shows no row for it). */
    static Fragment openNameCardSettings(MainActivity main) {
        Intent open = new Intent(main, SettingsDetailViewActivity.class)
                .putExtra("menuID", SettingsFragment2.SETTINGS_NAMECARD_SETTINIG);
        // setup takes the activity through create, start and resume, so its settings fragment is
        // attached when it is looked up.
        SettingsDetailViewActivity detail = Robolectric.buildActivity(SettingsDetailViewActivity.class, open).setup().get();
        return detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Turns today on among the service days (a day button toggles). */
    private static void sendToday(NameCardSettingActivity options) {
        android.view.View today = options.findViewById(DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
        // A day button toggles, so it is clicked only when off; clicking a selected day would turn
        // it off.
        if (!today.isSelected()) today.performClick();
        assertTrue(today.isSelected());
    }

    static Intent nextService(Application app, Class<?> service) {
        Intent next;
        // Services started before the match are discarded, and null is returned once the queue is
        // empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static void phoneState(Application app, String state, String number) {
        // The broadcast carries the call state and number in the extras used by the system
        // phone-state broadcast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        JobSupport.waitFor(() -> true, 100);
    }

    private static int enabled() {
        try {
            // Returns the server's namecard_enable flag, or -1 when the call or parsing fails.
            return new JSONObject(SettingsJobs.internal("/get_namecard_enable", "userid", USER)).getInt("namecard_enable");
        } catch (Exception e) {
            return -1;
        }
    }

    private static String lastRecipient() {
        try {
            // The info field is itself a JSON string and is parsed a second time; any failure
            // returns null, so the caller's poll keeps going.
            JSONObject info = new JSONObject(new JSONObject(SettingsJobs.internal("/getNamecardCheckMsgInfo", "userid", USER)).getString("info"));
            return info.getString("TO_NUMBER");
        } catch (Exception e) {
            return null;
        }
    }
}

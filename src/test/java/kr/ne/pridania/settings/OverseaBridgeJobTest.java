/*
 * Walks the overseas bridge setup from the call settings tile through to the server. It resets the
 * bridge config on the server, opens the bridge screen, and checks that saving is refused locally
 * while the mode is on but the country or number is missing. It then takes the US entry from the
 * server-loaded country list and hands the picker's result back by hand. A save is checked to fail
 * while the server password is changed and to succeed once it is restored. Last, it reads the
 * stored config and feeds the bridge screen's result to the call settings screen.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.SelectCountryPhoneNumberActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeCountryInfo;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeSettingActivity;
import kr.ne.pridania.R;

/** The overseas bridge from the call settings: country, number, save on the server. */
@RunWith(RobolectricTestRunner.class)
public class OverseaBridgeJobTest {
    /**
     * The account is shared with BusyBlockJobTest instead of declaring its own.
     */
    static final String USER = BusyBlockJobTest.USER, PASSWORD = BusyBlockJobTest.PASSWORD;

    @Test
    public void bridgeNumberIsSavedOnServerAfterTheChecks() throws Exception {
        // This resets the server config to bridge mode 0 before anything is opened, so the
        // screen's first read gives an off switch and an empty number.
        SettingsJobs.internal("/post/set_oversea_bridge_config.json", "user_id", USER, "password", PASSWORD, "bridge_mode", "0");
        // The remainder keeps at most seven digits of nanoTime after the 555 prefix, so each run
        // saves a different number. For example, nanoTime 123456789012 gives 6789012 and the
        // number 5556789012, and a remainder with leading zeros yields a shorter number.
        String number = "555" + System.nanoTime() % 10000000;
        MainActivity main = SettingsJobs.login(USER, PASSWORD);
        Fragment call = SettingsJobs.tile(main, "call_setting");
        Activity detail = call.getActivity();
        call.getView().findViewById(R.id.overSeaBridgeSettings).performClick();
        Intent opened = JobSupport.waitForStarted(detail, OverSeaBridgeSettingActivity.class, 5000);
        assertNotNull(opened);
        // Started activities are not launched by themselves here, so the captured intent is used
        // to build and set up the bridge activity.
        OverSeaBridgeSettingActivity bridge = Robolectric.buildActivity(OverSeaBridgeSettingActivity.class, opened).setup().get();
        SwitchCompat mode = bridge.findViewById(R.id.bridgeModeSwitch);
        TextView code = bridge.findViewById(R.id.bridgeCountryTxt);
        EditText phone = bridge.findViewById(R.id.bridgePhoneNumEdit);
        // An empty number together with an off switch shows that the reset config has been read
        // into the screen.
        assertTrue("server config read", JobSupport.waitFor(() -> phone.getText().length() == 0 && !mode.isChecked(), 3000));

        // on, without a country or number: refused before the server
        mode.setChecked(true);
        bridge.findViewById(R.id.saveBridgeBtn).performClick();
        // The toast is read straight after the click without waiting, matching the refusal that
        // happens before any server call.
        assertEquals(bridge.getString(R.string.bridge_input_country_and_number), ShadowToast.getTextOfLatestToast());

        // the country list comes from the server; tapping a country hands it back
        bridge.findViewById(R.id.selectCountryBtn).performClick();
        Intent select = JobSupport.waitForStarted(bridge, SelectCountryPhoneNumberActivity.class, 5000);
        SelectCountryPhoneNumberActivity countries = Robolectric.buildActivity(SelectCountryPhoneNumberActivity.class, select).setup().get();
        ListView list = countries.findViewById(R.id.countryListView);
        assertTrue("countries listed", JobSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        int us = -1;
        // The loop stops at the first row whose iso_code is US. If no row matches, us stays -1 for
        // the click below.
        for (int i = 0; i < list.getAdapter().getCount() && us < 0; i++) {
            if ("US".equals(((OverSeaBridgeCountryInfo) list.getAdapter().getItem(i)).iso_code)) us = i;
        }
        list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
        assertTrue(countries.isFinishing());
        // The picker's result code and intent are delivered to the bridge screen by hand, since
        // the two activities were built separately.
        shadowOf(bridge).receiveResult(select, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+1", code.getText().toString());
        bridge.findViewById(R.id.saveBridgeBtn).performClick();
        // A country alone is still refused because the number field is empty.
        assertEquals(bridge.getString(R.string.bridge_input_country_and_number), ShadowToast.getTextOfLatestToast());

        phone.setText(number);
        // the password was changed elsewhere: the server refuses the stored one
        password(PASSWORD, "other9876");
        try {
            bridge.findViewById(R.id.saveBridgeBtn).performClick();
            assertTrue(JobSupport.waitFor(() -> bridge.getString(R.string.common_save_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
            // A failed save keeps the screen open.
            assertFalse(bridge.isFinishing());
        } finally {
            password("other9876", PASSWORD);
        }

        bridge.findViewById(R.id.saveBridgeBtn).performClick();
        assertTrue("saved", JobSupport.waitFor(bridge::isFinishing, 5000));
        JSONObject kept = new JSONObject(SettingsJobs.internal("/get/get_oversea_bridge_config.json", "user_id", USER));
        assertEquals(1, kept.getInt("bridge_mode"));
        // The server keeps the number with 0011 in front of what was typed.
        assertEquals("0011" + number, kept.getString("bridge_phonenum"));

        // back in the call settings the bridge shows
        shadowOf(detail).receiveResult(opened, shadowOf(bridge).getResultCode(), null);
        // The call settings screen shows the bridge as the country code in parentheses, a space,
        // then the typed number.
        assertEquals("(+1) " + number, ((TextView) call.getView().findViewById(R.id.bridgeValue)).getText().toString());
    }

    /**
     * Changes the account password on the server from one value to the other, and requires the
     * JSON reply's code to be the string "200".
     */
    private static void password(String from, String to) throws Exception {
        assertEquals("200", new JSONObject(SettingsJobs.internal("/post/change_password.json", "user_id", USER,
                "old_password", from, "new_password", to)).getString("code"));
    }
}

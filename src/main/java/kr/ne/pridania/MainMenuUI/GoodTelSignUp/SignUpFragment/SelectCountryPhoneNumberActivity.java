/*
 * Loads the country list from the settings server, shows it in a ListView and returns the tapped
 * country along with any phone number typed above the list. onCreate first sets a cancelled
 * result, wires the list and starts the request. The response callback parses the JSON array into
 * countryList and sets an adapter built on that same list. A tap reads countryList by position and
 * builds the result, so positions line up only because list and adapter share countryList.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.collection.SimpleArrayMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeCountryAdapter;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeCountryInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Picks a country from the server's country list (120), optionally with a phone number typed
 * above the list. Tapping a country returns RESULT_OK with "selectCountry"
 * (OverSeaBridgeCountryInfo) and, when a number was typed, "contact" as the code followed by the number.
 */
public class SelectCountryPhoneNumberActivity extends BaseAppCompatActivity {
    private static final String TAG = SelectCountryPhoneNumberActivity.class.getSimpleName();

    private EditText inputPhoneNumber;
    private ListView countryListView;
    /**
     * The backing list for the adapter; it is cleared and refilled on every response.
     */
    private ArrayList<OverSeaBridgeCountryInfo> countryList = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country_phone_number);
        // Setting this early means leaving by back or up before any tap returns RESULT_CANCELED
        // with no data.
        setResult(RESULT_CANCELED);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.select_country);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        inputPhoneNumber = (EditText) findViewById(R.id.inputPhoneNumber);
        countryListView = (ListView) findViewById(R.id.countryListView);
        countryListView.setFastScrollEnabled(true);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes countryList directly, which holds because the adapter shows
                // that same list.
                returnSelectedCountry(countryList.get(position));
            }
        });

        requestCountryList();
    }

    private void requestCountryList() {
        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        // The device's language code, for example "ko", is sent as the "lan" parameter.
        param.put("lan", Locale.getDefault().getLanguage());
        AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_COUNTRY_INFO, param);
        request.setGETMethod();
        request.setOverSeaBridgeCountryInfoInterface(new AsyncSettingsServerHttp.OverSeaBridgeCountryInfoInterface() {
            @Override public void notifyOverSeaBridgeCountryInfo(String info) {
                // The list is cleared before parsing, so a repeated response does not duplicate
                // entries.
                countryList.clear();
                try {
                    JSONArray array = new JSONArray(info);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        OverSeaBridgeCountryInfo country = new OverSeaBridgeCountryInfo();
                        // optString gives an empty string for a missing key, so a country with
                        // missing fields is still listed.
                        country.iso_code = obj.optString("iso_code");
                        country.country_name = obj.optString("country_name");
                        country.phonecode = obj.optString("phonecode");
                        country.flag_url = obj.optString("flag_url");
                        countryList.add(country);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "country list " + e.getMessage());
                }
                // The adapter is skipped when the activity is already finishing, for example when
                // the user left before the response came in.
                if (!isFinishing()) {
                    countryListView.setAdapter(new OverSeaBridgeCountryAdapter(SelectCountryPhoneNumberActivity.this, countryList));
                }
            }
        });
        request.execute();
    }

    private void returnSelectedCountry(OverSeaBridgeCountryInfo country) {
        Intent data = new Intent();
        data.putExtra("selectCountry", country);
        // "contact" is added only when text remains after trimming and
        // CommUtil.removeExtraStringInPhoneNumber; otherwise the result carries the country alone.
        String number = CommUtil.removeExtraStringInPhoneNumber(inputPhoneNumber.getText().toString().trim());
        if (!number.isEmpty()) {
            // Country code then number, the form SignUpActivity2's own input builds.
            data.putExtra("contact", country.phonecode + number);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with the RESULT_CANCELED set in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

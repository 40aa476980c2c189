/*
 * Collects a place from the user and returns it to the caller as JSON. When location access is
 * granted, latitude and longitude are prefilled from the device's last known position. onCreate
 * binds the four input fields, tries the prefill and wires the send button. sendPlace validates
 * the coordinates, builds the JSON with fallbacks for an empty address, sets the result and
 * finishes. The up button finishes without setting a result, so the caller gets Android's default
 * RESULT_CANCELED and no "map_data".
 */
package kr.ne.pridania.FirebaseChat.ChatAddMap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;

/**
 * Stand-in for the chat's map picker: the map itself is a Google service that is not rebuilt
 * here, so this plain screen takes the place (name, address, latitude, longitude; the position
 * starts at the device's last known location when location access is granted) and returns
 * RESULT_OK with extra "map_data", the place JSON the chat sends and ChatAdapter opens:
 * {name, formatted_address, latitude, longitude, map_url}.
 */
public class ChatAddMapActivity extends BaseAppCompatActivity {

    private EditText placeName;
    private EditText placeAddress;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_add_map);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.chat_map);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        placeName = findViewById(R.id.mapPlaceName);
        placeAddress = findViewById(R.id.mapPlaceAddress);
        latitude = findViewById(R.id.mapLatitude);
        longitude = findViewById(R.id.mapLongitude);
        // The prefill only writes the two coordinate fields; name and address start empty. With no
        // permission or no cached fix, the user types the coordinates.
        showLastKnownLocation();

        findViewById(R.id.mapSendBtn).setOnClickListener(v -> sendPlace());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The lint warning is suppressed because the permission check is done by hand at the top of
     * the method.
     */
    @SuppressLint("MissingPermission")
    private void showLastKnownLocation() {
        // Either fine or coarse permission is enough to go on; with neither, the method returns
        // and the fields stay empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Only enabled providers are asked. The first one with a cached fix wins, in the order
        // getProviders returns them. No new fix is requested, so if nothing is cached the fields
        // stay empty.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                latitude.setText(String.valueOf(location.getLatitude()));
                longitude.setText(String.valueOf(location.getLongitude()));
                return;
            }
        }
    }

    private void sendPlace() {
        double lat, lng;
        try {
            // Surrounding spaces are allowed. parseDouble also accepts the text "NaN" or
            // "Infinity"; these are caught by the NaN and range checks below.
            lat = Double.parseDouble(latitude.getText().toString().trim());
            lng = Double.parseDouble(longitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Setting NaN sends unparsable text into the same rejection branch as out-of-range
            // values.
            lat = Double.NaN;
            lng = Double.NaN;
        }
        // Latitude must lie within -90..90 and longitude within -180..180, bounds included. For
        // example, "91" or "-180.5" shows a toast and leaves the screen open.
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            Toast.makeText(this, R.string.common_error_happend, Toast.LENGTH_SHORT).show();
            return;
        }

        String name = placeName.getText().toString().trim();
        String address = placeAddress.getText().toString().trim();
        JSONObject place = new JSONObject();
        try {
            place.put("name", name);
            // An empty address is replaced by the coordinates to six decimals: 37.5 and 127 give
            // "37.500000, 127.000000". Locale.US keeps a dot as the decimal separator whatever the
            // device language.
            place.put("formatted_address", TextUtils.isEmpty(address) ? String.format(Locale.US, "%.6f, %.6f", lat, lng) : address);
            // The coordinates are stored as strings from String.valueOf, so 37.5 becomes "37.5",
            // not the six-decimal form.
            place.put("latitude", String.valueOf(lat));
            place.put("longitude", String.valueOf(lng));
            // The same coordinates fill both the marker and the map centre, at zoom 16.
            place.put("map_url", String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=16/%.6f/%.6f", lat, lng, lat, lng));
        } catch (JSONException e) {
            // On a JSON error nothing is returned and the screen stays open.
            return;
        }
        Intent data = new Intent();
        // The extra carries the JSON text, not an object, so the receiver has to parse it.
        data.putExtra("map_data", place.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}

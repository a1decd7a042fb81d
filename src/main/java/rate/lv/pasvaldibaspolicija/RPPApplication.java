/*
 * Holds process-wide state and the HTTP helpers that the screens use. Static fields keep the
 * sign-in provider, the access token and a Base64 header derived from both, which downloadUrl and
 * makeRequest send as "rpptoken"; userData holds the signed-in user's JSON, read through
 * getUserField. Until setAccessToken or setAccessTokenHash runs, requests carry an empty header.
 * Instance fields keep the language choice, which is also saved to preferences. They also keep the
 * last location, whose address is geocoded again at most once every 15 seconds.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RPPApplication extends Application {

    /**
     * These fields are static, so the static request helpers can read them; they start out null,
     * and the getters report that as "".
     */
    private static int sProvider;
    private static String sAccessToken;
    private static String sAccessHeader;
    public static JSONObject userData = new JSONObject();

    public String activeLanguage = "";

    public Address currentAddressObject = null;

    /**
     * Time in milliseconds of the last geocode; 0 means it has never run, which forces the first
     * lookup.
     */
    private long lastAddressGot = 0L;

    private Location currentLocation = null;
    public String currentAddress = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * The language is stored in memory and in preferences, both under "activeLanguage".
     * getActiveLanguage reads the stored value, while the activeLanguage field starts as "".
     */
    public void changeLanguage(String newLanguage) {
        activeLanguage = newLanguage;

        SharedPreferences prefs = getSharedPreferences("activeLanguage", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("activeLanguage", activeLanguage);
        editor.apply();
    }

    public String getActiveLanguage() {
        SharedPreferences prefs = getSharedPreferences("activeLanguage", MODE_PRIVATE);
        return prefs.getString("activeLanguage", "");
    }

    public static int getProvider() {
        return sProvider;
    }

    public static String getAccessToken() {
        return sAccessToken != null ? sAccessToken : "";
    }

    public static String getAccessHeader() {
        return sAccessHeader != null ? sAccessHeader : "";
    }

    public static void setAccessToken(int provider, String accessToken) {
        sProvider = provider;
        // accessToken must not be null. The replace calls remove the two-character texts
        // backslash-n and backslash-r, not real line breaks; trim then strips real whitespace at
        // both ends.
        sAccessToken = accessToken.replace("\\n","").replace("\\r","").trim();

        // The header is the Base64 form of "provider:token", and NO_WRAP keeps it on one line.
        // Provider 1 with token "abc" gives "1:abc", which encodes to "MTphYmM=".
        sAccessHeader = Base64.encodeToString((Integer.toString(provider) + ":" + sAccessToken).getBytes(), Base64.NO_WRAP)
                .replace("\\n", "").replace("\\r", "").trim();
    }

    public static String getUserField(String key) throws JSONException {
        return userData.has(key) ? userData.getString(key) : "";
    }

    /**
     * Replaces the token with userData's "hashid" and keeps the current provider. Without
     * "hashid", token and header stay unchanged.
     */
    public static void setAccessTokenHash() {
        if (userData.has("hashid")) {
            try {
                sAccessToken = getUserField("hashid").replace("\\n","").replace("\\r","").trim();

                sAccessHeader = Base64.encodeToString((Integer.toString(sProvider) + ":" + sAccessToken).getBytes(), Base64.NO_WRAP)
                        .replace("\\n", "").replace("\\r", "").trim();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Downloads a website content as a string
    public static String downloadUrl(String myurl) throws IOException {
        // The cast requires an https URL; an http URL would throw ClassCastException here.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(myurl).openConnection();

        // Starts the query
        conn.setRequestMethod("GET");

        conn.setRequestProperty("rpptoken", getAccessHeader());
        conn.setRequestProperty("X-Proxy-No-Redirect", "1");
        // Accept-Language is always "lv"; screens that need another language pass it in the query
        // string instead.
        conn.setRequestProperty("Accept-Language", "lv");
        conn.setRequestProperty("Accept", "application/json");

        conn.setDoInput(true);

        conn.connect();

        // For an error status, getInputStream throws IOException, so callers get no body.
        // Otherwise each line is read in the default charset and ends with '\n', which is why
        // callers trim replies.
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = rd.readLine()) != null)
            sb.append(line + '\n');

        rd.close();

        return sb.toString();
    }

    /**
     * makeRequest catches its IOExceptions and returns null; that failure is thrown here as an
     * IOException, so the callers' catch branches handle it.
     */
    public static String postDownloadJSON(String myurl, String postParameters) throws IOException {
        String response = makeRequest(myurl, postParameters);
        if (response == null) throw new IOException("Request failed: " + myurl);
        return response;
    }

    // HTTP POST request
    public static String makeRequest(String makeRequestUrl, String postParameters) {

        OutputStream os = null;
        InputStream is = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        OutputStreamWriter osr = null;

        // jsonResponse stays null unless the whole write and read finish. postDownloadJSON turns
        // that null into an IOException.
        StringBuilder response = null;
        String jsonResponse = null;
        HttpsURLConnection conn;

        try {
            URL url = new URL(makeRequestUrl);

            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);

            conn.setRequestProperty ("Content-Type", "application/json");
            conn.setRequestProperty ("Accept", "application/json");
            conn.setRequestProperty ("rpptoken", getAccessHeader());
            conn.setRequestProperty ("X-Proxy-No-Redirect", "1");

            conn.setRequestMethod("POST");

            conn.connect();

            os = conn.getOutputStream();
            osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            writer = new BufferedWriter(osr);
            writer.write(postParameters);

            writer.close();
            os.close();

            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            response = new StringBuilder();

            String line;
            // Lines are joined with no separator, unlike downloadUrl, so a multi-line reply comes
            // back as one line.
            while ((line = reader.readLine()) != null)
                response.append(line);

            reader.close();
            jsonResponse = response.toString();

            conn.disconnect();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    public String getAddressFromLatLng(Location location) {
        // getFromLocation blocks while it looks up the address, so this should not run on the UI
        // thread.
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        String addressReturn = "";

        if (!Geocoder.isPresent()) {
            return addressReturn;
        }

        try {
            // At most one result is asked for, and location must not be null. If several results
            // came back, the loop would keep the last one.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1 );

            for (int i = 0; i < addresses.size(); i++) {
                currentAddressObject = addresses.get(i);

                List<String> strReturnedAddress = new ArrayList<String>();

                for(int z=0; z<=currentAddressObject.getMaxAddressLineIndex(); z++) {
                    strReturnedAddress.add(currentAddressObject.getAddressLine(z));
                }

                // The address lines are joined with ", "; lines "A" and "B" give "A, B". With no
                // result, the value stays "".
                addressReturn = TextUtils.join(", ", strReturnedAddress);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        return addressReturn;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;

        // Geocoding is throttled to once per 15000 ms. After a lookup at 100000 ms, a call at
        // 110000 only stores the location, and one at 116000 geocodes again. In between,
        // currentAddress can describe an earlier position.
        if (System.currentTimeMillis() - lastAddressGot > 15000 || lastAddressGot == 0) {
            lastAddressGot = System.currentTimeMillis();

            currentAddress = getAddressFromLatLng(location);
        }
    }
}

/*
 * Tests asking a question, the SOS phone buttons, the nearest-departments list and the FAQ, plus
 * the rules LocationHelper keeps when it accepts a fix. Screen tests launch MainActivity, fill
 * fields, click buttons, and check toasts, the current fragment and what StandInServer recorded,
 * with StandInServer.down forcing send failures. moveTo feeds a GPS fix through the shadow
 * LocationManager and idles, so listeners have run before the next step. The LocationHelper tests
 * skip the system: they call onLocationChanged directly with fixes built by fix, record callbacks
 * in order with Calls, and advance the main looper's clock to reach the timeout.
 */
package rate.lv.pasvaldibaspolicija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Jobs 16-19: ask a question, SOS phones, nearest departments, questions; LocationHelper's rules. */
public class ServicesTest extends AppTestBase {

    private static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(MainActivity main, int listId, int position) {
        ListView list = main.findViewById(listId);
        // Builds the row at a position from the adapter, with no recycled view, of the list named
        // by listId.
        return list.getAdapter().getView(position, null, list);
    }

    private void moveTo(double latitude, double longitude) {
        // A fix with only latitude and longitude set, so its accuracy is left unset.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    @Test
    public void askAQuestionChecksEachFieldThenSends() {
        returningUser("EN");
        MainActivity main = launch();
        click(main.findViewById(R.id.askbutton));
        // Each step gives the name, e-mail, phone and question, then the toast expected. The order
        // of steps follows the order of checks: name, some contact, e-mail format, phone format,
        // question present, question length.
        String[][] steps = {
                {"", "", "", "", "Please give your first name."},
                {"Anna", "", "", "", "Please give an e-mail and/or a phone."},
                {"Anna", "anna@", "", "", "Invalid e-mail."},
                {"Anna", "", "12345", "", "Invalid phone number."},
                {"Anna", "anna@example.lv", "", "", "Please write your question."},
                {"Anna", "anna@example.lv", "", "Kur atrodas nodaļa?", "The message is too short (at least 20 characters)."},
        };
        int[] fields = {R.id.vards, R.id.epasts, R.id.telefons, R.id.question};
        for (String[] step : steps) {
            // All four fields are retyped at every step, so a value from an earlier step cannot
            // carry over.
            for (int i = 0; i < fields.length; i++) type(main, fields[i], step[i]);
            click(main.findViewById(R.id.registerbutton));
            assertEquals(step[4], toast());
        }
        // No step that failed validation reached the server.
        assertTrue(StandInServer.asked.isEmpty());

        // Adding one letter makes the question 20 characters, exactly the minimum, so it now
        // passes the length check.
        type(main, R.id.question, "Kur atrodas nodaļas?");
        StandInServer.down = true;
        click(main.findViewById(R.id.registerbutton));
        assertEquals("Sending failed. Please try again.", toast());
        // After a send failure, the form stays current so it can be sent again.
        assertTrue(current(main) instanceof AskFragment);

        StandInServer.down = false;
        click(main.findViewById(R.id.registerbutton));
        assertEquals("Sending data…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Thank you for your message!", toast());
        assertTrue(current(main) instanceof StartPageFragment);
        // The first recorded question is this one, which shows that the failed attempt was not
        // stored.
        assertEquals("Kur atrodas nodaļas?", StandInServer.asked.get(0).get("question"));
        assertEquals("anna@example.lv", StandInServer.asked.get(0).get("email"));

        click(main.findViewById(R.id.askbutton));
        String[] form = {"Anna", "anna@example.lv", "", "Kur atrodas nodaļas?"};
        for (int i = 0; i < fields.length; i++) type(main, fields[i], form[i]);
        // Back is pressed between hold and release. The question is still recorded (two in total),
        // and the start page stays current.
        hold();
        click(main.findViewById(R.id.registerbutton));
        main.onBackPressed();
        release();
        assertTrue(current(main) instanceof StartPageFragment);
        assertEquals(2, StandInServer.asked.size());
    }

    @Test
    public void askFormIsFilledForASignedInUser() {
        MainActivity main = launchSignedIn("janis", "parole123");
        click(main.findViewById(R.id.askbutton));
        // The signed-in profile fills name, phone and e-mail in advance.
        assertEquals("Jānis", ((EditText) main.findViewById(R.id.vards)).getText().toString());
        assertEquals("+37120000001", ((EditText) main.findViewById(R.id.telefons)).getText().toString());
        assertEquals("janis@example.lv", ((EditText) main.findViewById(R.id.epasts)).getText().toString());
    }

    @Test
    public void sosPhonesCallAfterThePermission() {
        returningUser("EN");
        MainActivity main = launch();
        click(main.findViewById(R.id.sosbutton));
        click(main.findViewById(R.id.sosbutton2));
        // Without CALL_PHONE, the button starts no call.
        assertNull(started(main, Intent.ACTION_CALL));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission and replaying the result with code 20 places the pending call,
        // to the number of the button pressed before.
        current(main).onRequestPermissionsResult(20, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:110", started(main, Intent.ACTION_CALL).getDataString());

        // Once the permission is granted, each button calls at once, each with its own number.
        click(main.findViewById(R.id.sosbutton1));
        assertEquals("tel:112", started(main, Intent.ACTION_CALL).getDataString());
        click(main.findViewById(R.id.sosbutton3));
        assertEquals("tel:113", started(main, Intent.ACTION_CALL).getDataString());

        // When the device reports no phone type, no call is started and a toast is shown.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(main.findViewById(R.id.sosbutton1));
        assertNull(started(main, Intent.ACTION_CALL));
        assertEquals("Šajā ierīcē telefona funkcija nav pieejama!", toast());
    }

    @Test
    public void nearestDepartmentsFollowTheLocation() throws Exception {
        returningUser("EN");
        // Built through a controller so the activity can be paused and resumed below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first launch asks for location with request code 19.
        assertEquals(19, asked.requestCode);
        // Both requested permissions are answered as denied.
        main.onRequestPermissionsResult(19, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object shows that resuming after a denial does not ask again.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        click(main.findViewById(R.id.departmentsbutton));
        // Without a location, the departments list gets no adapter.
        assertNull(((ListView) main.findViewById(R.id.mylistview)).getAdapter());
        main.onBackPressed();
        idle();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(19, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Gives a fix close to one department, so that department sorts first.
        moveTo(56.949, 24.076);
        click(main.findViewById(R.id.departmentsbutton));
        // All four departments are listed, nearest first, with the distance formatted to two
        // decimals.
        assertEquals(4, ((ListView) main.findViewById(R.id.mylistview)).getAdapter().getCount());
        View nearest = row(main, R.id.mylistview, 0);
        assertEquals("Kurzemes pārvalde", text(nearest, R.id.textView4));
        assertEquals("Kalnciema iela 30, Rīga", text(nearest, R.id.textView3));
        assertEquals("0.06 km", text(nearest, R.id.textView33));
        assertEquals("Ziemeļu pārvalde", text(row(main, R.id.mylistview, 3), R.id.textView4));
        // A record from the server that lacks its distance still gets its row.
        ReflectionHelpers.setField(current(main), "loadedItems",
                new JSONArray().put(new JSONObject().put("title", "Centra pārvalde").put("address", "Brīvības iela 49, Rīga")));
        // The row is rebuilt without any notify call, so the adapter reads loadedItems when
        // getView runs; a record with no distance still gets its address.
        assertEquals("Brīvības iela 49, Rīga", text(row(main, R.id.mylistview, 0), R.id.textView3));

        // The view captured before the replacement still belongs to the first department. The
        // intent gives its address as the destination and names a fixed maps package.
        click(nearest);
        Intent directions = started(main, Intent.ACTION_VIEW);
        assertEquals("http://maps.google.com/maps?f=d&daddr=Kalnciema iela 30, Rīga", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

        main.onBackPressed();
        idle();
        // A fix far to the north puts that department first once the list is opened again.
        moveTo(56.99, 24.139);
        click(main.findViewById(R.id.departmentsbutton));
        assertEquals("Ziemeļu pārvalde", text(row(main, R.id.mylistview, 0), R.id.textView4));
    }

    @Test
    public void questionsFollowTheLanguage() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "Frequently asked questions");
        // Two questions are listed in English.
        assertEquals(2, ((ListView) main.findViewById(R.id.top10list)).getAdapter().getCount());
        View first = row(main, R.id.top10list, 0);
        assertEquals("How do I report a wrongly parked car?", text(first, R.id.questionlabel));
        assertEquals("Usually a few working days.", text(row(main, R.id.top10list, 1), R.id.answerlabel));

        select(main, "My profile");
        click(main.findViewById(R.id.changelanguage));
        LanguageActivity language = next(main, LanguageActivity.class);
        ((ListView) language.findViewById(R.id.language_list)).performItemClick(null, 2, 2);
        answer(main, language);
        // After the language changes, the menu title and the question texts both come back in that
        // language.
        select(main, "Часто задаваемые вопросы");
        assertEquals("Сколько рассматривается сообщение?", text(row(main, R.id.top10list, 1), R.id.questionlabel));
    }

    /** Records what LocationHelper reports. */
    private static class Calls extends LocationHelper.LocationResponse {
        /**
         * Callback names in the order they arrived; "aquired" entries add the fix's accuracy, so a
         * test can tell which fix was accepted.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onLocationAquired(Location l) { calls.add("aquired " + l.getAccuracy()); }
        @Override public void onLocationChanged(Location l) { calls.add("changed"); }
        @Override public void onLocationFailed(String reason, int type) { calls.add("failed " + type); }
        @Override public void onTimeout() { calls.add("timeout"); }
    }

    private Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // An accuracy of 0 leaves it unset, so the fix has no accuracy and getAccuracy returns
        // 0.0.
        if (accuracy > 0) fix.setAccuracy(accuracy);
        return fix;
    }

    @Test
    public void locationHelperAcceptsOnlyAnAccurateFixOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = new LocationHelper(app);
        Calls fine = new Calls();
        helper.fetchLocation(0L, fine);
        helper.onLocationChanged(fix(0));
        helper.onLocationChanged(fix(25));
        helper.onLocationChanged(fix(8));
        helper.onLocationChanged(fix(5));
        // Each fix reports "changed" first. With fine accuracy, a fix without accuracy and one at
        // 25 are not accepted, 8 is, and 5 after it is not, because one fetch accepts only once.
        assertEquals(List.of("changed", "changed", "changed", "aquired 8.0", "changed"), fine.calls);
        fine.calls.clear();
        // A new fetch allows acceptance again, so the same 5.0 fix is now accepted.
        helper.fetchLocation(0L, fine);
        helper.onLocationChanged(fix(5));
        assertEquals(List.of("changed", "aquired 5.0"), fine.calls);

        LocationHelper coarseHelper = new LocationHelper(app);
        Calls coarse = new Calls();
        coarseHelper.fetchLocation(0L, LocationHelper.Accuracy.COARSE, coarse);
        coarseHelper.onLocationChanged(fix(0));
        // With COARSE, even a fix that has no accuracy is accepted.
        assertEquals(List.of("changed", "aquired 0.0"), coarse.calls);
    }

    @Test
    public void locationHelperReportsCancelAndTimeout() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = new LocationHelper(app);
        Calls calls = new Calls();
        helper.fetchLocation(5000L, calls);
        // At 4900 of the 5000 ms, nothing has been reported.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(calls.calls.isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Once the 5000 ms pass, a timeout failure is reported, then onTimeout.
        assertEquals(List.of("failed " + LocationHelper.MESSAGE_TIMEOUT, "timeout"), calls.calls);

        calls.calls.clear();
        helper.fetchLocation(5000L, calls);
        helper.cancelRequest();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // Cancelling reports a forced-cancel failure at once and prevents the timeout, even after
        // the full 5000 ms have passed.
        assertEquals(List.of("failed " + LocationHelper.MESSAGE_FORCED_CANCEL), calls.calls);
    }
}

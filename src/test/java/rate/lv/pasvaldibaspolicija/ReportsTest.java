/*
 * Exercises reporting an incident and the "My reports" screens against StandInServer, whose stored
 * reports and comments the tests read back after each send. The class-level @Config installs
 * GeocoderWithAddress, so every location resolves to one fixed address line that the report form
 * and the saved report must both show. The helpers work as a chain: file writes bytes and makes
 * them readable through the content resolver, attach drives a picker button to deliver that URI
 * (through the storage-permission prompt if needed), and row and text read list rows built
 * straight from the adapter. Each test launches a signed-in MainActivity, then checks toasts,
 * dialogs, list rows and the activities a row's buttons open.
 */
package rate.lv.pasvaldibaspolicija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Jobs 14 and 15: report an incident; my reports, their photos and videos. */
@Config(shadows = ReportsTest.GeocoderWithAddress.class)
public class ReportsTest extends AppTestBase {

    /** The device's geocoder, answering one address for any place. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected static boolean isPresent() {
            // Answers true so that a presence check on the geocoder passes under Robolectric.
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and always returns a one-element list, so the
         * address a test expects does not depend on where the simulated fix is.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            // Index 0 is the first address line, the one the report form is checked to show.
            address.setAddressLine(0, "Brīvības iela 1, Rīga");
            return Collections.singletonList(address);
        }
    }

    private Uri file(String name, byte[] content) throws Exception {
        // The name is chosen by the test, so its extension and its bytes can be set independently;
        // for example, picture bytes can be saved under a video name.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        Uri uri = Uri.fromFile(file);
        // The supplier builds a new stream on each call, so the app gets the full content every
        // time it opens the URI, not a stream already read to its end.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(content));
        return uri;
    }

    /** Presses a picker button, grants storage if asked, and answers the picker with the file. */
    private void attach(MainActivity main, int button, Uri uri) {
        click(main.findViewById(button));
        // Without storage permission, the click must not have opened a picker yet. The test grants
        // the permission, then replays the result on the current fragment, and only then expects
        // the picker.
        if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            assertNull(request(main, Intent.ACTION_GET_CONTENT));
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The request code is picked by button: 17 for the photo button and 18 for any other
            // button.
            current(main).onRequestPermissionsResult(button == R.id.addphotobutton ? 17 : 18,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult picker = request(main, Intent.ACTION_GET_CONTENT);
        // The MIME type tells the two pickers apart: images for the photo button, videos
        // otherwise.
        assertEquals(button == R.id.addphotobutton ? "image/*" : "video/*", picker.intent.getType());
        // Answers the picker with RESULT_OK and the URI as data; idle then lets queued work run
        // before the caller checks toasts or labels.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listofreports);
        // Builds the row with no recycled view, so it reflects the adapter's data at the time of
        // the call even if the ListView has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void reportWithPhotosAndAVideo() throws Exception {
        // Location is granted before launch so the report form can receive the simulated fix
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launchSignedIn("janis", "parole123");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.95);
        here.setLongitude(24.11);
        // The latitude set here comes back later as the string "56.95" in the report the server
        // stores.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        idle();

        click(main.findViewById(R.id.photobutton));
        assertEquals("Brīvības iela 1, Rīga", text(main.getWindow().getDecorView(), R.id.address));
        // Validation runs in this order: the description is checked first, and attachments only
        // once a description is present.
        click(main.findViewById(R.id.sendbutton));
        assertEquals("Please describe the situation.", toast());
        type(main, R.id.situation, "Automašīna uz ietves");
        click(main.findViewById(R.id.sendbutton));
        assertEquals("Please attach at least one photo or video.", toast());

        // Read from a path relative to the working directory, so the test must run from the module
        // root.
        byte[] photo = Files.readAllBytes(Path.of("stubs/sample.png"));
        attach(main, R.id.addphotobutton, file("notes.txt", "text".getBytes()));
        assertEquals("This kind of file cannot be attached.", toast());
        // Picture bytes under an .mp4 name are still refused through the photo button, so valid
        // content alone is not enough for a file to be accepted.
        attach(main, R.id.addphotobutton, file("clip.mp4", photo));
        assertEquals("This kind of file cannot be attached.", toast());
        attach(main, R.id.addphotobutton, file("first.jpg", photo));
        attach(main, R.id.addphotobutton, file("second.png", photo));
        // The video button accepts an .mp4 whose bytes are not real video, so acceptance here does
        // not depend on decoding the content.
        attach(main, R.id.addvideobutton, file("clip.mp4", "video".getBytes()));
        // Only accepted files are listed: one name per line, in the order they were attached. The
        // two refused files leave no entry.
        assertEquals("first.jpg\nsecond.png\nclip.mp4", text(main.getWindow().getDecorView(), R.id.fileslabel));
        // The count is taken before sending, so the new report is found at this index whatever
        // reports were already seeded.
        int reports = StandInServer.reports.size();

        click(main.findViewById(R.id.sendbutton));
        // The progress dialog was shown while sending and is already dismissed once the send
        // completes.
        assertEquals("Sending data…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Thank you for your message!", toast());
        assertTrue(current(main) instanceof StartPageFragment);
        Map<String, Object> report = StandInServer.reports.get(reports);
        assertEquals("Brīvības iela 1, Rīga", report.get("address"));
        assertEquals("56.95", report.get("latitude"));

        select(main, "My reports");
        // The report just sent appears first in the list.
        assertEquals(String.valueOf(report.get("id")), text(row(main, 0), R.id.record_id));
        assertEquals("Automašīna uz ietves", text(row(main, 0), R.id.situacija_label));
        select(main, "My profile");
        // The profile count reads "(3)" after the three files attached above.
        assertEquals("(3)", text(main.getWindow().getDecorView(), R.id.photocountlabel));
    }

    @Test
    public void myReportsShowEachStateWithItsActions() {
        MainActivity main = launchSignedIn("janis", "parole123");
        // Back is pressed between hold and release; afterwards the start page must still be
        // current, so whatever completes on release must not bring the reports screen back.
        hold();
        select(main, "My reports");
        main.onBackPressed();
        release();
        assertTrue(current(main) instanceof StartPageFragment);
        select(main, "My reports");
        // Three reports are seeded for this user. Position 0 holds report 3, the newest.
        assertEquals(3, ((ListView) main.findViewById(R.id.listofreports)).getAdapter().getCount());

        View open = row(main, 0), resolved = row(main, 2);
        assertEquals("3", text(open, R.id.record_id));
        assertEquals("2026-12-10", text(open, R.id.date_label));
        assertEquals("New", text(open, R.id.status_label));
        assertEquals("Esplanāde, Rīga", text(open, R.id.address_label));
        // The answer button (action2) shows only on resolved reports, and the withdraw button
        // (action4) only on open ones; the two rows checked here cover both cases.
        assertEquals(View.GONE, open.findViewById(R.id.action2button).getVisibility());
        assertEquals(View.VISIBLE, open.findViewById(R.id.action4button).getVisibility());
        assertEquals("Resolved", text(resolved, R.id.status_label));
        assertEquals(View.VISIBLE, resolved.findViewById(R.id.action2button).getVisibility());
        assertEquals(View.GONE, resolved.findViewById(R.id.action4button).getVisibility());
        click(resolved.findViewById(R.id.action2button));
        // The answer button shows the resolution text in a dialog.
        assertEquals("Automašīna evakuēta, īpašnieks sodīts.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Row 1 holds report 2, which is why the stored comment refers to report 2.
        click(row(main, 1).findViewById(R.id.action3button));
        ReportCommentActivity comment = next(main, ReportCommentActivity.class);
        assertEquals("Comment on the report", text(comment.getWindow().getDecorView(), R.id.title));
        type(comment, R.id.comment, "Trokšņo arī šonakt");
        // While the server is down, the comment activity stays open and shows a failure toast, so
        // the same text can be sent again.
        StandInServer.down = true;
        click(comment.findViewById(R.id.registerbutton));
        assertFalse(comment.isFinishing());
        assertEquals("Sending failed. Please try again.", toast());
        StandInServer.down = false;
        click(comment.findViewById(R.id.registerbutton));
        // Returns the comment activity's result to MainActivity, as it would on finishing.
        answer(main, comment);
        assertEquals("Trokšņo arī šonakt", StandInServer.comments.get(0).get("comment"));
        assertEquals(2, StandInServer.comments.get(0).get("report"));

        // Withdrawing asks for confirmation first. Only the positive button opens
        // ReportCommentActivity, this time with the withdraw title.
        click(row(main, 0).findViewById(R.id.action4button));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ReportCommentActivity cancel = next(main, ReportCommentActivity.class);
        assertEquals("Withdraw the report", text(cancel.getWindow().getDecorView(), R.id.title));
        type(cancel, R.id.comment, "Soliņš jau salabots");
        StandInServer.down = true;
        click(cancel.findViewById(R.id.registerbutton));
        assertFalse(cancel.isFinishing());
        // A failed withdraw leaves the stored report unmarked (0).
        assertEquals(0, StandInServer.reports.get(2).get("atcelts"));
        StandInServer.down = false;
        click(cancel.findViewById(R.id.registerbutton));
        answer(main, cancel);
        // After the successful withdraw, the rebuilt row shows Withdrawn and neither the withdraw
        // nor the comment button.
        View cancelled = row(main, 0);
        assertEquals("Withdrawn", text(cancelled, R.id.status_label));
        assertEquals(View.GONE, cancelled.findViewById(R.id.action4button).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.action3button).getVisibility());
        assertEquals("Soliņš jau salabots", StandInServer.reports.get(2).get("reason"));
    }

    @Test
    public void aReportsPhotosAndVideos() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "My reports");
        // Tapping the row itself, not one of its buttons, opens that report's media grid in place
        // of the list.
        click(row(main, 1));
        assertTrue(current(main) instanceof MyImagesAndVideos);
        GridView grid = main.findViewById(R.id.gridView);
        Adapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());
        ImageView photo = adapter.getView(0, null, grid).findViewById(R.id.myImageView);
        // The first grid item carries a decoded bitmap, not a placeholder without one.
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

        click(photo);
        Intent full = started(main, FullScreenImageActivity.class.getName());
        // The default of 0 makes a missing extra fail, since 1 is expected.
        assertEquals(1, full.getIntExtra("imageID", 0));
        // Robolectric records started activities without running them, so the full-screen activity
        // is built from the captured intent.
        FullScreenImageActivity image = org.robolectric.Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        idle();
        assertNotNull(((ImageView) image.findViewById(R.id.fullscreenimage)).getDrawable());

        // The second item is a video; tapping it opens its external link instead of the
        // full-screen image view.
        click(adapter.getView(1, null, grid).findViewById(R.id.myImageView));
        assertEquals("http://www.youtube.com/watch?v=x7Yq2Lm9", started(main, Intent.ACTION_VIEW).getDataString());

        main.onBackPressed();
        idle();
        click(row(main, 0));
        grid = main.findViewById(R.id.gridView);
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.myImageView));
        // Row 0's first item is a video that has not been approved, so tapping it gives a toast
        // and opens nothing.
        assertEquals("This video has not been approved yet.", toast());
    }
}

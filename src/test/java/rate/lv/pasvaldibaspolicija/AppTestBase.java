package rate.lv.pasvaldibaspolicija;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The device and the server every test starts from: the stand-in server freshly seeded, a
 * connected network, a signed package, and AsyncTask work run at once so the main looper can be
 * idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RPPApplication app;

    @Before
    public void setUpDevice() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RPPApplication.userData = new JSONObject();
        RPPApplication.setAccessToken(0, "");
        app = (RPPApplication) RuntimeEnvironment.getApplication();
        setOnline(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("0a0b0c")};
    }

    protected void setOnline(boolean online) {
        NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** The state a later launch finds: a language chosen and the rules accepted. */
    protected void returningUser(String language) {
        app.getSharedPreferences("activeLanguage", 0).edit().putString("activeLanguage", language).commit();
        app.getSharedPreferences("rulesAcceptedNew", 0).edit()
                .putString("rulesAcceptedNew", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .putBoolean("gdprAccepted", true).commit();
    }

    protected MainActivity launch() {
        // Forgets what an earlier launch started.
        while (shadowOf(app).getNextStartedActivity() != null) ;
        requests.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    protected MainActivity launchSignedIn(String loginname, String password) {
        returningUser("EN");
        MainActivity main = launch();
        click(main.findViewById(R.id.settingsbutton));
        type(main, R.id.loginusername, loginname);
        type(main, R.id.loginpassword, password);
        click(main.findViewById(R.id.registerbutton));
        return main;
    }

    private final List<Runnable> held = new ArrayList<>();

    /** Holds the app's background work back until release(), as a slow network would. */
    protected void hold() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    protected void release() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        held.clear();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static Fragment current(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    protected static MenuItem menuItem(MainActivity main, String title) {
        for (int i = 0; i < main.navigationView.getMenu().size(); i++) {
            MenuItem item = main.navigationView.getMenu().getItem(i);
            if (item.isVisible() && item.getTitle().toString().equals(title)) return item;
        }
        return null;
    }

    protected static void select(MainActivity main, String title) {
        main.onNavigationItemSelected(menuItem(main, title));
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The requests for a result not yet answered, oldest first. */
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    private ShadowActivity.IntentForResult request;

    /** Takes the oldest request for a result the activity made for that action or class. */
    protected ShadowActivity.IntentForResult request(Activity from, String actionOrClass) {
        List<ShadowActivity.IntentForResult> newest = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) newest.add(0, r);
        requests.addAll(newest);
        for (ShadowActivity.IntentForResult r : requests) {
            if (actionOrClass.equals(r.intent.getAction())
                    || (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(actionOrClass))) {
                requests.remove(r);
                return request = r;
            }
        }
        return null;
    }

    /** Starts the oldest activity of that type that the given one asked a result from. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        if (request(from, type.getName()) == null) throw new AssertionError(type + " was not started");
        T activity = Robolectric.buildActivity(type, request.intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to the one that asked for it. */
    protected void answer(Activity from, Activity finished) {
        shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The latest intent the activity started that has the given action or class name, or null. */
    protected static Intent started(Activity from, String actionOrClass) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (actionOrClass.equals(i.getAction()) || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) return i;
        }
        return null;
    }
}

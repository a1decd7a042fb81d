/*
 * Hosts one content area and a navigation drawer, swapping fragments in R.id.content_main when a
 * drawer item is picked or when a fragment sends back a URI string through onFragmentInteraction.
 * Startup runs through onCreate and, when online, startApp, which starts background checks for
 * rules acceptance and app version and restores a saved login from the "connecteduser"
 * preferences. DownloadUserData resolves that login before preparingMainMenu rebuilds the drawer.
 * In every check here, a user counts as logged in when the shared RPPApplication.userData holds
 * "hashid"; this drives menu visibility, the action bar icon and logout. Extra drawer entries come
 * from a downloaded JSON list, with their links kept in linksForMenu in the same order as item
 * order values from 900 upward.
 */
package rate.lv.pasvaldibaspolicija;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, StartPageFragment.OnFragmentInteractionListener, RegistrationFragment.OnFragmentInteractionListener, LoginFragment.OnFragmentInteractionListener, SosPhonesFragment.OnFragmentInteractionListener, AddPhotoFragment.OnFragmentInteractionListener, Top10Fragment.OnFragmentInteractionListener, ProfileViewFragment.OnFragmentInteractionListener, AskFragment.OnFragmentInteractionListener, MyNotificationFragment.OnFragmentInteractionListener, MyImagesAndVideos.OnFragmentInteractionListener, EditProfileFragment.OnFragmentInteractionListener, ClosestDepartmentsList.OnFragmentInteractionListener {
    /**
     * Compared by exact string match with the server's "android" value in appVersionCheck, so any
     * difference, including an older server value, brings up the update prompt.
     */
    String versionName = "1.2.26";
    /**
     * Becomes true once languageChanged has applied a locale; onResume reads it to skip setting
     * the language again before it opens the no-connection screen.
     */
    boolean languageWasSet = false;
    public DrawerLayout drawer;
    public NavigationView navigationView;

    /**
     * This is the framework android.app fragment manager; each screen change in this class is a
     * replace in R.id.content_main pushed onto its back stack under the name "startPage".
     */
    private FragmentManager fragmentManager;
    /**
     * Holds the link URLs for the downloaded drawer entries; index i belongs to the item added
     * with order 900 + i. It is recreated empty at the start of each DownloadJSONmenu result.
     */
    private List<String> linksForMenu;
    /**
     * The username dialog and its text field are shared between the REGISTERDONE branch, which
     * creates them, and testUsername, which reads the field and dismisses the dialog.
     */
    public AlertDialog alert;
    public EditText input;

    public Activity thisActivity;
    /**
     * Set in onCreate and used as the context for dialogs and intents built inside the AsyncTask
     * callbacks.
     */
    public Context myContext;
    public RPPApplication app;

    /**
     * Created on first start and reused; each later start cancels and stops its pending work
     * before fetching again.
     */
    private LocationHelper locationHelper = null;
    // Set while the no-connection screen is open, so onCreate and onResume do not both start one.
    private boolean noInternetScreenShown = false;
    // Set once the location permission was asked, so a denial is not asked again on every resume.
    private boolean locationPermissionAsked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        app = (RPPApplication) getApplication(); // atveru aplikāciju.

        // With no saved language, "lv" is applied at once so resources have a locale while
        // LanguageActivity is open. Its result (LOADING_WITH_LANG_CHANGE) applies the choice.
        if (app.getActiveLanguage() == "") {
            app.changeLanguage("lv");
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivityForResult(intent, Constants.LOADING_WITH_LANG_CHANGE);
        } else {
            app.activeLanguage = app.getActiveLanguage();
            Intent intent = new Intent(this, LoadingScreen.class);
            // LoadingScreen is started without a request code, so no result from it reaches
            // onActivityResult.
            startActivity(intent);
        }

        // Tiklīdz ir uzstādīta valoda, parādu to
        languageChanged();

        myContext = this;
        thisActivity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hands the support action bar to the private setActionBar helper below, which needs the
        // toolbar already installed by setSupportActionBar.
        setActionBar(getSupportActionBar());

        drawer = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The close button sits in the drawer header view at index 0, so it is looked up there
        // rather than in the activity layout.
        View header = navigationView.getHeaderView(0);
        View closeMenuButton = header.findViewById(R.id.close_menu_button);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(navigationView);
            }
        });

        fragmentManager = getFragmentManager();
        // After a recreation the fragment manager restores its own back stack, so the start page
        // is added only on a fresh start. This first entry is the one onBackPressed keeps before
        // asking whether to quit.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
        }

        // When offline, startApp waits until NoInternetConnectionActivity returns a result other
        // than OK to onActivityResult.
        if (CheckForInternet.isOnline(MainActivity.this)) {
            startApp();
        } else {
            noInternetScreenShown = true;
            Intent intent = new Intent(this, NoInternetConnectionActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_INTERNET);
        }
    }

    private void startLocationHelper() {
        if (locationHelper == null) {
            // startējam tikai reizi pie applikācijas veidoša galvenajam aktivitēt
            locationHelper = new LocationHelper(this);
        }
        //cītīgi atceļam visu, kas iestartēts
        locationHelper.cancelRequest();
        locationHelper.stopFetch();

        // Seeding from the cached location gives the application a position at once, before the
        // new fetch reports anything.
        Location currentLocation = locationHelper.getCachedLocation();

        if (currentLocation != null) {
            app.setCurrentLocation(currentLocation);
        }

        // The 0L argument goes straight to LocationHelper. Acquired and changed locations both
        // overwrite the application's current location, while a timeout or failure leaves the last
        // value in place.
        locationHelper.fetchLocation(0L, new LocationHelper.LocationResponse() {
            @Override
            public void onTimeout() {
            }

            @Override
            public void onRequest() {
                Log.e("MAIN ACTIVITY", "onRequest");
            }

            @Override
            public void onLocationAquired(Location location) {
                app.setCurrentLocation(location);
            }

            @Override
            public void onLocationFailed(String failReason, int errorNumber) {
            }

            @Override
            public void onLocationChanged(Location location) {
                app.setCurrentLocation(location);
            }

        });
    }

    /**
     * Returns true only when location can be used now: always below API 23, and on 23 or later
     * only when both coarse and fine location are granted. If either is missing, both are
     * requested together, at most once per activity instance.
     */
    public boolean permissionDialog() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!locationPermissionAsked) {
                    locationPermissionAsked = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Constants.MY_REQUEST_PERMISSION_LOCATION);
                }
                // false means the request is pending or was denied. onRequestPermissionsResult
                // with MY_REQUEST_PERMISSION_LOCATION starts location if it is granted.
                return false;
            } else {
                return true;
            }
        } else {
            //sdk mazaks par 23 neprasam atlauiju
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline handling runs here only when no no-connection screen is already open;
        // onActivityResult clears that flag when the screen returns.
        if (!CheckForInternet.isOnline(MainActivity.this) && !noInternetScreenShown) {
            // Skipped when onCreate already applied a locale; otherwise the saved language, or
            // "lv" if there is none, is applied before the screen opens.
            if (!languageWasSet) {

		        app = (RPPApplication) getApplication(); // atveru aplikāciju.
		        
		        if (app.getActiveLanguage() == "") {
		            app.changeLanguage("lv");
		        } else {
		            app.activeLanguage = app.getActiveLanguage();
		        }
		
		        // Tiklīdz ir uzstādīta valoda, parādu to
		        languageChanged();
            }
            noInternetScreenShown = true;
            Intent intent = new Intent(MainActivity.this, NoInternetConnectionActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_INTERNET);
        }

        // Runs on every resume, also while offline, so coming back with permission now granted
        // starts location; startLocationHelper cancels and stops any earlier request before
        // fetching again.
        if (permissionDialog()) {
            startLocationHelper(); // permissions are granted
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is checked, and in the request order of permissionDialog that
            // is coarse location, so a coarse grant alone starts the helper.
            case Constants.MY_REQUEST_PERMISSION_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationHelper();
                }
                return;
            }

        }
    }

    private void loginButtonPressed() {

        // The login screen is pushed as a new back-stack entry, so Back returns to the screen that
        // was shown before.
        fragmentManager.beginTransaction().replace(R.id.content_main, new LoginFragment()).addToBackStack("startPage").commit();
    }

    private void logoffButtonPressed() {
        // Only a confirmed Yes logs out; preparingMainMenu then rebuilds the drawer so the
        // logged-in-only entries are hidden again.
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle(R.string.vai_tiesam_log_off);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logout();
                preparingMainMenu();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void setupLogoutIcon() {
        // The same ImageButton serves as the settings/login button and the logoff button; its icon
        // switches on whether userData holds "hashid".
        ImageButton logoutButton = findViewById(R.id.settingsbutton);

        if (!RPPApplication.userData.has("hashid")) {
            logoutButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_bar_settings_button, null));
        } else {
            logoutButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_bar_settings_button2, null));
        }

    }

    // uzstādam akcijas joslu visai aplikācijai
    private void setActionBar(ActionBar actionBar) {
        // The standard home, logo, title and up elements are turned off and custom views are
        // turned on, so the layout's own menu and settings buttons are used.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // definēšu pogu galvenajai izvelnei
        ImageButton menuButton = findViewById(R.id.menubutton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.openDrawer(navigationView);
            }
        });

        setupLogoutIcon();
        // definēšu pogu iestatījumiem
        ImageButton settingsButton = findViewById(R.id.settingsbutton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The login state is read at click time, not when the listener is set, so the
                // button follows logins and logouts without being bound again.
                if (!RPPApplication.userData.has("hashid")) {
                    loginButtonPressed();
                } else {
                    // šeit rādīt loga jautājumu par logoffu
                    logoffButtonPressed();
                }

            }
        });
    }

    /**
     * Called after each change of login state or language. It clears the drawer menu, inflates it
     * again from R.menu.menu, toggles the login-dependent positions and then starts a fresh
     * download of the extra entries for the active language.
     */
    public void preparingMainMenu() {
        setupLogoutIcon();
        languageChanged();

        Menu menu = navigationView.getMenu();
        // Clearing also removes the entries downloaded earlier, so they are not duplicated when
        // DownloadJSONmenu adds them again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // ja nauzstādīts paraksta hashkods, tad lietotajs nav autentificēts un savas pogas nerādu
        for (int i = 0; i < menu.size(); i++) {
            switch (i) {
                case 2:
                case 4:
                    if (!RPPApplication.userData.has("hashid")) {
                        menu.getItem(i).setVisible(false);
                    } else {
                        menu.getItem(i).setVisible(true);
                    }
                    break;
                case 1:
                case 3:
                    if (!RPPApplication.userData.has("hashid")) {
                        menu.getItem(i).setVisible(true);
                    } else {
                        menu.getItem(i).setVisible(false);
                    }
                    break;
                default:
                    break;
            }
        }

        // The active language code is appended as the lang query parameter, for example
        // "&lang=lv".
        new DownloadJSONmenu().execute(Constants.MENUJSON + "&lang=" + app.activeLanguage);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Fragments report actions as URI strings. Each branch compares uri.toString() with a
        // Constants value, and a string that matches none of them only hides the keyboard.
        Menu menu = navigationView.getMenu();

        dismissKeyboard();
        if (uri.toString().equals(Constants.ACTION_SHOW_SOS_FRAGMENT)) {
            // Checking and then unchecking leaves the home item unchecked while a screen opened
            // from the start page is shown.
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true).setChecked(false);
            fragmentManager.beginTransaction().replace(R.id.content_main, new SosPhonesFragment()).addToBackStack("startPage").commit();
        } else if (uri.toString().equals(Constants.ACTION_SHOW_TAKE_PHOTO_FRAGMENT)) {
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true).setChecked(false);
            fragmentManager.beginTransaction().replace(R.id.content_main, new AddPhotoFragment()).addToBackStack("startPage").commit();
        } else if (uri.toString().equals(Constants.ACTION_SHOW_TAKE_VIDEO_FRAGMENT)) {
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true).setChecked(false);
            fragmentManager.beginTransaction().replace(R.id.content_main, new AskFragment()).addToBackStack("startPage").commit();
        } else if (uri.toString().equals(Constants.ACTION_SHOW_CLOSEST_DEPART_FRAGMENT)) {
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true).setChecked(false);
            fragmentManager.beginTransaction().replace(R.id.content_main, new ClosestDepartmentsList()).addToBackStack("startPage").commit();

        } else if (uri.toString().equals(Constants.REGISTERDONE)) {
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true);
            // popBackStack only queues the pop, and the replace below is queued after it, so both
            // apply in that order and a fresh start page ends up on top.
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
            // stangi būt samainīt pogu profila skatīšanai
            preparingMainMenu();

            Toast.makeText(MainActivity.this, R.string.sveicinati_mobilaja, Toast.LENGTH_SHORT).show();

            try {
                // izņemu lietotājvārdu
                String username = RPPApplication.getUserField("username");
                // The username prompt appears only when the registered account has an empty
                // username; a JSONException from getUserField skips it.
                if (username.equals("")) {
                    // attēloju dialoglogu lietotājvārda ievadei

                    input = new EditText(MainActivity.this);

                    // The dialog cannot be cancelled, so it closes only after a successful
                    // username check.
                    alert = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.ievadiet_lietotajvardu)
                            .setMessage(R.string.lai_lietotu_janorada_lietotajs)
                            .setNeutralButton(R.string.button_saglabat, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .setView(input)
                            .create();

                    alert.show();

                    // Set after show() because the button exists only from then on. A listener set
                    // this way does not dismiss the dialog by itself, so the dialog stays open
                    // while testUsername checks the name.
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed name is URI-encoded, so spaces or symbols reach the server
                            // as a single query value.
                            new testUsername().execute(Constants.WITHOUTLOGINREQUESTS + "?checkusername=" + Uri.encode(input.getText().toString()));
                        }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (uri.toString().equals(Constants.CLOSEFAGMENTGOMAIN)) {

            // Pops the current entry and puts a fresh start page on top.
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true);
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
        } else if (uri.toString().equals(Constants.LANGUAGE_CHANGED)) {

            // The locale is applied before the menu is rebuilt and the start page recreated, so
            // both inflate with the new language's strings. onActivityResult also reaches this
            // path after LanguageActivity returns.
            fragmentManager.popBackStack();
            languageChanged();
            preparingMainMenu();
            menu.findItem(R.id.menu_opt_home_ic_1).setChecked(true);
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
            languageChanged();
        } else if (uri.toString().equals(Constants.EDITPROFILESCREEN)) {

            // Pushed without a pop, so Back returns to the screen that sent the request.
            fragmentManager.beginTransaction().replace(R.id.content_main, new EditProfileFragment()).addToBackStack("startPage").commit();

        } else if (uri.toString().equals(Constants.PROFILESAVEDBACKTOMY)) {

            // Pops the top entry and pushes a new ProfileViewFragment, so the profile is shown
            // from a new instance after saving.
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().replace(R.id.content_main, new ProfileViewFragment()).addToBackStack("startPage").commit();

        } else if (uri.toString().equals(Constants.PROFILEDELETED)) {

            fragmentManager.popBackStack();
            // logout clears the saved token and userData before the menu is rebuilt, so the drawer
            // gets the logged-out layout.
            logout();
            preparingMainMenu();
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();

        } else if (uri.toString().equals(Constants.LETS_REFRESH_FRAGMENT_MY_NOTIFICATIONS)) {
            // The pop keeps the stack from growing by one entry each time the notification list is
            // refreshed with a new fragment.
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().replace(R.id.content_main, new MyNotificationFragment()).addToBackStack("startPage").commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        //Handle navigation view item clicks here.
        int id = item.getItemId();
        dismissKeyboard();
        switch (id) {
            case R.id.menu_opt_home_ic_1:
                fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
				languageChanged();
                break;
            case R.id.menu_opt_reports_ic_3:
                fragmentManager.beginTransaction().replace(R.id.content_main, new MyNotificationFragment()).addToBackStack("startPage").commit();
				languageChanged();
                break;
            case R.id.menu_opt_faq_ic_5:
                fragmentManager.beginTransaction().replace(R.id.content_main, new Top10Fragment()).addToBackStack("startPage").commit();
                break;
            case R.id.menu_opt_auth_ic_2:

                // With a "hashid" already present, this entry does nothing except close the
                // drawer.
                if (!RPPApplication.userData.has("hashid")) {
                    loginButtonPressed();
                }
				languageChanged();
                break;
            case R.id.menu_opt_profile_ic_2:
                fragmentManager.beginTransaction().replace(R.id.content_main, new ProfileViewFragment()).addToBackStack("startPage").commit();
                languageChanged();
                break;
            case R.id.menu_opt_registration_ic_3:
                // Registration opens only for a user without a "hashid"; otherwise the drawer just
                // closes.
                if (!RPPApplication.userData.has("hashid")) {
                    fragmentManager.beginTransaction().replace(R.id.content_main, new RegistrationFragment()).addToBackStack("startPage").commit();
                }
                break;
            default:
                // Downloaded items carry the order 900 + their index in the JSON list, so
                // subtracting 900 gives the linksForMenu index. For example, the third downloaded
                // item has order 902 and opens linksForMenu.get(2); an index not below the list
                // size opens nothing.
                int menupoint = (item.getOrder() - 900);
                if (linksForMenu.size() > menupoint) {
                    fragmentManager.beginTransaction().replace(R.id.content_main, PlaceholderFragment.newInstance(linksForMenu.get(menupoint))).addToBackStack("startPage").commit();
                }

                break;
        }

        drawer.closeDrawer(navigationView);
        // Returning true shows the chosen item as selected in the drawer.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_CODE_INTERNET) {
            // Cleared so that a later offline onResume can open the no-connection screen again.
            noInternetScreenShown = false;
            // RESULT_OK from NoInternetConnectionActivity ends the app; any other result,
            // including leaving it with Back, goes on with startApp.
            if (resultCode == RESULT_OK) {
                this.finish();
                System.exit(0);
            } else {
                startApp();

            }
        }
        // Starts a new if-chain, so a REQUEST_CODE_INTERNET result also passes through these checks
        // without matching any of them.
        if (requestCode == Constants.REQUEST_FOR_NOTEIKUMI) {
            // RESULT_OK from NoteikumiAcceptActivity also ends the app, and any other result
            // continues. The rules screen and the GDPR screen both use this request code.
            if (resultCode == RESULT_OK) {
                this.finish();
                System.exit(0);
            }
        } else if (requestCode == Constants.LOADING_WITH_LANG_CHANGE) {
            // Only RESULT_OK from LanguageActivity applies the new language; otherwise the
            // language set in onCreate stays in effect.
            if (resultCode == Activity.RESULT_OK) {
                this.onFragmentInteraction(Uri.parse(Constants.LANGUAGE_CHANGED));
            }
        }

    }

    private void startApp() {
        // Both checks run in parallel with the login below and report only through their own
        // onPostExecute.
        new DownloadJSONdatums().execute();
        new appVersionCheck().execute();
        //pārbaudam, vai man ir autenficēts lietotājs, ja ir tas top uz noradīto izvelemi
        SharedPreferences sharedPref = getSharedPreferences("connecteduser", 0);
        int authProvider = sharedPref.getInt(Constants.PREF_AUTH_PROVIDER, Constants.PROVIDER_NONE);
        String authToken = sharedPref.getString(Constants.PREF_AUTH_TOKEN, null);
        // Both a provider and a token are needed. If either is missing, the drawer is built for a
        // logged-out user at once; otherwise it is built when the user data arrives. saveToPrefs
        // is false because the values were just read from those same preferences.
        if (authProvider != Constants.PROVIDER_NONE && authToken != null) {
            proceedWithLogin(authProvider, authToken, false);
        } else {
            preparingMainMenu();
        }

    }

    private void proceedWithLogin(int authProvider, String authToken, boolean saveToPrefs) {
        // The token is stored only when saveToPrefs is true. In every case it is registered with
        // RPPApplication and sent as the hashid query to fetch user data, and DownloadUserData
        // rebuilds the menu when that finishes.
        if (saveToPrefs) {
            SharedPreferences sharedPref = getSharedPreferences("connecteduser", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(Constants.PREF_AUTH_PROVIDER, authProvider);
            editor.putString(Constants.PREF_AUTH_TOKEN, authToken);
            // apply writes in the background, unlike the commit in logout.
            editor.apply();
        }
        // uzstādam globālo mainīgo
        RPPApplication.setAccessToken(authProvider, authToken);
        String url = Constants.REQUESTLOGINPAGE + "?hashid=" + authToken;
        new DownloadUserData().execute(url);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

    }

    private void logout() {
        SharedPreferences sharedPref = getSharedPreferences("connecteduser", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(Constants.PREF_AUTH_PROVIDER);
        editor.remove(Constants.PREF_AUTH_TOKEN);
        // commit writes the removal synchronously before userData is reset.
        editor.commit();

        RPPApplication.userData = new JSONObject(); // tiram nost iekrāto
        setupLogoutIcon();


        //Izdzēšu backstack
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().replace(R.id.content_main, new StartPageFragment()).addToBackStack("startPage").commit();
        }
    }

    public void dismissKeyboard() {
        // paslēpju klaviatūru (ja tāda ir atvērta ), kad mainu fragmentus
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Called before each fragment change. It hides the soft keyboard through the focused
        // view's window token and sets the window mode so the keyboard stays hidden on the next
        // screen.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Each screen opened here adds one entry and the first start page is entry one. Above one
        // entry Back pops; at one entry a confirmation dialog decides whether to leave.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tiesam_iziet)
                    .setMessage(R.string.vai_tiesam_aizvert_app)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Yes runs the default back handling, which finishes the activity, and
                            // then ends the process.
                            MainActivity.super.onBackPressed();
                            System.exit(0);
                        }
                    }).create().show();
        }
    }


    // uzstādu vajadzīgo valodu lapām
    private void languageChanged() {
        // A fresh Configuration carrying only the locale is pushed into the resources, and the
        // default Locale is set as well, so later resource lookups and locale-dependent defaults
        // both use app.activeLanguage; for example, "lv" selects the lv resources.
        Configuration configuration = new Configuration();

        Locale myLocale = new Locale(app.activeLanguage);
        Locale.setDefault(myLocale);

        configuration.locale = myLocale;

        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        languageWasSet = true;
    }

    // LIETOTNES VERSIJAS pārbaude
    private class appVersionCheck extends AsyncTask<Void, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these, so the UI
         * thread sees the value.
         */
        Boolean newVersionAvailable = false;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any network or JSON failure leaves the flag false, so no prompt appears when the
                // check cannot run.
                JSONObject dataFromServer = new JSONObject(RPPApplication.downloadUrl(Constants.VERSION_CHECK_LINKS));

                String playStoreVersion = dataFromServer.getString("android");
                Log.i("versionCheck", "current version = " + versionName + " playstore version= " + playStoreVersion);
                // This is plain string inequality, not a version ordering, so any value that
                // differs brings up the prompt.
                if (!playStoreVersion.equals(versionName)) {
                    newVersionAvailable = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (newVersionAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                builder.setTitle(R.string.pieejama_jauna_lietotnes_versija);
                builder.setMessage(R.string.vai_velaties_lejupieladet);
                builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // jaunas versijas instalēšana
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.APP_PLAYSTORE_LINK));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    // NOTEIKUMŅ DATUMA PĀRBAUDĒ UN NORAKSTI
    private class DownloadJSONdatums extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Returns the server's rules date as text, or "" when the request, the JSON or the key
            // is missing or fails.
            try {
                JSONObject dataFromServer = new JSONObject(RPPApplication.downloadUrl(Constants.NOTEIKUMU_LINKS));
                if (dataFromServer.has("noteikumu_datums")) {
                    return dataFromServer.getString("noteikumu_datums");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences preferences = getSharedPreferences("rulesAcceptedNew", MODE_PRIVATE);
            boolean gdprAccepted = preferences.getBoolean("gdprAccepted",false);
            // Without a stored acceptance a built-in default date is used, so any server date
            // after it requires acceptance.
            String rulesAccepted = preferences.getString("rulesAcceptedNew","2014-12-01");
            boolean rulesNotAccepted = true;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date rulesDate= null;
            Date acceptedDate= null;

            try {
                // Both dates are parsed as yyyy-MM-dd. An unparseable server value, including the
                // "" from a failed download, throws here and leaves rulesNotAccepted true, so the
                // rules screen is shown.
                rulesDate = sdf.parse(result); // parādītā noteikumu informācija
                acceptedDate = sdf.parse(rulesAccepted); // lietotāja apstiprinātā informācija

                // Acceptance counts when the stored date is on or after the server date: a stored
                // date equal to the server date passes, one a day earlier does not.
                if (acceptedDate.after(rulesDate) || acceptedDate.equals(rulesDate)) {
                    rulesNotAccepted = false; // lietotājs jau ir apstiprinājis pašreizējos noteikumus
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Key 1 asks for the rules and key 2 for the GDPR consent; both screens may start one
            // after the other with the same request code.
            if (rulesNotAccepted) { // izveidoju intentu
                Intent intent = new Intent(myContext, NoteikumiAcceptActivity.class);
                intent.putExtra("key", 1);
                startActivityForResult(intent, Constants.REQUEST_FOR_NOTEIKUMI); //noklausoties atpakaļ
            }

            if (!gdprAccepted) { // izveidoju intentu
                Intent intent = new Intent(myContext, NoteikumiAcceptActivity.class);
                intent.putExtra("key", 2);
                startActivityForResult(intent, Constants.REQUEST_FOR_NOTEIKUMI); //noklausoties atpakaļ
            }
        }
    }

    // LIETOTĀJA VĀRDA PĀRBAUDES METODE
    private class testUsername extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                // The server's reply is expected to be a status number as text.
                return RPPApplication.downloadUrl(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed request is reported as status 2, so the user sees the invalid-username
                // message and can try again.
                return "2";
            }
        }

        @Override
        protected void onPostExecute(String result) {  // result is returned value of doInBackground method
            // Status 1 means the name is taken and 2 means it is invalid. Any other number accepts
            // the name: the dialog closes and the name is stored in userData under "username".
            int status = Integer.parseInt(result.trim());
            if (status == 1) {
                Toast.makeText(getApplicationContext(), R.string.lietotajvards_jau_izmantojas, Toast.LENGTH_LONG).show();
            } else if (status == 2) {
                Toast.makeText(getApplicationContext(), R.string.lietotajvards_nav_derigs, Toast.LENGTH_LONG).show();
            } else {
                alert.dismiss();
                try {
                    RPPApplication.userData.put("username", input.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ielādē lietotāja datus pēc autorizācijas
    private class DownloadUserData extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... urls) {
            // A cancelled task returns before any network call.
            if (isCancelled()) return null;


            try {
                String loginResponse = RPPApplication.downloadUrl(urls[0]);
                try {
                    // The whole userData object is replaced by the server's JSON, and
                    // setAccessTokenHash runs only when parsing succeeded. On an IO or JSON
                    // failure, userData keeps its previous content.
                    RPPApplication.userData = new JSONObject(loginResponse);
                    RPPApplication.setAccessTokenHash();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the download worked, so the drawer is built in every case, with
            // the logged-in layout only when "hashid" arrived.
            preparingMainMenu();
        }
    }


    // izvēlnes papildu punktu ielāde
    private class DownloadJSONmenu extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                return RPPApplication.downloadUrl(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // null tells onPostExecute that the download failed, and it then adds no entries.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Reset before parsing, so links from an earlier download never pair with the new
            // items.
            linksForMenu = new ArrayList<String>();
            if (result != null) {
                try {
                    Menu menu = navigationView.getMenu();
                    JSONArray menuItems = new JSONArray(result);

                    for (int i = 0; i < menuItems.length(); i++) {
                        // Each element needs "title" and "link". A bad element stops the loop at
                        // that point, and the items already added stay.
                        JSONObject menuItem = (JSONObject) menuItems.get(i);
                        // All extra entries go into group R.id.theonly with order 900 + i, the
                        // value that onNavigationItemSelected turns back into an index.
                        menu.add(R.id.theonly, Menu.NONE, i + 900, menuItem.getString("title"));
                        menu.getItem(menu.size() - 1).setIcon(R.drawable.menu_info_white).setCheckable(true);

                        linksForMenu.add(menuItem.getString("link"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // A placeholder fragment containing a simple view.
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_LINK = "section_link";

        /**
         * Returns a new instance of this fragment for the given link.
         */
        public static PlaceholderFragment newInstance(String linkToWeb) {
            // Keeping the link in the argument Bundle lets the framework return it when it
            // recreates the fragment through the empty constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_LINK, linkToWeb);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs this no-argument constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            final WebView myWebView = rootView.findViewById(R.id.webView);
            myWebView.loadUrl(getArguments().getString(ARG_SECTION_LINK));
            // Built-in zoom enables pinch zooming, and the code below hides the on-screen zoom
            // buttons.
            myWebView.getSettings().setSupportZoom(true);
            myWebView.getSettings().setBuiltInZoomControls(true);
            // On API 11 and later, setDisplayZoomControls(false) hides the buttons; the Runnable
            // is called directly on the current thread, not posted.
            if(Build.VERSION.SDK_INT >= 11) {
                new Runnable() {
                    @Override
                    public void run() {
                        myWebView.getSettings().setDisplayZoomControls(false);
                    }
                }.run();
            } else {
                // Older versions hide the buttons through WebView's getZoomButtonsController,
                // found by reflection; if the lookup or the call fails, the exception is printed
                // and the buttons stay visible.
                try {
                    Method method = myWebView.getClass().getMethod(
                            "getZoomButtonsController");
                    ZoomButtonsController zoomController = (ZoomButtonsController) method.invoke(myWebView, (Object[]) null);
                    zoomController.getContainer().setVisibility(View.GONE);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

            }
            return rootView;
        }
    }

}

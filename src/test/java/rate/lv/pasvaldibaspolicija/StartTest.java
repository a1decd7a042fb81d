/*
 * Tests what launch does and the screens reached from the start page: choosing a language on first
 * run, the loading screen's timing, the offline screen, accepting the rules and consent, the
 * new-version prompt, a menu page from the server, and Back. Each test first sets up the saved
 * state and StandInServer's values, launches MainActivity, then answers each child activity with
 * next and answer, as the user would. The checks read the current fragment, the visible menu
 * items, the URLs loaded into WebViews, and started intents and result codes.
 */
package rate.lv.pasvaldibaspolicija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Jobs 1-5, 20 and 21: start, rules, version, menu, start page, language, back. */
public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchAsksTheLanguageThenShowsTheStartPageAndMenuInIt() {
        returningUser("EN");
        // Clearing the saved language makes this launch behave as a first run and ask for a
        // language.
        app.getSharedPreferences("activeLanguage", 0).edit().clear().commit();
        MainActivity main = launch();

        LanguageActivity language = next(main, LanguageActivity.class);
        ListView list = language.findViewById(R.id.language_list);
        // The list order is Latvian, English, Russian; index 1 selects English.
        assertEquals("Latviešu", list.getAdapter().getItem(0));
        assertEquals("English", list.getAdapter().getItem(1));
        assertEquals("Русский", list.getAdapter().getItem(2));
        list.performItemClick(null, 1, 1);
        answer(main, language);

        assertTrue(current(main) instanceof StartPageFragment);
        assertEquals("Report an incident", ((Button) main.findViewById(R.id.photobutton)).getText().toString());
        String titles = "";
        // Joins the titles of visible menu items only, each followed by "|", so hidden items leave
        // no trace in the expected string.
        for (int i = 0; i < main.navigationView.getMenu().size(); i++) {
            if (main.navigationView.getMenu().getItem(i).isVisible()) titles += main.navigationView.getMenu().getItem(i).getTitle() + "|";
        }
        // The menu as it appears when no user is signed in.
        assertEquals("Home|Log in|Register|Frequently asked questions|About us|Contacts|", titles);
    }

    @Test
    public void laterLaunchShowsTheLoadingScreenForTwoSeconds() {
        returningUser("LV");
        MainActivity main = launch();
        Intent started = started(main, LoadingScreen.class.getName());

        Activity loading = org.robolectric.Robolectric.buildActivity(LoadingScreen.class, started).setup().get();
        // Still open after 1.9 s and finishing by 2.1 s, so the screen closes within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(loading.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(loading.isFinishing());
    }

    @Test
    public void offlineOffersTryAgainAndExit() {
        returningUser("EN");
        setOnline(false);
        MainActivity main = launch();
        // Offline, the menu item that comes from the server is missing.
        assertNull(menuItem(main, "About us"));

        NoInternetConnectionActivity offline = next(main, NoInternetConnectionActivity.class);
        assertNull(request(main, NoInternetConnectionActivity.class.getName()));
        click(offline.findViewById(R.id.exitbutton));
        // Exit answers RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());

        // A fresh instance is built so that Try again can be tested on its own.
        offline = Robolectric.buildActivity(NoInternetConnectionActivity.class).setup().get();
        setOnline(true);
        click(offline.findViewById(R.id.trybutton));
        // Try again answers RESULT_CANCELED. Once this result reaches MainActivity while online,
        // the server menu item appears.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
        answer(main, offline);
        assertNotNull(menuItem(main, "About us"));
    }

    @Test
    public void rulesAndConsentAreAskedUntilAccepted() {
        returningUser("EN");
        // Clearing the acceptance makes launch ask for the rules and then the consent, in that
        // order, each in its own activity with its own URL.
        app.getSharedPreferences("rulesAcceptedNew", 0).edit().clear().commit();
        MainActivity main = launch();
        NoteikumiAcceptActivity rules = next(main, NoteikumiAcceptActivity.class);
        assertEquals(Constants.NOTEIKUMILINKS, shadowOf((WebView) rules.findViewById(R.id.web_view_rules)).getLastLoadedUrl());
        click(rules.findViewById(R.id.button));
        answer(main, rules);
        NoteikumiAcceptActivity consent = next(main, NoteikumiAcceptActivity.class);
        assertEquals(Constants.GDPRNOTEIKUMILINKS, shadowOf((WebView) consent.findViewById(R.id.web_view_rules)).getLastLoadedUrl());
        click(consent.findViewById(R.id.button));
        answer(main, consent);

        MainActivity again = launch();
        // Once both are accepted, a later launch does not ask again.
        assertNull(started(again, NoteikumiAcceptActivity.class.getName()));

        // Declining answers RESULT_OK, on which MainActivity ends the app.
        StandInServer.rulesDate = "2099-01-01";
        // A rules date on the server newer than the acceptance makes launch ask for the rules
        // again.
        MainActivity third = launch();
        NoteikumiAcceptActivity declined = next(third, NoteikumiAcceptActivity.class);
        click(declined.findViewById(R.id.button_no));
        // Declining asks for confirmation, and the positive button gives the result checked below.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Activity.RESULT_OK, shadowOf(declined).getResultCode());
    }

    @Test
    public void anotherServerVersionOffersTheStorePage() {
        returningUser("EN");
        launch();
        // When the server's version matches the app's, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A different version string on the server brings up the update dialog; its positive
        // button opens the store page.
        StandInServer.version = "1.3.0";
        MainActivity main = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Constants.APP_PLAYSTORE_LINK, started(main, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void serverMenuItemOpensItsPage() {
        returningUser("EN");
        MainActivity main = launch();
        select(main, "Contacts");
        WebView page = main.findViewById(R.id.webView);
        // The Contacts page is loaded from Constants.HOST with the query shown.
        assertEquals(Constants.HOST + "index.php?m=102", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void startPageButtonsOpenTheirScreensAndBackReturns() {
        returningUser("EN");
        MainActivity main = launch();
        // The two arrays are matched by position: each button must open the fragment of exactly
        // the class at the same index.
        int[] buttons = {R.id.sosbutton, R.id.photobutton, R.id.askbutton, R.id.departmentsbutton};
        Class<?>[] screens = {SosPhonesFragment.class, AddPhotoFragment.class, AskFragment.class, ClosestDepartmentsList.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main.findViewById(buttons[i]));
            assertEquals(screens[i], current(main).getClass());
            // Back from each screen must return to the start page before the next button is tried.
            main.onBackPressed();
            idle();
            assertTrue(current(main) instanceof StartPageFragment);
        }

        // Back on the start page asks for confirmation before closing the app.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to close the app?", shadowOf(dialog).getMessage().toString());
    }
}

/*
 * Drives MainActivity through the helpers of AppTestBase, each test starting from a freshly seeded
 * server and a connected device. Tests type into fields, click buttons or choose drawer items,
 * then idle the main looper so background requests and their answers finish. They check the latest
 * toast, the fragment in the content area, which drawer items are visible, and the settings
 * button's icon. Some also check what is stored in shared preferences or on the test server.
 */
package rate.lv.pasvaldibaspolicija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 6-12 and 20: log in, forgot password, register, username, log out, profile, edit, delete. */
public class AccountTest extends AppTestBase {

    /**
     * Signed-in state shows in four drawer items and the settings icon, so each check with false
     * asserts the opposite of the true case.
     */
    private static void assertSignedIn(MainActivity main, boolean signedIn) {
        assertEquals(signedIn, menuItem(main, "My profile") != null);
        assertEquals(signedIn, menuItem(main, "My reports") != null);
        assertEquals(!signedIn, menuItem(main, "Log in") != null);
        assertEquals(!signedIn, menuItem(main, "Register") != null);
        ImageButton settings = main.findViewById(R.id.settingsbutton);
        assertEquals(signedIn ? R.drawable.action_bar_settings_button2 : R.drawable.action_bar_settings_button,
                shadowOf(settings.getDrawable()).getCreatedFromResId());
    }

    private static void confirm(boolean yes) {
        // click idles the looper afterwards, so the dialog's action has run by the time this
        // returns.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void logInWithUsernameOrEmailIsRememberedAtTheNextStart() {
        // launchSignedIn stores English as the chosen language, so the expected texts are the
        // English ones.
        MainActivity main = launchSignedIn("janis", "parole123");
        assertEquals("Welcome to the mobile app!", toast());
        assertTrue(current(main) instanceof StartPageFragment);
        assertSignedIn(main, true);

        // Emptying the in-memory user data before launching again shows that the sign-in is
        // restored from stored data, not from memory.
        RPPApplication.userData = new org.json.JSONObject();
        MainActivity again = launch();
        assertSignedIn(again, true);
        assertEquals("janis", RPPApplication.userData.optString("username"));

        // With the stored sign-in and the memory both cleared, the next launch starts signed out,
        // so logging in with the e-mail is tested on its own.
        app.getSharedPreferences("connecteduser", 0).edit().clear().commit();
        RPPApplication.userData = new org.json.JSONObject();
        assertSignedIn(launchSignedIn("janis@example.lv", "parole123"), true);
    }

    @Test
    public void loginRefusalsGiveTheirMessages() {
        MainActivity main = launchSignedIn("", "");
        assertEquals("Please enter your login data.", toast());
        assertTrue(current(main) instanceof LoginFragment);

        type(main, R.id.loginusername, "janis");
        type(main, R.id.loginpassword, "wrong-password");
        // On the login form the submit button has the registerbutton id.
        click(main.findViewById(R.id.registerbutton));
        assertEquals("Error: wrong login data.", toast());

        type(main, R.id.loginusername, "peteris");
        type(main, R.id.loginpassword, "parole123");
        click(main.findViewById(R.id.registerbutton));
        // showedToast looks at every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast("Your account is blocked."));
        assertSignedIn(main, false);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        MainActivity main = launchSignedIn("", "");
        // The address is removed from each answer before comparing, so the two answers must differ
        // in more than the echoed address.
        String[] answers = new String[2];
        String[] emails = {"janis@example.lv", "nobody@example.lv"};
        for (int i = 0; i < 2; i++) {
            click(main.findViewById(R.id.forgotbutton));
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(emails[i]);
            confirm(true);
            answers[i] = toast().replace(emails[i], "");
        }
        // After the loop, the latest toast is the answer for the second address.
        assertTrue(toast().contains("nobody@example.lv"));
        assertNotEquals(answers[0], answers[1]);
    }

    @Test
    public void registrationChecksItsFieldsThenSignsIn() {
        returningUser("EN");
        MainActivity main = launch();
        select(main, "Register");
        type(main, R.id.registerusername, "janis");
        // hold keeps the username check that losing focus starts from running until release, by
        // which time the back press has left the form; the late answer must leave the start page
        // in place.
        hold();
        View checked = main.findViewById(R.id.registerusername);
        checked.getOnFocusChangeListener().onFocusChange(checked, false);
        main.onBackPressed();
        release();
        assertTrue(current(main) instanceof StartPageFragment);
        select(main, "Register");
        // Ids are stored as strings so each row can hold an id and its text; the loop below parses
        // them back.
        String[][] fields = {{"" + R.id.registername, "Anna"}, {"" + R.id.registersurname, "Liepa"}, {"" + R.id.registerusername, "janis"},
                {"" + R.id.registeremail, "anna@"}, {"" + R.id.registerphone, "+37120000009"}, {"" + R.id.registerpassword, "1234567"},
                {"" + R.id.registerpassword2, "1234567"}};
        for (String[] f : fields) type(main, Integer.parseInt(f[0]), f[1]);
        View username = main.findViewById(R.id.registerusername), email = main.findViewById(R.id.registeremail);
        username.getOnFocusChangeListener().onFocusChange(username, false);
        idle();
        // Each focus change starts its own check, and idle lets it answer before the next one.
        assertEquals("This username is already taken.", toast());
        email.getOnFocusChangeListener().onFocusChange(email, false);
        idle();
        assertEquals("The e-mail is not valid.", toast());
        click(main.findViewById(R.id.registerbutton));
        // On submit the username is reported, though the e-mail is also invalid.
        assertEquals("This username is already taken.", toast());

        type(main, R.id.registerusername, "anna");
        type(main, R.id.registeremail, "anna@example.lv");
        username.getOnFocusChangeListener().onFocusChange(username, false);
        email.getOnFocusChangeListener().onFocusChange(email, false);
        idle();
        click(main.findViewById(R.id.registerbutton));
        // "1234567" has 7 characters, one below the minimum.
        assertEquals("The minimum password length is 8 characters.", toast());
        // Only the first field is changed to 8 characters, so the second still holds the
        // 7-character value and they differ; the refusal also empties the password field.
        type(main, R.id.registerpassword, "12345678");
        click(main.findViewById(R.id.registerbutton));
        assertEquals("The passwords do not match.", toast());
        assertEquals("", ((TextView) main.findViewById(R.id.registerpassword)).getText().toString());

        type(main, R.id.registerpassword, "12345678");
        type(main, R.id.registerpassword2, "12345678");
        click(main.findViewById(R.id.registerbutton));
        assertEquals("Welcome to the mobile app!", toast());
        assertSignedIn(main, true);
        // Registration ends signed in as the new user without a separate login.
        assertEquals("anna", RPPApplication.userData.optString("username"));
    }

    @Test
    public void logOutAsksFirst() {
        MainActivity main = launchSignedIn("janis", "parole123");
        click(main.findViewById(R.id.settingsbutton));
        // The negative button leaves the user signed in.
        confirm(false);
        assertSignedIn(main, true);

        click(main.findViewById(R.id.settingsbutton));
        assertEquals("Do you really want to log out?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(true);
        assertSignedIn(main, false);
        // Logging out removes the stored token as well as changing the menu.
        assertNull(app.getSharedPreferences("connecteduser", 0).getString("auth_token", null));
    }

    @Test
    public void profileShowsTheUserAndChangesTheLanguage() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "My profile");
        assertEquals("Jānis", ((TextView) main.findViewById(R.id.firstnamelabel)).getText().toString());
        assertEquals("janis@example.lv", ((TextView) main.findViewById(R.id.emaillabel)).getText().toString());
        // The label shows the number of photos the seeded user has, in brackets.
        assertEquals("(1)", ((TextView) main.findViewById(R.id.photocountlabel)).getText().toString());

        click(main.findViewById(R.id.changelanguage));
        LanguageActivity language = next(main, LanguageActivity.class);
        ((android.widget.ListView) language.findViewById(R.id.language_list)).performItemClick(null, 2, 2);
        answer(main, language);
        assertTrue(current(main) instanceof StartPageFragment);
        assertEquals("Сообщить о происшествии", ((TextView) main.findViewById(R.id.photobutton)).getText().toString());
        assertNotNull(menuItem(main, "Мой профиль"));
        assertNotNull(menuItem(main, "Контакты"));
    }

    @Test
    public void editProfileChecksEachFieldInOrder() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "My profile");
        click(main.findViewById(R.id.registerbutton));
        assertTrue(current(main) instanceof EditProfileFragment);

        // Each row holds a field id, a bad value and the message it should cause; all bad values
        // are typed first, so each submit reports only the first field still wrong, in the listed
        // order.
        String[][] steps = {
                {"" + R.id.firstname, "", "The first name is required."},
                {"" + R.id.surname, "", "The surname is required."},
                {"" + R.id.epasts, "janis@", "Invalid e-mail."},
                {"" + R.id.telefons, "123", "Invalid phone number."},
                {"" + R.id.registerpassword, "short", "The password must be at least 8 characters long."},
        };
        for (String[] s : steps) type(main, Integer.parseInt(s[0]), s[1]);
        // Each fix is typed after its message is checked, which moves the next submit on to the
        // next row; the empty fix for the new password means no password change.
        String[] fixes = {"Jānis", "Bērziņš", "janis@example.lv", "+37129999999", ""};
        for (int i = 0; i < steps.length; i++) {
            click(main.findViewById(R.id.registerbutton));
            assertEquals(steps[i][2], toast());
            type(main, Integer.parseInt(steps[i][0]), fixes[i]);
        }

        type(main, R.id.oldpassword, "not-my-password");
        type(main, R.id.registerpassword, "abc");
        type(main, R.id.registerpassword2, "abc");
        // With all three password fields filled, length is checked first, then the match, and the
        // old password last.
        click(main.findViewById(R.id.registerbutton));
        assertEquals("The password must be at least 8 characters long.", toast());
        type(main, R.id.registerpassword, "newpassword1");
        type(main, R.id.registerpassword2, "newpassword2");
        click(main.findViewById(R.id.registerbutton));
        assertEquals("The new password and its confirmation do not match.", toast());
        type(main, R.id.registerpassword, "newpassword1");
        type(main, R.id.registerpassword2, "newpassword1");
        click(main.findViewById(R.id.registerbutton));
        assertEquals("The old password is wrong.", toast());
        // A wrong old password empties its field.
        assertEquals("", ((TextView) main.findViewById(R.id.oldpassword)).getText().toString());

        // With both new-password fields empty the old one is not checked, the edit is saved and
        // the profile view returns.
        type(main, R.id.registerpassword, "");
        type(main, R.id.registerpassword2, "");
        click(main.findViewById(R.id.registerbutton));
        assertTrue(current(main) instanceof ProfileViewFragment);
        assertEquals("+37129999999", ((TextView) main.findViewById(R.id.phonelabel)).getText().toString());
        // The new phone is checked in the server's first stored user as well as on screen.
        assertEquals("+37129999999", StandInServer.users.get(0).get("phone"));
    }

    @Test
    public void deletedProfileCannotLogInAgain() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "My profile");
        click(main.findViewById(R.id.registerbutton));
        // Deleting is offered on the edit form and needs a confirmation.
        click(main.findViewById(R.id.deleteprofile));
        confirm(true);
        assertEquals("The profile has been deleted.", toast());
        assertTrue(current(main) instanceof StartPageFragment);
        assertSignedIn(main, false);

        click(main.findViewById(R.id.settingsbutton));
        type(main, R.id.loginusername, "janis");
        type(main, R.id.loginpassword, "parole123");
        click(main.findViewById(R.id.registerbutton));
        // After deletion the same name and password get the wrong-login message.
        assertEquals("Error: wrong login data.", toast());
    }
}

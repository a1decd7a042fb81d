/*
 * Tests social sign-in: creating an account that has no username yet, choosing one in
 * MainActivity's alert, signing in again to the same account, failures when the server is down,
 * and linking a social account from the profile. socialSignIn opens SocialSignInActivity, answers
 * it with an account or backs out, and returns its result to MainActivity. Assertions read
 * RPPApplication's token and user data, the toasts shown, and the fragment that is current.
 */
package rate.lv.pasvaldibaspolicija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 9 and 13: social sign-in, the username a new account chooses, linking. */
public class SocialTest extends AppTestBase {

    /** Opens the social sign-in stand-in from the current screen and answers it with the account, or backs out. */
    private void socialSignIn(MainActivity main, String account) {
        click(main.findViewById(R.id.socialbutton));
        SocialSignInActivity social = next(main, SocialSignInActivity.class);
        if (account == null) {
            // Backing out gives MainActivity a result without an account.
            social.onBackPressed();
        } else {
            social.accountField.setText(account);
            // The second child of the field's parent is the button next to the field.
            click(((ViewGroup) social.accountField.getParent()).getChildAt(1));
        }
        answer(main, social);
    }

    @Test
    public void socialSignInMakesAnAccountThatChoosesItsUsername() {
        returningUser("EN");
        MainActivity main = launch();
        click(main.findViewById(R.id.settingsbutton));
        socialSignIn(main, null);
        assertTrue(current(main) instanceof LoginFragment);
        // Backing out leaves the login screen and no access token.
        assertEquals("", RPPApplication.getAccessToken());
        socialSignIn(main, "anna.social");
        assertEquals("Welcome to the mobile app!", toast());
        // The new account's id is kept to show later that signing in again reaches the same
        // account.
        long id = RPPApplication.userData.optLong("id");
        // A new social account starts with an empty username, which opens the username dialog.
        assertEquals("", RPPApplication.userData.optString("username"));

        AlertDialog dialog = main.alert;
        assertTrue(dialog.isShowing());
        main.input.setText("janis");
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        // A username already in use is refused, and the dialog stays open for another try.
        assertEquals("This username is already taken.", toast());
        assertTrue(dialog.isShowing());
        main.input.setText("anna");
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(dialog.isShowing());

        click(main.findViewById(R.id.settingsbutton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        select(main, "Register");
        socialSignIn(main, "anna.social");
        // Signing in again from Register reaches the same id, which now carries the chosen
        // username.
        assertEquals(id, RPPApplication.userData.optLong("id"));
        assertEquals("anna", RPPApplication.userData.optString("username"));

        click(main.findViewById(R.id.settingsbutton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // With the server down, sign-in fails the same way from the settings button and from
        // Register.
        StandInServer.down = true;
        click(main.findViewById(R.id.settingsbutton));
        socialSignIn(main, "anna.social");
        assertEquals("Sign-in failed. Please check your social account.", toast());
        // Clears earlier toasts so the next assertion cannot pass on the previous failure's toast.
        ShadowToast.reset();
        select(main, "Register");
        socialSignIn(main, "anna.social");
        assertEquals("Sign-in failed. Please check your social account.", toast());
    }

    @Test
    public void linkingASocialAccountToTheProfile() {
        MainActivity main = launchSignedIn("janis", "parole123");
        select(main, "My profile");
        socialSignIn(main, "janis.social");
        // Linking from the profile confirms with a toast and returns to the start page.
        assertEquals("The social account has been linked.", toast());
        assertTrue(current(main) instanceof StartPageFragment);

        // Records this social account as linked to another user, so the next link attempt
        // conflicts.
        StandInServer.socialLinks.put("1:taken.social", "someone-else");
        select(main, "My profile");
        socialSignIn(main, "taken.social");
        assertEquals("This social account is already linked to another user.", toast());
        // On a conflict, the profile screen stays current.
        assertTrue(current(main) instanceof ProfileViewFragment);
    }
}

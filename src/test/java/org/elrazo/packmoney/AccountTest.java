/*
 * Robolectric tests of the account flows in ProfileActivity against the backend AppTestBase
 * starts: register, log in, retrieve and change a password, save the profile, log out, and answers
 * arriving after the activity is recreated or stopped. Setup accounts go straight to the backend
 * through register or logIn. Screens are then driven by typing into and clicking views of the
 * fragment shown in pMainFrame. Each step waits on the main looper for a toast or a fragment
 * class, since answers come from other threads.
 */
package org.elrazo.packmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * Every helper call finds its views inside the fragment currently shown in this container.
     */
    private static final int FRAME = R.id.pMainFrame;

    /** The profile screens as the app starts them: log in first, the profile when someone is logged in. */
    private static ProfileActivity profileActivity(Class<?> screen) throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitForScreen(profile, FRAME, screen);
        return profile;
    }

    /**
     * Fills the shown fragment's e-mail and password fields and clicks log in. The caller waits
     * for the outcome.
     */
    private static void logInAs(ProfileActivity profile, String mail, String pass) throws Exception {
        type(profile, FRAME, R.id.inEmail, mail);
        type(profile, FRAME, R.id.inPass, pass);
        click(profile, FRAME, R.id.uLogIn);
    }

    /**
     * Reads the SharedPrefManager singleton, which AppTestBase resets before each test.
     */
    private static boolean loggedIn() {
        return SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn();
    }

    @Test
    public void registersAndLandsOnTheProfileButNotTwiceWithOneEmail() throws Exception {
        register("Ann Tembo", "0977000001", "ann@mail.example", "secret");
        ProfileActivity profile = profileActivity(ProfileLogFragment.class);
        ((BottomNavigationView) profile.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_register);
        waitForScreen(profile, FRAME, ProfileRegFragment.class);

        type(profile, FRAME, R.id.uName, "Ben Phiri");
        choose(profile, FRAME, R.id.uService, "AIRTEL MONEY");
        type(profile, FRAME, R.id.uNumber, "0966000002");
        type(profile, FRAME, R.id.uEmail, "ann@mail.example");
        type(profile, FRAME, R.id.uPass, "pw");
        type(profile, FRAME, R.id.uPass2, "pw");
        click(profile, FRAME, R.id.regProf);
        waitForToast("This e-mail address is already registered");

        type(profile, FRAME, R.id.uEmail, "ben@mail.example");
        click(profile, FRAME, R.id.regProf);
        waitForScreen(profile, FRAME, ProfileFragment.class);
        assertEquals("Ben Phiri", text(profile, FRAME, R.id.uName));
        assertEquals("AIRTEL MONEY", selected(profile, FRAME, R.id.uService));
    }

    @Test
    public void logsInOnlyWithTheRightPassword() throws Exception {
        register("Cleo Banda", "0977000003", "cleo@mail.example", "secret");
        ProfileActivity profile = profileActivity(ProfileLogFragment.class);

        // Clicking with an empty form checks the required-e-mail toast before any request is sent.
        click(profile, FRAME, R.id.uLogIn);
        waitForToast("E-MAIL ADDRESS IS REQUIRED");
        logInAs(profile, "cleo@mail.example", "wrong");
        waitForToast("Wrong e-mail address or password");
        // A refused password must leave no stored login.
        assertFalse(loggedIn());

        logInAs(profile, "cleo@mail.example", "secret");
        waitForScreen(profile, FRAME, ProfileFragment.class);
        assertEquals("0977000003", text(profile, FRAME, R.id.uNumber));
    }

    @Test
    public void retrievesAForgottenPasswordBySettingANewOne() throws Exception {
        register("Dan Mwale", "0977000004", "dan@mail.example", "forgotten");
        ProfileActivity profile = profileActivity(ProfileLogFragment.class);
        // An unknown e-mail is refused. The known one leads to the change-password screen, whose
        // save returns to log in, where only the new password is then used.
        click(profile, FRAME, R.id.fPass);
        waitForScreen(profile, FRAME, ProfileRetrieveFragment.class);
        type(profile, FRAME, R.id.inEmail, "nobody@mail.example");
        click(profile, FRAME, R.id.uRet);
        waitForToast("No account uses this e-mail address");

        type(profile, FRAME, R.id.inEmail, "dan@mail.example");
        click(profile, FRAME, R.id.uRet);
        waitForScreen(profile, FRAME, ProfileChangePassFragment.class);
        type(profile, FRAME, R.id.uPass, "new-one");
        type(profile, FRAME, R.id.uPass2, "new-one");
        click(profile, FRAME, R.id.savePass);
        waitForScreen(profile, FRAME, ProfileLogFragment.class);

        logInAs(profile, "dan@mail.example", "new-one");
        waitForScreen(profile, FRAME, ProfileFragment.class);
    }

    @Test
    public void savesTheProfileAndShowsItAgain() throws Exception {
        logIn("Eva Zulu", "0977000005", "eva@mail.example");
        ProfileActivity profile = profileActivity(ProfileFragment.class);

        // Saving with nothing chosen stops at the first required field, the gender.
        click(profile, FRAME, R.id.saveProfile);
        waitForToast("YOUR GENDER IS REQUIRED");
        choose(profile, FRAME, R.id.uGender, "FEMALE");
        choose(profile, FRAME, R.id.uDate, "12");
        choose(profile, FRAME, R.id.uMonth, "MARCH");
        type(profile, FRAME, R.id.uYear, "1990");
        type(profile, FRAME, R.id.uCity, "Lusaka");
        choose(profile, FRAME, R.id.uCountry, "KENYA");
        // Saving replaces the shown ProfileFragment with a new instance. Comparing by identity
        // waits for that new one, and the assertions then read the values it shows.
        ProfileFragment before = (ProfileFragment) shown(profile, FRAME);
        click(profile, FRAME, R.id.saveProfile);
        waitFor(() -> shown(profile, FRAME) != before && shown(profile, FRAME).getView() != null);

        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        assertEquals("FEMALE", selected(profile, FRAME, R.id.uGender));
        assertEquals("12", selected(profile, FRAME, R.id.uDate));
        assertEquals("MARCH", selected(profile, FRAME, R.id.uMonth));
        assertEquals("KENYA", selected(profile, FRAME, R.id.uCountry));
        assertEquals("1990", text(profile, FRAME, R.id.uYear));
        assertEquals("Lusaka", text(profile, FRAME, R.id.uCity));
    }

    @Test
    public void changesThePasswordOnlyWithTheCurrentOne() throws Exception {
        // logIn stores the user with the password "secret", so "guess" must be refused and
        // "secret" accepted.
        logIn("Fay Lungu", "0977000006", "fay@mail.example");
        ProfileActivity profile = profileActivity(ProfileFragment.class);

        type(profile, FRAME, R.id.cPass, "guess");
        type(profile, FRAME, R.id.uPass, "better");
        type(profile, FRAME, R.id.uPass2, "better");
        click(profile, FRAME, R.id.savePass);
        waitForToast("The current password is wrong");

        type(profile, FRAME, R.id.cPass, "secret");
        click(profile, FRAME, R.id.savePass);
        waitForToast("Password changed");
        // Checks the change on the backend itself: logging in with "better" must give "error"
        // false.
        assertFalse(post(ACCOUNTS + "login", "uMail", "fay@mail.example", "uPass", "better").getBoolean("error"));
    }

    /** Answers that come after the screen turned or the user left the app: the app stays up and goes on. */
    @Test
    public void answersAfterTheScreenTurnedOrTheAppWasLeft() throws Exception {
        // recreate replaces the activity, so every step calls controller.get() again instead of
        // keeping one instance.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitForScreen(controller.get(), FRAME, ProfileLogFragment.class);
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_register);
        waitForScreen(controller.get(), FRAME, ProfileRegFragment.class);
        type(controller.get(), FRAME, R.id.uName, "Hal Moyo");
        choose(controller.get(), FRAME, R.id.uService, "AIRTEL MONEY");
        type(controller.get(), FRAME, R.id.uNumber, "0966000008");
        type(controller.get(), FRAME, R.id.uEmail, "hal@mail.example");
        type(controller.get(), FRAME, R.id.uPass, "pw");
        type(controller.get(), FRAME, R.id.uPass2, "pw");
        click(controller.get(), FRAME, R.id.regProf);
        // The register answer arrives while the activity is being rebuilt. The rebuilt one must
        // still reach the log-in screen.
        turnBeforeTheAnswer(controller);

        waitForScreen(controller.get(), FRAME, ProfileLogFragment.class);
        logInAs(controller.get(), "hal@mail.example", "pw");
        // A log-in answered across a rotation is expected to leave the log-in screen showing, so
        // the next lines log in again.
        turnBeforeTheAnswer(controller);
        waitForScreen(controller.get(), FRAME, ProfileLogFragment.class);
        logInAs(controller.get(), "hal@mail.example", "pw");
        leaveBeforeTheAnswer(controller);
        // When the answer comes while the app is stopped, the profile must show after coming back.
        waitForScreen(controller.get(), FRAME, ProfileFragment.class);

        type(controller.get(), FRAME, R.id.cPass, "pw");
        type(controller.get(), FRAME, R.id.uPass, "better");
        type(controller.get(), FRAME, R.id.uPass2, "better");
        click(controller.get(), FRAME, R.id.savePass);
        turnBeforeTheAnswer(controller);
        waitForScreen(controller.get(), FRAME, ProfileFragment.class);
    }

    @Test
    public void logsOutToTheMainScreen() throws Exception {
        register("Gus Tembo", "0977000007", "gus@mail.example", "secret");
        ProfileActivity profile = profileActivity(ProfileLogFragment.class);
        logInAs(profile, "gus@mail.example", "secret");
        waitForScreen(profile, FRAME, ProfileFragment.class);

        // Logging out must clear the stored login and start MainActivity. Robolectric's shadow
        // records that start as the next started intent.
        click(profile, FRAME, R.id.logoutView);
        assertFalse(loggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}

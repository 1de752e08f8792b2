package com.daldatro.daldatro.acount;

import static com.daldatro.daldatro.TestSupport.awaitAlert;
import static com.daldatro.daldatro.TestSupport.confirm;
import static com.daldatro.daldatro.TestSupport.dialogText;
import static com.daldatro.daldatro.TestSupport.nextScreen;
import static com.daldatro.daldatro.TestSupport.startServer;
import static com.daldatro.daldatro.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Settings.SettingsActivity;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Register, log in, forgot password, settings and the boot receiver, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Stays null in the boot test, which starts no server, hence the null check in stopServer.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void registerChecksTheEmailAndThePasswordThenCreatesTheAccountOnce() throws Exception {
        server = startServer(null);
        // An empty field, "dan@example" without a domain dot, then a valid address cover the three
        // outcomes; only the last one leaves the screen.
        RegisterEmailActivity emailScreen = Robolectric.setupActivity(RegisterEmailActivity.class);
        click(emailScreen, R.id.register_email_next_button);
        assertEquals(string(R.string.enter_email_title), dialogText(R.id.content));
        type(emailScreen, R.id.editText_Email_register, "dan@example");
        click(emailScreen, R.id.register_email_next_button);
        assertEquals(string(R.string.Email_is_not_march_pattern), dialogText(R.id.content));
        type(emailScreen, R.id.editText_Email_register, "dan@example.com");
        click(emailScreen, R.id.register_email_next_button);
        assertEquals(RegisterPasswordActivity.class.getName(), nextScreen(emailScreen));

        // The empty password is refused locally. Then "pw1" creates the account, and confirming
        // the success alert finishes the screen and opens the login choice.
        RegisterPasswordActivity passwordScreen = Robolectric.setupActivity(RegisterPasswordActivity.class);
        click(passwordScreen, R.id.register_password_next_button);
        assertEquals(string(R.string.enter_password_title), dialogText(R.id.content));
        type(passwordScreen, R.id.editText_Password_register, "pw1");
        click(passwordScreen, R.id.register_password_next_button);
        assertEquals(string(R.string.success), awaitAlert(string(R.string.create_201)));
        confirm();
        assertTrue(passwordScreen.isFinishing());
        assertEquals(RegisterAndLoginPageActivity.class.getName(), nextScreen(passwordScreen));

        // A second attempt for the same email, with another password, gets the already-created
        // answer, which shows the account is created only once.
        passwordScreen = Robolectric.setupActivity(RegisterPasswordActivity.class);
        type(passwordScreen, R.id.editText_Password_register, "pw2");
        click(passwordScreen, R.id.register_password_next_button);
        awaitAlert(string(R.string.create_401_already_created));
    }

    @Test
    public void loginSavesTheUserAndOpensTheMainFrame() throws Exception {
        server = startServer(null);
        UserloginActivity login = Robolectric.setupActivity(UserloginActivity.class);
        // Both fields are empty, so the alert comes at once, without a request.
        click(login, R.id.login_button);
        assertEquals(string(R.string.enter_email_password), dialogText(R.id.content));

        type(login, R.id.editTextEmail, "ann@example.com");
        type(login, R.id.editTextPassword, "wrong");
        click(login, R.id.login_button);
        awaitAlert(string(R.string.Login_failed));
        // A refused login saves nothing; getUserName returns an empty string when no user is
        // stored.
        assertEquals("", SaveSharedPreference.getUserName(login));

        type(login, R.id.editTextPassword, "secret");
        click(login, R.id.login_button);
        // The screen finishes only after the server answers, so the test waits for that before
        // reading the preferences.
        com.daldatro.daldatro.TestSupport.await(login::isFinishing);
        assertEquals("ann@example.com", SaveSharedPreference.getUserName(login));
        assertEquals("secret", SaveSharedPreference.getPassword(login));
        assertEquals(MainFrameActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void loginWithoutTheServersKeyIsRefused() throws Exception {
        // The server expects another key than the app's LOCATME_KEY, so the correct password is
        // still answered with the invalid-key alert.
        server = startServer("another-key");
        UserloginActivity login = Robolectric.setupActivity(UserloginActivity.class);
        type(login, R.id.editTextEmail, "ann@example.com");
        type(login, R.id.editTextPassword, "secret");
        click(login, R.id.login_button);
        awaitAlert(string(R.string.Invalid_auth_key));
    }

    @Test
    public void forgotPasswordChecksTheEmailThenAsksTheServer() throws Exception {
        server = startServer(null);
        UserloginActivity login = Robolectric.setupActivity(UserloginActivity.class);
        // Empty, malformed, unknown and known emails are tried in turn. Only the last two reach
        // the server, which refuses the unknown one and sends a new password for ann.
        click(login, R.id.forgotPw_button);
        assertEquals(string(R.string.enter_email_get_enter_password), dialogText(R.id.content));
        type(login, R.id.editTextEmail, "nobody");
        click(login, R.id.forgotPw_button);
        // This case checks the alert title, not its content.
        assertEquals(string(R.string.Email_is_empty), dialogText(R.id.title));

        type(login, R.id.editTextEmail, "nobody@example.com");
        click(login, R.id.forgotPw_button);
        awaitAlert(string(R.string.forgot_password_401));
        type(login, R.id.editTextEmail, "ann@example.com");
        click(login, R.id.forgotPw_button);
        assertEquals(string(R.string.success), awaitAlert(string(R.string.send_new_password)));
    }

    @Test
    public void settingsChangeThePasswordAndLogOut() throws Exception {
        server = startServer(null);
        // The user must be saved before the click, since onClick reads the user name from the
        // preferences.
        SaveSharedPreference.setUserName(RuntimeEnvironment.getApplication(), "ann@example.com", "secret");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        type(settings, R.id.editText_old_password, "wrong");
        type(settings, R.id.editText_new_password, "newsecret");
        click(settings, R.id.change_password_button);
        awaitAlert(string(R.string.password_not_match));
        type(settings, R.id.editText_old_password, "secret");
        click(settings, R.id.change_password_button);
        assertEquals(string(R.string.success), awaitAlert(string(R.string.password_change_201)));
        // Clicking again with "secret" as the old password now fails, because the server changed
        // it to "newsecret".
        click(settings, R.id.change_password_button);
        awaitAlert(string(R.string.password_not_match));

        // Logout needs no server, so it is checked without waiting.
        click(settings, R.id.logout_button);
        assertEquals("", SaveSharedPreference.getUserName(settings));
        assertEquals(RegisterAndLoginPageActivity.class.getName(), nextScreen(settings));
    }

    @Test
    public void bootOpensTheLoginOrTheMainFrame() {
        Application app = RuntimeEnvironment.getApplication();
        SaveSharedPreference.setWelcomePagePassed(app, true);
        // sendBroadcast only queues the intent, and idling the main looper runs the boot receiver.
        // With the welcome page passed but no saved user, login opens; once a user is saved, the
        // main frame opens with the email extra.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Activities started by the receiver are recorded on the application's shadow, not on any
        // activity.
        assertEquals(UserloginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SaveSharedPreference.setUserName(app, "ann@example.com", "secret");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFrameActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ann@example.com", main.getStringExtra("email"));
    }
}

/*
 * Robolectric tests of the screen that the launcher intent opens. With fresh preferences, the
 * screen asks for permissions and starts nothing until Next is clicked. Next stores the welcome
 * flag, opens the login choice and finishes. The second test sets saved state before each launch.
 * A passed welcome page alone leads to the login choice, and saved credentials lead to the main
 * frame.
 */
package com.daldatro.daldatro;

import static com.daldatro.daldatro.TestSupport.launch;
import static com.daldatro.daldatro.TestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.daldatro.daldatro.acount.RegisterAndLoginPageActivity;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccueilActivityTest {

    @Test
    public void welcomeAsksThePermissionsThenNextRemembersItAndOpensTheLoginChoice() throws Exception {
        Activity activity = launch();
        Button next = activity.findViewById(R.id.NextButton);
        assertEquals("Next", next.getText().toString());
        // Only fine location is checked among the permissions requested at launch.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        // nextScreen skips started intents that have no component, so null means no screen was
        // opened before Next.
        assertNull(nextScreen(activity));

        next.performClick();

        // CheckIsFirst reads back the flag that the click stored.
        assertTrue(SaveSharedPreference.CheckIsFirst(activity));
        assertEquals(RegisterAndLoginPageActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartsGoOnToTheLoginChoiceOrTheMainFrame() throws Exception {
        // Robolectric gives each test a new application with empty preferences, so this test
        // starts apart from the first one.
        Context context = RuntimeEnvironment.getApplication();
        SaveSharedPreference.setWelcomePagePassed(context, true);
        assertEquals(RegisterAndLoginPageActivity.class.getName(), nextScreen(launch()));

        // The welcome flag is still set from the earlier line, so only the saved user differs
        // between the two launches.
        SaveSharedPreference.setUserName(context, "ann@example.com", "secret");
        assertEquals(MainFrameActivity.class.getName(), nextScreen(launch()));
    }
}

/*
 * Drives ShareDeviceActivity end to end, using the TestSupport helpers and a BackendServer that is
 * started before each test and stopped after it. The signed-in user is written to
 * SaveSharedPreference before any activity opens. The activity then loads that user's contacts for
 * the device address passed in the deviceAddress extra. Each flow is checked by awaiting the alert
 * or list it produces and confirming dialogs in turn. The activity is then reopened to see what
 * the server now returns.
 */
package com.daldatro.daldatro.share.device;

import static com.daldatro.daldatro.TestSupport.await;
import static com.daldatro.daldatro.TestSupport.awaitAlert;
import static com.daldatro.daldatro.TestSupport.confirm;
import static com.daldatro.daldatro.TestSupport.dialogText;
import static com.daldatro.daldatro.TestSupport.nextScreen;
import static com.daldatro.daldatro.TestSupport.startServer;
import static com.daldatro.daldatro.TestSupport.string;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share a device and manage the contacts, against the stand-in server seeded with Ann, Bob and Carl. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, so contacts shared or deleted in one test do not carry into
        // the next.
        server = startServer(null);
        app = RuntimeEnvironment.getApplication();
        // Must run before any activity opens; switching the stored user later changes which
        // contacts a newly opened screen shows.
        SaveSharedPreference.setUserName(app, "ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs the activity up to resumed, and from there the contact list is fetched for the
     * address in the extra.
     */
    private static ShareDeviceActivity open(String device) {
        return Robolectric.buildActivity(ShareDeviceActivity.class, new Intent().putExtra("deviceAddress", device)).setup().get();
    }

    private static ListView contacts(ShareDeviceActivity activity) {
        return activity.findViewById(R.id.emailListView);
    }

    /**
     * Types the text into the share field and presses confirm, the same path a user takes.
     */
    private static void share(ShareDeviceActivity activity, String with) {
        ((EditText) activity.findViewById(R.id.editTextUserShared)).setText(with);
        activity.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void contactsLoadAndATapFillsTheField() {
        ShareDeviceActivity activity = open("AA:00:00:00:00:01");
        // Contacts arrive asynchronously, so the adapter stays null until the server answers;
        // await polls until it is set.
        await(() -> contacts(activity).getAdapter() != null);
        assertEquals(1, contacts(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_label).getVisibility());
        // Tapping the first row copies that contact's address into the share field.
        contacts(activity).performItemClick(null, 0, 0);
        assertEquals("bob@example.com", ((EditText) activity.findViewById(R.id.editTextUserShared)).getText().toString());

        // Switching to a user with no contacts shows the empty case: both the label and the list
        // become INVISIBLE, not GONE.
        SaveSharedPreference.setUserName(app, "bob@example.com", "hunter2");
        ShareDeviceActivity bobs = open("AA:00:00:00:00:02");
        await(() -> bobs.findViewById(R.id.share_label).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, contacts(bobs).getVisibility());
    }

    @Test
    public void sharingSavesTheContactOrTellsWhyNot() {
        ShareDeviceActivity activity = open("AA:00:00:00:00:01");
        // The blank entry's dialog is read at once without awaiting, so whitespace-only input is
        // rejected on the spot.
        share(activity, "  ");
        assertEquals(string(R.string.user_id_empty), dialogText(R.id.title));
        assertEquals(string(R.string.enter_id_or_email), dialogText(R.id.content));

        share(activity, "carl@example.com");
        // A successful share shows two alerts in turn, and each one must be confirmed before the
        // next appears.
        awaitAlert(string(R.string.successfully_shared) + "carl@example.com");
        confirm();
        awaitAlert(string(R.string.register_201_save));
        confirm();
        // nextScreen gives the class of the activity that was started; the share screen restarts
        // itself to show the new list.
        assertEquals(ShareDeviceActivity.class.getName(), nextScreen(activity));
        ShareDeviceActivity reloaded = open("AA:00:00:00:00:01");
        // The reloaded list now holds two contacts, with the one just added in second place.
        await(() -> contacts(reloaded).getAdapter() != null && contacts(reloaded).getAdapter().getCount() == 2);
        assertEquals("carl@example.com", contacts(reloaded).getAdapter().getItem(1));

        // Each failure gets a different alert: the address is already shared, no user has that
        // address, or the device address does not belong to the user.
        share(reloaded, "carl@example.com");
        awaitAlert(string(R.string.share_401_already));
        share(reloaded, "nobody@example.com");
        awaitAlert(string(R.string.share_401_email));
        share(open("AA:00:00:00:00:99"), "bob@example.com");
        awaitAlert(string(R.string.share_401_device));
    }

    @Test
    public void deletingAContactAsksThenReloadsWithoutIt() {
        ShareDeviceActivity activity = open("AA:00:00:00:00:01");
        await(() -> contacts(activity).getAdapter() != null);
        // The row view is built straight from the adapter, so its delete button can be clicked
        // without a laid-out list.
        View row = contacts(activity).getAdapter().getView(0, null, contacts(activity));
        assertEquals("bob@example.com", ((TextView) row.findViewById(R.id.textview_email)).getText().toString());
        row.findViewById(R.id.imageButton_delete).performClick();
        // The confirmation dialog names the contact, and the delete request goes out only after
        // confirm.
        assertEquals(string(R.string.delete_email) + "bob@example.com", dialogText(R.id.content));
        confirm();
        awaitAlert(string(R.string.deleted_201));
        confirm();
        assertEquals(ShareDeviceActivity.class.getName(), nextScreen(activity));
        ShareDeviceActivity reloaded = open("AA:00:00:00:00:01");
        // After the only contact is deleted, the reloaded screen hides the label.
        await(() -> reloaded.findViewById(R.id.share_label).getVisibility() == View.INVISIBLE);

        // A fresh, unstarted instance is enough, because the activity that shows the alerts is
        // passed in and the last argument names the owner. Deleting an already removed contact
        // gives the 400 text; an owner the server does not know gives the 401 text.
        new ShareDeviceActivity().deleteContact("bob@example.com", reloaded, "ann@example.com");
        awaitAlert(string(R.string.deleted_400_error));
        new ShareDeviceActivity().deleteContact("bob@example.com", reloaded, "zed@example.com");
        awaitAlert(string(R.string.deleted_401_unknown_user));
    }

    @Test
    public void backOpensTheMainFrame() {
        ShareDeviceActivity activity = open("AA:00:00:00:00:01");
        // The back control is the button in the action bar's custom view, not the system back key.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.back).performClick();
        assertEquals(MainFrameActivity.class.getName(), nextScreen(activity));
    }
}

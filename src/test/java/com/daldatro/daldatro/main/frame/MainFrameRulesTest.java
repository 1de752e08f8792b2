/*
 * Checks four parts of the main frame by calling them directly, without starting the main frame
 * activity. MainFrameModel turns server timestamps into local display text. MainFrameView fills
 * the device popup menu and switches between the radar image and the map according to signal
 * strength. RemoveDevice turns a failed request into a message. A plain AppCompatActivity built by
 * Robolectric supplies the resources and strings each call needs. The date check changes the
 * process-wide default time zone and does not restore it.
 */
package com.daldatro.daldatro.main.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.devicePopupMenu.RemoveDevice;
import com.google.android.gms.maps.SupportMapFragment;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the main frame rests on: dates, menu rows, radar levels, remove errors. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a new activity; the
     * activity only serves resources and strings.
     */
    private final Activity activity = Robolectric.setupActivity(AppCompatActivity.class);

    @Test
    public void changeDateFormatShowsUnknownOrTheLocalTimeAndRejectsBadDates() throws Exception {
        // The expected text is in local time, so the zone must be fixed first. 10:30 at an offset
        // of minus two hours is 12:30 UTC, and Paris is then two hours ahead of UTC, which gives
        // 14:30. Without this line the result would depend on the zone of the machine running the
        // check.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        MainFrameModel model = new MainFrameModel();
        // The mixed-case input still maps to the unknown string, so the comparison with the
        // unknown marker ignores case.
        assertEquals(activity.getString(R.string.unknown), model.changeDateFormat("unknoWn", activity));
        assertEquals("2026-07-01 14:30", model.changeDateFormat("2026-07-01T10:30:00-0200", activity));
        try {
            // Text without the T separator, the seconds and the offset does not fit the parsed
            // pattern, so it must throw ParseException rather than return text.
            model.changeDateFormat("2026-07-01 10:30", activity);
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void showMenuAddsTheRowsOfEachStatus() {
        MainFrameView view = new MainFrameView();
        // Each pair is a status and the name of the string array resource whose items should
        // become the menu rows; the resource id is looked up by that name at run time.
        for (String[] statusAndArray : new String[][] {{"ok", "statut_ok"}, {"lost", "statut_lost"}, {"stolen", "statut_stolen"}}) {
            ArrayList<String> rows = new ArrayList<>();
            int array = activity.getResources().getIdentifier(statusAndArray[1], "array", activity.getPackageName());
            // showMenu fills and returns the very list it was given, so the identity check fails
            // if it builds a new list.
            assertSame(rows, view.showMenu(statusAndArray[0], rows, activity));
            assertEquals(Arrays.asList(activity.getResources().getStringArray(array)), rows);
        }
        // Besides matching the arrays, the first row for lost and the second row for stolen must
        // read as the cancel action, and an unknown status returns null rather than an empty list.
        assertEquals("Cancel lost", view.showMenu("lost", new ArrayList<>(), activity).get(0));
        assertEquals("Cancel stolen", view.showMenu("stolen", new ArrayList<>(), activity).get(1));
        assertNull(view.showMenu("other", new ArrayList<>(), activity));
    }

    @Test
    public void showRadarFollowsTheSignalLevels() {
        // A separate host with the fragment committed into its content view is needed so that
        // map.getView() is not null when it is checked later.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        SupportMapFragment map = new SupportMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        ImageButton layer = new ImageButton(host);
        ImageView radar = new ImageView(host);
        TextView status = new TextView(host), distance = new TextView(host);
        MainFrameView view = new MainFrameView();
        // Pairs of signal level and expected radar image: -50 gives radar_3, -60 gives radar_2 and
        // -80 gives the plain radar. All three still count as nearby, with the distance view gone.
        int[][] levels = {{-50, R.drawable.radar_3}, {-60, R.drawable.radar_2}, {-80, R.drawable.radar}};
        for (int[] level : levels) {
            view.showRadar(host, level[0], map, layer, radar, status, "Seen the 2026-12-01", distance);
            assertEquals(level[1], shadowOf(radar.getDrawable()).getCreatedFromResId());
            assertEquals(host.getString(R.string.nearby), status.getText().toString());
            assertEquals(View.GONE, distance.getVisibility());
        }
        // At -100 the device counts as out of range: the radar is hidden, the map view is shown,
        // and the status falls back to the last-seen text passed in.
        view.showRadar(host, -100, map, layer, radar, status, "Seen the 2026-12-01", distance);
        assertEquals("Seen the 2026-12-01", status.getText().toString());
        assertEquals(View.INVISIBLE, radar.getVisibility());
        assertEquals(View.VISIBLE, map.getView().getVisibility());
        // A level of 0 is handled apart from the negative levels: it makes the distance view
        // visible.
        view.showRadar(host, 0, map, layer, radar, status, "Seen the 2026-12-02", distance);
        assertEquals(View.VISIBLE, distance.getVisibility());
    }

    @Test
    public void removeErrorMessagesTellTheCause() {
        RemoveDevice remove = new RemoveDevice();
        // The same JSON body is sent with two status codes. Only the 401 response shows its msg
        // field; the 500 response falls back to the generic failure text.
        byte[] body = "{\"msg\":\"Device not owned by user\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals("Device not owned by user", remove.getErrorMessage(new VolleyError(new NetworkResponse(401, body, false, 0, null)), activity));
        assertEquals(activity.getString(R.string.alert_request_failed),
                remove.getErrorMessage(new VolleyError(new NetworkResponse(500, body, false, 0, null)), activity));
        // A timeout gets its own fixed text, while an error that carries no network response gets
        // the generic failure string.
        assertEquals("Time out", remove.getErrorMessage(new TimeoutError(), activity));
        assertEquals(activity.getString(R.string.alert_request_failed), remove.getErrorMessage(new VolleyError("no answer"), activity));
    }
}

/*
 * Checks that AppLog writes to a file in the app's external files directory and filters lines by
 * the logging.level entry of the Configuration manager. Error lines are written whatever the
 * level. Debug lines appear only once the level is debug, and each commit of a new level affects
 * the next call.
 */
package fr.zalteno.locatme.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.zalteno.locatme.jsondata.JSONData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    /**
     * A new level reaches AppLog only when the updater commits; put alone leaves the current data
     * unchanged.
     */
    private static void setLevel(String level) throws Exception {
        JSONData.Manager.Updater updater = Configuration.getManager().getUpdater();
        updater.put("logging.level", level);
        updater.commit();
    }

    @Test
    public void theConfiguredLevelFiltersDebugLinesAndErrorsAreAlwaysWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLog.initialize(app);
        String log = app.getExternalFilesDir(null) + "/locatme.log";
        // Dropped at the starting level; the debug line logged under warn is dropped too.
        AppLog.d("tag", "hidden debug line");
        AppLog.e("tag", "first error line");
        setLevel("warn");
        AppLog.d("tag", "another hidden debug line");
        setLevel("debug");
        AppLog.d("tag", "shown debug line");
        AppLog.e("tag", "second error line", new IllegalStateException("cause"));

        String written = new String(Files.readAllBytes(AppLog.getInstance().getLogFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(AppLog.getInstance().getLogFile().getPath().equals(log));
        assertFalse(written.contains("hidden debug line"));
        // Errors are written with the SEVERE label and debug lines with INFO, and a throwable adds
        // a line naming its class and message.
        assertTrue(written.contains("SEVERE: first error line"));
        assertTrue(written.contains("INFO: shown debug line"));
        assertTrue(written.contains("SEVERE: second error line"));
        assertTrue(written.contains("Throwable occurred: java.lang.IllegalStateException: cause"));
    }
}

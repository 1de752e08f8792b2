/*
 * Checks JSONData.Manager, which holds the current JSONData and replaces it on each commit.
 * Callers get an Updater, put values by dotted key path and then commit. Commit builds a new
 * JSONData and returns only the changes whose values differ, which also become the new data's
 * change list. It then tells each registered ChangeListener once. Listeners are held weakly and
 * may remove themselves while they are being notified.
 */
package fr.zalteno.locatme.jsondata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONDataTest {

    /**
     * Records every JSONData it is told about, so a check can count the calls and see which object
     * was passed.
     */
    static class Recorder implements JSONData.Manager.ChangeListener {
        final List<JSONData> seen = new ArrayList<>();

        @Override
        public void onJSONDataChanged(JSONData.Manager manager, JSONData data) {
            seen.add(data);
        }
    }

    @Test
    public void commitReplacesTheDataWithTheLastChangeOfEachPathAndTellsTheListeners() throws Exception {
        JSONData.Manager manager = new JSONData.Manager();
        Recorder recorder = new Recorder();
        manager.addChangeListener(recorder);
        // Registering the same listener twice still gives one call per commit.
        manager.addChangeListener(recorder);
        JSONData before = manager.getCurrentJSONData();

        JSONData.Manager.Updater updater = manager.getUpdater();
        updater.put("a.b", 1);
        // Within a batch the second put to a.b overrides the first, so the commit reports two
        // changes: a.b with 2, and c.
        updater.put("a.b", 2);
        updater.put("c", "x");
        assertEquals(2, updater.commit().size());

        JSONData after = manager.getCurrentJSONData();
        assertEquals(2, after.getValueForKeyPath("a.b"));
        assertEquals("x", after.getString("c"));
        // Data taken before the commit is left as it was, because commit makes a new object
        // instead of changing the old one.
        assertNull(before.getValueForKeyPath("a.b"));
        assertEquals(1, recorder.seen.size());
        // The listener receives the same object the manager now returns.
        assertSame(after, recorder.seen.get(0));

        // Changing a nested object in the copy leaves the data's value at 2, so the copy reaches
        // into nested objects too.
        JSONObject copy = after.getJSONObjectCopy();
        copy.getJSONObject("a").put("b", 99);
        assertEquals(2, after.getValueForKeyPath("a.b"));
        // Each committed data carries the change list of the commit that made it, with one entry
        // per path.
        Set<String> changed = new HashSet<>();
        for (JSONData.Change change : after.getChangeList()) {
            changed.add(change.keyPath);
        }
        assertEquals(new HashSet<>(Arrays.asList("a.b", "c")), changed);
    }

    @Test
    public void aCommitWithNothingNewKeepsTheDataAndCallsNoListener() throws Exception {
        JSONData.Manager manager = new JSONData.Manager();
        JSONData.Manager.Updater updater = manager.getUpdater();
        updater.put("n", 1);
        updater.commit();
        Recorder recorder = new Recorder();
        manager.addChangeListener(recorder);
        JSONData current = manager.getCurrentJSONData();

        // Putting the value already stored is no change: commit returns an empty list, keeps the
        // same data object and calls no listener.
        updater.put("n", 1);
        assertTrue(updater.commit().isEmpty());
        assertSame(current, manager.getCurrentJSONData());
        assertTrue(recorder.seen.isEmpty());

        JSONData.Manager.Updater other = manager.getUpdater();
        // A Long 1 is not taken as equal to an Integer 1, so this counts as a change and replaces
        // the data.
        other.put("n", 1L);
        assertEquals(1, other.commit().size());
        // getManager on a new updater leads back to the same manager, and the new data's change
        // list holds only n.
        assertEquals(1, manager.getUpdater().getManager().getCurrentJSONData().getChangeList().size());
        assertEquals(1, recorder.seen.size());

        // the empty commit left nothing pending, so its updater's next batch leaves the other's "n" alone
        updater.put("note", "x");
        assertEquals("note", updater.commit().get(0).keyPath);
        assertEquals(1, manager.getCurrentJSONData().getChangeList().size());
    }

    @Test
    public void overlappingPathsOfOneBatchAreAppliedInTheOrderTheyWerePut() throws Exception {
        JSONData.Manager manager = new JSONData.Manager();
        JSONData.Manager.Updater updater = manager.getUpdater();
        // Within a batch the puts are applied in the order they were made, so the later level is
        // added into the object just stored at zone.
        updater.put("zone", new JSONObject("{\"mode\":\"eco\"}"));
        updater.put("zone.level", 3);
        updater.commit();
        assertEquals("{\"mode\":\"eco\",\"level\":3}", manager.getCurrentJSONData().getJSONObject("zone").toString());
    }

    @Test
    public void listenersAreWeaklyHeldAndCanBeRemoved() throws Exception {
        JSONData.Manager manager = new JSONData.Manager();
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        Recorder dropped = new Recorder();
        manager.addChangeListener(kept);
        manager.addChangeListener(removed);
        manager.addChangeListener(dropped);
        manager.removeChangeListener(removed);
        // The weak reference shows when the local variable, the only strong reference, is gone and
        // the object collected; up to 20 gc calls are made, since a single call is not bound to
        // collect it.
        WeakReference<Recorder> probe = new WeakReference<>(dropped);
        dropped = null;
        for (int i = 0; i < 20 && probe.get() != null; i++) {
            System.gc();
        }
        // The listener was collected while still registered, so registering it did not keep it
        // alive.
        assertNull(probe.get());

        JSONData.Manager.Updater updater = manager.getUpdater();
        updater.put("k", "v");
        updater.commit();
        assertEquals(1, kept.seen.size());
        assertTrue(removed.seen.isEmpty());
        // A listener that is still referenced stays registered.
        assertTrue(manager.hasChangeListener(kept));

        // a listener may remove itself while it is told of a change
        JSONData.Manager.ChangeListener once = new JSONData.Manager.ChangeListener() {
            @Override
            public void onJSONDataChanged(JSONData.Manager changed, JSONData data) {
                changed.removeChangeListener(this);
            }
        };
        // The self-removing listener is called during this commit and removes itself without
        // stopping the call to the other listener, and it is gone afterwards.
        manager.addChangeListener(once);
        updater.put("k", "w");
        updater.commit();
        assertEquals("w", manager.getCurrentJSONData().getString("k"));
        assertEquals(2, kept.seen.size());
        assertFalse(manager.hasChangeListener(once));
    }
}

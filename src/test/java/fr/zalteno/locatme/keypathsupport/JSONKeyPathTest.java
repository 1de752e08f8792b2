/*
 * Checks JSONKeyPath's static reader and writer on a nested JSONObject. The reader walks
 * dot-separated paths through object keys and numeric array indexes, and @-segments apply count,
 * sum, avg, max and min to an array. The writer creates missing parents and replaces values that
 * are not objects.
 */
package fr.zalteno.locatme.keypathsupport;

import static fr.zalteno.locatme.keypathsupport.JSONKeyPath.setValueForKeyPath;
import static fr.zalteno.locatme.keypathsupport.JSONKeyPath.valueForKeyPath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONKeyPathTest {
    private final JSONObject data;

    public JSONKeyPathTest() throws JSONException {
        // Under a, b holds v values 1, 3 and 5. In m, one v is the string "two", which the @sum
        // and @avg checks below use.
        data = new JSONObject("{\"a\":{\"s\":\"x\",\"b\":[{\"v\":1},{\"v\":3},{\"v\":5}],\"m\":[{\"v\":1},{\"v\":\"two\"}]}}");
    }

    @Test
    public void pathsSelfAndIndexesReachTheValues() throws Exception {
        assertEquals("x", valueForKeyPath(data, "a.s"));
        assertEquals("x", valueForKeyPath(data, "self.a.s"));
        // The index is 1, so the path reaches {"v":3} in b and yields the Integer 3.
        assertEquals(3, valueForKeyPath(data, "a.b.1.v"));
        // A null or empty path yields the root instance itself, not a copy.
        assertSame(data, valueForKeyPath(data, null));
        assertSame(data, valueForKeyPath(data, ""));
        assertNull(valueForKeyPath(data, "a.missing"));
        // Index 3 is past the end of the three-element array, yet it is expected to give null
        // rather than an exception.
        assertNull(valueForKeyPath(data, "a.b.3"));
        assertNull(valueForKeyPath(data, "a.s.deeper"));
        try {
            // A non-numeric segment on an array is expected to throw, unlike a missing key, which
            // gives null.
            valueForKeyPath(data, "a.b.first");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void arrayFunctionsCountSumAverageAndCompare() throws Exception {
        assertEquals(3, valueForKeyPath(data, "a.b.@count"));
        // 1+3+5 comes back as the Double 9.0. @count, @max and @min keep the element's own type,
        // as the Integer checks show.
        assertEquals(9.0, valueForKeyPath(data, "a.b.@sum.v"));
        assertEquals(3.0, valueForKeyPath(data, "a.b.@avg.v"));
        assertEquals(5, valueForKeyPath(data, "a.b.@max.v"));
        assertEquals(1, valueForKeyPath(data, "a.b.@min.v"));
        JSONObject laps = new JSONObject("{\"laps\":[58, 61.5, 60]}");
        assertEquals(61.5, valueForKeyPath(laps, "laps.@max"));
        // Max and min compare mixed Integer and Double elements numerically and return the winning
        // element unchanged.
        assertEquals(58, valueForKeyPath(laps, "laps.@min"));
        // With strings, @max compares them as text, so "x" beats "w".
        assertEquals("x", valueForKeyPath(new JSONArray("[\"w\", \"x\"]"), "@max"));
        // The string "two" makes both aggregates NaN instead of throwing.
        assertTrue(((Double) valueForKeyPath(data, "a.m.@sum.v")).isNaN());
        assertTrue(((Double) valueForKeyPath(data, "a.m.@avg.v")).isNaN());
        // Averaging an empty array gives NaN rather than zero or an exception.
        assertTrue(((Double) valueForKeyPath(new JSONArray(), "@avg")).isNaN());
    }

    @Test
    public void setCreatesTheParentsAndReplacesNonObjects() throws Exception {
        JSONObject target = new JSONObject("{\"a\":5}");
        setValueForKeyPath(target, "n.m.k", 1);
        // Here a holds the number 5, so setting a.b replaces it with a new object holding b.
        setValueForKeyPath(target, "a.b", 2);
        assertEquals(1, valueForKeyPath(target, "n.m.k"));
        assertEquals(2, valueForKeyPath(target, "a.b"));
        // Setting null removes the key, which leaves a as an empty object.
        setValueForKeyPath(target, "a.b", null);
        assertEquals(0, target.getJSONObject("a").length());
        // A path made only of dots and a JSONArray root are both expected to throw JSONException.
        for (Object[] invalid : new Object[][] {{target, "..."}, {new JSONArray(), "a"}}) {
            try {
                setValueForKeyPath(invalid[0], (String) invalid[1], 1);
                fail();
            } catch (JSONException expected) {
            }
        }
    }
}

/*
 * Checks Condition, which holds a key, an operator and a value and tests them against a JSON
 * object. Condition.from builds a condition from JSON and returns null for input it cannot use.
 * evaluate compares the value found at the key in the data and throws EvaluateException when the
 * two cannot be ordered. The helpers build conditions either from JSON text or directly from an
 * operator symbol.
 */
package fr.zalteno.locatme.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /**
     * The text is parsed here, so malformed JSON fails with JSONException instead of reaching
     * Condition.from.
     */
    private static Condition condition(String json) throws Exception {
        return Condition.from(new JSONObject(json));
    }

    private static boolean holds(String key, String operator, Object value, String data) throws Exception {
        return new Condition(key, Condition.Operator.fromString(operator), value).evaluate(new JSONObject(data));
    }

    @Test
    public void fromReadsValueOrRectValueAndRejectsBadInput() throws Exception {
        Condition speed = condition("{\"key\":\"speed\",\"operator\":\">\",\"value\":3}");
        assertEquals("speed > 3", speed.toString());
        // With the E operator, rectValue supplies the value as a Rectangle of x, y, width and
        // height, and the plain value 1 is not used.
        Condition zone = condition("{\"key\":\"pos\",\"operator\":\"E\",\"value\":1,\"rectValue\":{\"x\":0,\"y\":0,\"width\":10,\"height\":5}}");
        assertEquals(new Condition.Rectangle(0, 0, 10, 5), zone.value);
        // Null input, a missing key, an unknown symbol, a missing value, or a rectValue that is
        // not an object each give null. An object missing fields still gives a condition, but its
        // value is null.
        assertNull(Condition.from(null));
        assertNull(condition("{\"operator\":\">\",\"value\":3}"));
        assertNull(condition("{\"key\":\"speed\",\"operator\":\"~\",\"value\":3}"));
        assertNull(condition("{\"key\":\"speed\",\"operator\":\">\"}"));
        assertNull(condition("{\"key\":\"pos\",\"operator\":\"E\",\"rectValue\":5}"));
        assertNull(condition("{\"key\":\"pos\",\"operator\":\"E\",\"rectValue\":{\"x\":0}}").value);
        // Every symbol survives the trip through fromString and back through toString, which is
        // what lets toString print the form speed > 3.
        for (String symbol : new String[] {"==", "!=", ">", ">=", "<", "<=", "E"}) {
            assertEquals(symbol, Condition.Operator.fromString(symbol).toString());
        }
    }

    @Test
    public void operatorsCompareNumbersAsDoublesAndStringsByCode() throws Exception {
        // Numbers compare as doubles whatever their boxed type, so 3 equals 3.0 and 3 is not
        // greater than 3. Strings compare by character code, so uppercase B sorts below lowercase
        // a.
        String data = "{\"speed\":3,\"name\":\"B\"}";
        assertTrue(holds("speed", "==", 3.0, data));
        assertTrue(holds("speed", "!=", 4, data));
        assertTrue(holds("speed", ">", 2.5, data));
        assertFalse(holds("speed", ">", 3, data));
        assertTrue(holds("speed", ">=", 3, data));
        assertTrue(holds("speed", "<", 3.5, data));
        assertTrue(holds("speed", "<=", 3, data));
        assertTrue(holds("name", "<", "a", data));
        assertTrue(holds("name", "==", "B", data));
        // For equality, mismatched types give false rather than an error, and a missing key reads
        // as null, so it equals only a null value.
        assertFalse(holds("name", "==", 3, data));
        assertFalse(holds("missing", "==", 3, data));
        assertTrue(holds("missing", "==", null, data));
        assertFalse(holds("missing", "!=", null, data));
        // The ordering operators throw instead, for a string against a number, a number against a
        // string, and a missing key against a number.
        for (Object[] mismatch : new Object[][] {{"name", ">", 3}, {"speed", "<=", "3"}, {"missing", ">", 1}}) {
            try {
                holds((String) mismatch[0], (String) mismatch[1], mismatch[2], data);
                fail();
            } catch (Condition.EvaluateException expected) {
            }
        }
    }

    @Test
    public void belongsToTakesXyOrLatitudeLongitudePointsInARectangle() throws Exception {
        // Rectangle at 0,0 with width 10 and height 5. Its far edges are included, so the corner
        // 10,5 belongs and x 10.1 does not.
        Condition.Rectangle rect = new Condition.Rectangle(0, 0, 10, 5);
        assertTrue(holds("p", "E", rect, "{\"p\":{\"x\":10,\"y\":5}}"));
        assertFalse(holds("p", "E", rect, "{\"p\":{\"x\":10.1,\"y\":5}}"));
        // A point given as latitude and longitude is accepted in place of x and y.
        assertTrue(holds("p", "E", rect, "{\"p\":{\"latitude\":2,\"longitude\":1}}"));
        // The rectangle can also be a raw JSONObject, and a point that lacks x is still read
        // through its latitude and longitude.
        assertTrue(holds("p", "E", new JSONObject("{\"x\":0,\"y\":0,\"width\":10,\"height\":5}"), "{\"p\":{\"y\":1,\"latitude\":2,\"longitude\":1}}"));
        // These throw: the key holds a plain number, a coordinate is text, or the condition's
        // value is not a rectangle.
        for (String[] bad : new String[][] {{"{\"p\":5}", "rect"}, {"{\"p\":{\"x\":\"a\",\"y\":1}}", "rect"}, {"{\"p\":{\"x\":1,\"y\":1}}", "none"}}) {
            try {
                holds("p", "E", bad[1].equals("rect") ? rect : "none", bad[0]);
                fail();
            } catch (Condition.EvaluateException expected) {
            }
        }
    }
}

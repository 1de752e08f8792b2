package fr.zalteno.locatme.condition;

import fr.zalteno.locatme.keypathsupport.JSONKeyPath;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition pairs a key path with an operator and a right-hand value. It is evaluated against
 * JSON data by resolving the key path there and using the result as the left-hand value.
 */
public class Condition {

    /** The key path to resolve in corresponding context. */
    final String keyPath;

    /** The operator to use. */
    final Operator operator;

    /** The right handside value to evaluate the left handside value against. */
    final Object value;

    /** Instantiate a condition. */
    public Condition(String keyPath, Operator operator, Object value) {
        this.keyPath = keyPath;
        this.operator = operator;
        this.value = value;
    }

    /** Instantiate a condition from a JSON object. */
    public static Condition from(JSONObject json) {
        // A null object gives a null condition instead of an exception.
        if (json == null) {
            return null;
        }

        try {
            // getString throws when "key" or "operator" is absent, so a missing key ends in the
            // catch below and yields null.
            String keyPath = json.getString("key");
            // fromString returns null for an unknown symbol, which is checked below.
            Operator op = Operator.fromString(json.getString("operator"));
            Object value = null;

            // "rectValue" takes precedence over "value". If it is not a JSON object, the whole
            // condition is null. If it is an object lacking a coordinate, the value becomes null.
            if (json.has("rectValue")) {
                value = Rectangle.from(json.getJSONObject("rectValue"));
            } else {
                // json.get throws when "value" is absent, so a condition needs either "rectValue"
                // or "value".
                value = json.get("value");
            }

            // An unknown operator symbol rejects the whole condition rather than building one that
            // cannot evaluate.
            if (keyPath == null || op == null) {
                return null;
            }

            return new Condition(keyPath, op, value);
        } catch (JSONException e) { /* Not supported file */ }

        return null;
    }

    /** Evaluate the condition in given JSON data. */
    public boolean evaluate(JSONObject json) throws EvaluateException {
        try {
            // A JSONException while resolving the key path makes the condition false. An
            // EvaluateException from the operator (type mismatch) propagates to the caller.
            Object value = JSONKeyPath.valueForKeyPath(json, this.keyPath);

            return this.operator.evaluate(value, this.value);
        } catch (JSONException e)  { /* Does not support invalid JSON data */ }

        return false;
    }

    /** Provide a representation of the condition as a textual format. */
    public String toString() {
        // The English locale keeps the text independent of the device locale, e.g. "speed > 3".
        return String.format(
                Locale.ENGLISH,
                "%s %s %s",
                keyPath,
                operator.toString(),
                value != null ? value.toString() : "null");
    }

    /* ********************************************************************************************
     * Classes
     * ****************************************************************************************** */

    /* --- EvaluateException ----------------------------------------------------------------- */

    /** Exceptions raised during evaluation. */
    public static class EvaluateException extends Exception {
        public EvaluateException(String msg) {
            super(msg);
        }
    }

    /* --- Rectangle ------------------------------------------------------------------------- */

    /** Rectangle struct. */
    public static class Rectangle {
        /** The origin point on the horizontal axis. */
        public final float x;

        /** The origin point on the vertical axis. */
        public final float y;

        /** The horizontal width of the rectangle. */
        public final float width;

        /** The vertical height of the rectangle. */
        public final float height;

        /** Instantiate an rectangle at given point of given size. */
        public Rectangle(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * All four coordinates are compared exactly with float ==. A non-Rectangle argument falls
         * back to identity comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Rectangle) {
                Rectangle rect = (Rectangle)obj;

                return this.x == rect.x &&
                        this.y == rect.y &&
                        this.width == rect.width &&
                        this.height == rect.height;
            }

            return super.equals(obj);
        }

        /** Determine if given rect contains a point. */
        public boolean contains(Point point) {
            // Edges are inclusive: Rect(x=0, y=0, w=10, h=5) contains Point(10, 5) but not
            // Point(10.1, 5).
            return this.x <= point.x &&
                    this.x + this.width >= point.x &&
                    this.y <= point.y &&
                    this.y + this.height >= point.y;
        }

        /** Instantiate a rectangle from a JSON object. */
        public static Rectangle from(Object obj) {
            // Only a JSONObject is accepted; anything else gives null.
            if (!(obj instanceof JSONObject)) {
                return null;
            }

            JSONObject json = (JSONObject)obj;

            try {
                // All four keys are required. A missing or non-numeric one gives null. Doubles are
                // narrowed to float.
                float x = (float)json.getDouble("x");
                float y = (float)json.getDouble("y");
                float width = (float)json.getDouble("width");
                float height = (float)json.getDouble("height");

                return new Rectangle(x, y, width, height);
            } catch (JSONException e) { /* Bad format */ }

            return null;
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.ENGLISH,
                    "Rect(x=%f, y=%f, w=%f, h=%f)", this.x, this.y, this.width, this.height);
        }
    }

    /* --- Point ----------------------------------------------------------------------------- */

    /** Point struct. */
    public static class Point {
        /** The point on the horizontal axis. */
        public final float x;

        /** The point on the vertical axis. */
        public final float y;

        /** Instantiate a point with given coordinates. */
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Accepts {x, y} or {latitude, longitude}, trying them in that order. Latitude becomes x
         * and longitude becomes y.
         */
        static Point from(Object obj) {
            if (!(obj instanceof JSONObject)) {
                return null;
            }

            JSONObject json = (JSONObject) obj;
            String[][] possibleKeys = new String[][] {
                    new String[] { "x", "y" },
                    new String[] { "latitude", "longitude" }
            };

            for (int i = 0; i < possibleKeys.length; i++) {
                String[] keys = possibleKeys[i];

                // A pair with only one key present is skipped and the next pair is tried.
                if (!json.has(keys[0]) || !json.has(keys[1])) {
                    continue;
                }

                // A pair that is present but non-numeric returns null at once, without trying the
                // later pair.
                try {
                    return new Point((float) json.getDouble(keys[0]),
                            (float) json.getDouble(keys[1]));
                } catch (JSONException e) {
                    /* Bad format */
                    return null;
                }

            }

            return null;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Point(x=%f, y=%f)", this.x, this.y);
        }
    }

    /* --- Operator -------------------------------------------------------------------------- */

    /** An operator to use to evaluate a value as a right hand side against a left hand side. */
    public enum Operator {
        /** Test that the values are equal. */
        equals,

        /** Test that the left value is greater than right value. */
        greaterThan,

        /** Test that the left value is greater than or equal right value. */
        greaterThanOrEqual,

        /** Test that the left value is less than right value. */
        lesserThan,

        /** Test that the left value is less than or equal than right value. */
        lesserThanOrEqual,

        /** Test that the left value is different than right value. */
        notEqual,

        /** Test that the left value (point) belongs to the right value (rect). */
        belongsTo;

        /**
         * Maps a textual symbol to its operator, with "E" meaning belongsTo. A null or unknown
         * symbol gives null.
         */
        static Operator fromString(String str) {
            if ("==".equals(str)) {
                return equals;
            } else if (">=".equals(str)) {
                return greaterThanOrEqual;
            } else if ("<=".equals(str)) {
                return lesserThanOrEqual;
            } else if ("<".equals(str)) {
                return lesserThan;
            } else if (">".equals(str)) {
                return greaterThan;
            } else if ("!=".equals(str)) {
                return notEqual;
            } else if ("E".equals(str)) {
                return belongsTo;
            }

            return null;
        }

        /**
         * Inverse of fromString, so toString output parses back to the same operator.
         */
        @Override
        public String toString() {
            switch (this) {
                case equals:
                    return "==";
                case greaterThan:
                    return ">";
                case greaterThanOrEqual:
                    return ">=";
                case lesserThan:
                    return "<";
                case lesserThanOrEqual:
                    return "<=";
                case notEqual:
                    return "!=";
                case belongsTo:
                    return "E";
            }

            return super.toString();
        }

        boolean evaluate(Object leftValue, Object rightValue) throws EvaluateException {
            switch (this) {
                case equals: {
                    if (leftValue instanceof Number && rightValue instanceof Number) {
                        Double left = ((Number) leftValue).doubleValue();
                        Double right = ((Number) rightValue).doubleValue();
                        // Testing <= and >= unboxes the two Doubles, whereas == would compare
                        // references. Integer 3 thus equals Double 3.0, and NaN never equals
                        // anything.
                        return left <= right && left >= right;
                    } else if (leftValue == null && rightValue == null) {
                        return true;
                    } else {
                        // Non-numeric values use Object.equals, so the string "3" does not equal
                        // the number 3.
                        return leftValue == null? false: leftValue.equals(rightValue);
                    }
                }

                case greaterThan:
                case greaterThanOrEqual:
                case lesserThan:
                case lesserThanOrEqual: {
                    // Numbers compare as doubles. Strings compare by String.compareTo on UTF-16
                    // code units, so "B" < "a". Mixed types or nulls fall through to the
                    // exception.
                    if (leftValue instanceof Number && rightValue instanceof Number) {
                        Double left = ((Number) leftValue).doubleValue();
                        Double right = ((Number) rightValue).doubleValue();

                        switch (this) {
                            case greaterThan: return left > right;
                            case greaterThanOrEqual: return left >= right;
                            case lesserThan: return left < right;
                            case lesserThanOrEqual: return left <= right;
                            default: break;
                        }
                    } else if (leftValue instanceof String && rightValue instanceof String) {
                        int stringCompare =
                                ((String) leftValue).compareTo((String) rightValue);

                        switch (this) {
                            case greaterThan: return stringCompare > 0;
                            case greaterThanOrEqual: return stringCompare >= 0;
                            case lesserThan: return stringCompare < 0;
                            case lesserThanOrEqual: return stringCompare <= 0;
                            default: break;
                        }
                    }

                    throw new EvaluateException(
                            "Operator " + this + " only supports numbers and strings");
                }

                case notEqual:
                    // Strict negation of equals, so null != null is false and NaN != NaN is true.
                    return !equals.evaluate(leftValue, rightValue);
                case belongsTo: {
                    // The left side may already be a Point or a JSON object with x/y or
                    // latitude/longitude.
                    Point leftPoint = leftValue instanceof Point ?
                            (Point)leftValue : Point.from(leftValue);

                    if (leftPoint == null) {
                        throw new EvaluateException(
                                "Operator " + this + " only supports points as left handside");
                    }

                    // The right side is normally the Rectangle parsed from "rectValue", but a JSON
                    // object with the four coordinates is also accepted.
                    Rectangle rightRect = rightValue instanceof  Rectangle ?
                            (Rectangle)rightValue : Rectangle.from(rightValue);

                    if (rightRect == null) {
                        throw new EvaluateException(
                                "Operator " + this + " only supports rectangles as right handside"
                        );
                    }

                    return rightRect.contains(leftPoint);
                }
            }

            return false;
        }
    }
}

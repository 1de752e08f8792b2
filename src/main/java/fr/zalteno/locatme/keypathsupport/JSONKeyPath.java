package fr.zalteno.locatme.keypathsupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONKeyPath {

    /**
     * Retrieve the value from the json situated at the given JSON object path
     *
     * @param from
     *            JSON object to retrieve value from
     * @param keyPath
     *            key path to value
     * @return the value at the given path, or null if not found
     * @throws JSONException
     *             if the value could not be retrieved
     */
    public static Object valueForKeyPath(final Object from, final String keyPath) throws JSONException {
        // If desired keypath equals base object, don't go further
        if (keyPath == null) {
            return from;
        }
        // Split drops trailing empty strings, so "a." reads like "a". A keypath made only of dots
        // gives an empty array, and indexing it throws ArrayIndexOutOfBoundsException.
        final String[] keyPathContent = keyPath.split("\\.");
        // Base key name
        final String keyName = keyPathContent[0];
        // An empty component ends the walk: "" returns from, and "a..b" returns the value at "a".
        if (keyName.length() == 0) {
            return from;
        }

        // "Children" key path
        String childrenKeyPath = null;
        if (keyPathContent.length > 1) {
            final String[] pathContent = Arrays.copyOfRange(keyPathContent, 1, keyPathContent.length);
            childrenKeyPath = StringUtils.join(pathContent, '.');
        }

        // If required key is "self", return child key path
        if ("self".equals(keyName)) {
            // "self" consumes one component, so "self.a" reads like "a".
            return valueForKeyPath(from, childrenKeyPath);
        }
        // Case of Object; get key corresponding to name
        if (from instanceof JSONObject) {
            final JSONObject fromObject = (JSONObject) from;
            // An absent key gives null, while a stored JSON null comes back as JSONObject.NULL.
            if (!fromObject.has(keyName)) {
                return null;
            }
            return valueForKeyPath(fromObject.get(keyName), childrenKeyPath);

        // Array case; different keys
        } else if (from instanceof JSONArray) {
            final JSONArray fromArray = (JSONArray) from;

            // Special case depending on keyPath; manage possible outputs
            // @ --> function; apply function to array
            if (keyName.startsWith("@")) {
                if ("@count".equals(keyName)) {
                    return fromArray.length();
                }

                // Get all objects associated to key path
                List objects = new ArrayList<>();
                for (int i = 0; i < fromArray.length(); i++) {
                    objects.add(valueForKeyPath(fromArray.get(i), childrenKeyPath));
                }

                if ("@sum".equals(keyName)) {
                    Double sumValue = 0.0D;
                    for (Object obj : objects) {
                        if (obj instanceof Number) {
                            sumValue += ((Number) obj).doubleValue();
                        } else {
                            // Any non-number, including a missing value, makes the result NaN. An
                            // empty array sums to 0.0.
                            return Double.NaN;
                        }
                    }
                    return sumValue;
                }
                if ("@avg".equals(keyName)) {
                    Double sumValue = 0.0D;
                    for (Object obj : objects) {
                        if (obj instanceof Number) {
                            sumValue += ((Number) obj).doubleValue();
                        } else {
                            return Double.NaN;
                        }
                    }
                    // The sum is divided by the element count, so [2, 4] gives 3.0. An empty array
                    // gives 0.0 / 0.0, which is NaN.
                    return sumValue / fromArray.length();
                }

                // Max and min cases
                // Numbers are compared by their value, so whole and decimal numbers mix; other
                // values keep their natural order. An empty array throws NoSuchElementException.
                Comparator<Object> order = (a, b) -> a instanceof Number && b instanceof Number
                        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                        : ((Comparable) a).compareTo(b);
                if ("@max".equals(keyName)) {
                    return Collections.max(objects, order);
                }
                if ("@min".equals(keyName)) {
                    return Collections.min(objects, order);
                }
            }

            // Any other key on an array, including an unknown "@" function, must parse as an
            // index, or NumberFormatException is thrown. A negative index fails in get.
            Integer number = Integer.parseInt(keyName);
            if (number >= fromArray.length()) {
                return null;
            }
            return valueForKeyPath(fromArray.get(number), childrenKeyPath);

        } else {
            // incompatible from with any key path
            return null;
        }
    }

    /**
     * Set the value on the JSONObject at the given JSON object keypath.
     *
     * @param target
     *            the JSON object representing the object to modify
     * @param keyPath
     *            a dot delimited key path such as
     *            "foo.bar.hello", etc
     * @param value
     *            the value to set at the given key path
     *
     * @throws JSONException
     *             if the keypath is invalid
     */
    public static void setValueForKeyPath(final Object target, final String keyPath, final Object value) throws JSONException {

        // Set root object corresponding to value
        final String[] components = keyPath.split("\\.");
        // Only a keypath made of dots splits to an empty array.
        if (components.length < 1) {
            throw new JSONException("Empty keypath");
        }
        final String targetKey = components[components.length - 1];
        Object mutator = target;

        // Loop on every component to get corresponding mutator path
        for (int i = 0; i < components.length - 1; i++)	{
            final String component = components[i];
            if (!(mutator instanceof JSONObject)) {
                throw new JSONException("Invalid keypath");
            }
            final JSONObject mutatorObj = (JSONObject) mutator;
            try {
                // A missing or non-object value is replaced with an empty object, discarding what
                // was there. For example, {"a":5} set at "a.b" to 1 gives {"a":{"b":1}}.
                mutator = mutatorObj.getJSONObject(component);
            } catch (final JSONException e) {
                // Missing or non-object component: replace it with a new object
                final JSONObject potentialMutator = new JSONObject();
                mutatorObj.put(component, potentialMutator);
                mutator = potentialMutator;
            }
        }

        if (!(mutator instanceof JSONObject)) {
            throw new JSONException("Invalid keypath");
        }
        final JSONObject leaf = (JSONObject) mutator;
        // JSONObject.put with a null value removes the key.
        leaf.put(targetKey, value);
    }

}

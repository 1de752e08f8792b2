package fr.zalteno.locatme.jsondata;

import androidx.annotation.Nullable;

import fr.zalteno.locatme.keypathsupport.JSONKeyPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is meant to encapsulate manipulation of JSON data through string keypaths
 */
public class JSONData {
    private JSONObject mJSONObject;
    /**
     * Both constructors assign a list. The copying constructor iterates changeList first, so a
     * null list fails there before it is stored.
     */
    @Nullable
    private List<Change> mChangeList;

    /**
     * Creates an empty JSON object
     */
    public JSONData() {
        mJSONObject = new JSONObject();
        mChangeList = new ArrayList<>();
    }

    /**
     * Creates a JSON object based on an existing set of data
     * @param data: base JSON data object
     * @param changeList: contains changes to apply to base data
     * @throws JSONException
     */
    public JSONData(JSONData data, List<Change> changeList) throws JSONException {
        // Serializing and reparsing gives a deep copy, so applying the changes never alters the
        // source JSONData.
        mJSONObject = new JSONObject(data.mJSONObject.toString());
        for (Change change : changeList) {
            // Changes are applied in list order, so a later change to the same or an enclosing
            // keypath overwrites an earlier one.
            JSONKeyPath.setValueForKeyPath(mJSONObject, change.keyPath, change.value);
        }
        // The given list is kept as it is, not copied.
        mChangeList = changeList;
    }

    /**
     * Returns Object corresponding to keypath by iterating over specified keypath
     * @param keyPath Dot delimited keypath identifying the correct item in the JSONObject tree
     * @return The requested object (or null if not found)
     * @throws JSONException
     */
    public Object getValueForKeyPath(String keyPath) throws JSONException {
        // A null or empty keypath returns the root JSONObject itself rather than a copy.
        return JSONKeyPath.valueForKeyPath(mJSONObject, keyPath);
    }

    /**
     * Returns encapsulated JSONObject root (copy of it to prevent external modifications)
     * @throws JSONException
     */
    public JSONObject getJSONObjectCopy() throws JSONException {
        // Serializing and reparsing gives a deep copy, while the getters below return the stored
        // nested JSONObject and JSONArray instances themselves.
        return new JSONObject(mJSONObject.toString());
    }

    /**
     * Returns a requested JSONObject value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public JSONObject getJSONObject(String keyPath) throws JSONException {
        // The key is a single root key, not a keypath: "a.b" looks up a key literally named "a.b".
        return mJSONObject.getJSONObject(keyPath);
    }

    /**
     * Returns a requested JSONArray value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public JSONArray getJSONArray(String keyPath) throws JSONException {
        return mJSONObject.getJSONArray(keyPath);
    }

    /**
     * Returns a requested String value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing
     */
    public String getString(String keyPath) throws JSONException {
        return mJSONObject.getString(keyPath);
    }

    /**
     * Returns a requested Boolean value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public Boolean getBoolean(String keyPath) throws JSONException {
        return mJSONObject.getBoolean(keyPath);
    }

    /**
     * Returns a requested Double value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public Double getDouble(String keyPath) throws JSONException {
        return mJSONObject.getDouble(keyPath);
    }

    /**
     * Returns a requested Integer value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public Integer getInt(String keyPath) throws JSONException {
        return mJSONObject.getInt(keyPath);
    }

    /**
     * Returns a requested Long value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing or the value has another type
     */
    public Long getLong(String keyPath) throws JSONException {
        return mJSONObject.getLong(keyPath);
    }

    /**
     * Returns a requested Object value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value
     * @throws JSONException if the key is missing
     */
    public Object get(String keyPath) throws JSONException {
        return mJSONObject.get(keyPath);
    }

    /**
     * Returns a requested JSONObject value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or null if not found)
     */
    public JSONObject optJSONObject(String keyPath) {
        return mJSONObject.optJSONObject(keyPath);
    }

    /**
     * Returns a requested JSONArray value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or null if not found)
     */
    public JSONArray optJSONArray(String keyPath) {
        return mJSONObject.optJSONArray(keyPath);
    }

    /**
     * Returns a requested String value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or an empty string if not found)
     */
    public String optString(String keyPath) {
        return mJSONObject.optString(keyPath);
    }

    /**
     * Returns a requested Boolean value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or false if not found)
     */
    public Boolean optBoolean(String keyPath) {
        return mJSONObject.optBoolean(keyPath);
    }

    /**
     * Returns a requested Double value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or NaN if not found)
     */
    public Double optDouble(String keyPath) {
        return mJSONObject.optDouble(keyPath);
    }

    /**
     * Returns a requested Integer value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or 0 if not found)
     */
    public Integer optInt(String keyPath) {
        return mJSONObject.optInt(keyPath);
    }

    /**
     * Returns a requested Long value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or 0 if not found)
     */
    public Long optLong(String keyPath) {
        return mJSONObject.optLong(keyPath);
    }

    /**
     * Returns a requested Object value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @return The requested value (or null if not found)
     */
    public Object opt(String keyPath) {
        return mJSONObject.opt(keyPath);
    }

    /**
     * Returns a requested String value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @param fallback Value to be returned if desired item does not exist
     * @return The requested value (or fallback value if not found)
     */
    public String optString(String keyPath, String fallback) {
        return mJSONObject.optString(keyPath, fallback);
    }

    /**
     * Returns a requested Boolean value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @param fallback Value to be returned if desired item does not exist
     * @return The requested value (or fallback value if not found)
     */
    public Boolean optBoolean(String keyPath, Boolean fallback) {
        return mJSONObject.optBoolean(keyPath, fallback);
    }

    /**
     * Returns a requested Double value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @param fallback Value to be returned if desired item does not exist
     * @return The requested value (or fallback value if not found)
     */
    public Double optDouble(String keyPath, Double fallback) {
        return mJSONObject.optDouble(keyPath, fallback);
    }

    /**
     * Returns a requested Integer value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @param fallback Value to be returned if desired item does not exist
     * @return The requested value (or fallback value if not found)
     */
    public Integer optInt(String keyPath, Integer fallback) {
        return mJSONObject.optInt(keyPath, fallback);
    }

    /**
     * Returns a requested Long value for the given key of the root JSONObject
     * @param keyPath Key of the item in the root JSONObject
     * @param fallback Value to be returned if desired item does not exist
     * @return The requested value (or fallback value if not found)
     */
    public Long optLong(String keyPath, Long fallback) {
        return mJSONObject.optLong(keyPath, fallback);
    }

    /**
     * Returns the Change list that has been applied for JSONData creation
     * @return The Change list
     */
    public List<Change> getChangeList() {
        return mChangeList;
    }

    /**
     * Filters out irrelevant changes (ie. an update that does not change the data value)
     * @param changeList: unfiltered change list
     * @return The filtered change list
     * @throws JSONException
     */
    private List<Change> filterRelevantChanges(List<Change> changeList) throws JSONException {
        Map<String, Change> updateDict = new LinkedHashMap<>();
        for (Change change : changeList) {
            // A later change for the same keypath replaces an earlier one, so only the last value
            // registered per keypath is kept.
            updateDict.put(change.keyPath, change);
        }
        List<Change> relevantChanges = new ArrayList<>();
        // Relevant changes come out in the order their keypaths were first registered, so when
        // keypaths overlap, such as "a" and "a.b", they are applied in the order they were put.
        for (Change change : updateDict.values()) {
            // A change whose value equals what is stored now is dropped. For example, put("a", 1)
            // then put("a", 2) on data already holding 2 leaves nothing to apply.
            if (!equalValues(getValueForKeyPath(change.keyPath), change.value)) {
                relevantChanges.add(change);
            }
        }
        return relevantChanges;
    }

    /**
     * Checks if two values are equal or not
     * @param value1
     * @param value2
     * @return True if values are equal; false otherwise
     */
    private static boolean equalValues(Object value1, Object value2) {
        // Null means the keypath resolves to nothing, and two nulls count as equal.
        if (value1 == null && value2 == null) {
            return true;
        } else if ((value1 != null && value2 == null) || (value1 == null && value2 != null)) {
            return false;
        } else if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
            // JSONObject and JSONArray don't override equals, so they are compared by their
            // serialized text.
            return value1.toString().equals(value2.toString());
        } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
            return value1.toString().equals(value2.toString());
        } else {
            // Plain equals is used, so boxed numbers of different types differ: Integer 1 against
            // Long 1 or Double 1.0 counts as a change.
            return value1.equals(value2);
        }
    }



    /**
     * This class represents a change corresponding to a couple (keyPath, value)
     */
    public static class Change {
        // time at which the change was emitted
        public final Date createdAt = new Date();
        // modified value keypath
        public final String keyPath;
        // value to be inserted
        public final Object value;
        // previous value at keypath
        public final Object previousValue;

        /**
         * Basic Change constructor
         * @param keyPath: modified value keypath
         * @param value: value to be inserted
         * @param previousValue: previous value at keypath
         */
        public Change(String keyPath, Object value, Object previousValue) {
            // createdAt is set when the Change is built, which for Updater.put is registration
            // time, not commit time.
            this.keyPath = keyPath;
            this.value = value;
            this.previousValue = previousValue;
        }

        @Override
        public String toString() {
            return "Change{" +
                    "keyPath='" + keyPath + '\'' +
                    ", value=" + value +
                    ", previousValue=" + previousValue +
                    ", createdAt=" + createdAt +
                    '}';
        }
    }



    /**
     * This class helps the manipulation of JSONData object.
     * It is meant to emit a Change listener containing the list of changes applied on the encapsulated JSONData object.
     */
    public static class Manager {

        /**
         * Objects susceptible to listen to Manager changes should implement this interface
         */
        public interface ChangeListener {
            void onJSONDataChanged(Manager jsonDataManager, JSONData jsonData);
        }

        // mutex lock over listener references list
        private Object mListenerMutex = new Object();
        // current managed JSONData object
        private JSONData mCurrentJSONData;
        // list of listeners, weakly retained
        private List<WeakReference<ChangeListener>> mListenerReferences;

        /**
         * Default Manager constructor
         */
        public Manager() {
            // The manager starts from an empty object, so every keypath reads as null until a
            // commit.
            mCurrentJSONData = new JSONData();
            mListenerReferences = new ArrayList<>();
        }

        /**
         * Returns the currently managed JSONData object
         */
        public JSONData getCurrentJSONData() {
            // This returns the current instance itself. A commit replaces it rather than updating
            // it, so callers must read it again or listen for changes.
            return mCurrentJSONData;
        }

        /**
         * Adds a ChangeListener object to the listener references list
         * @param changeListener
         */
        public void addChangeListener(ChangeListener changeListener) {
            // Pruning cleared references first keeps the list from filling with listeners that are
            // gone.
            removeDeallocatedChangeListeners();
            synchronized (mListenerMutex) {
                // Listeners are matched by identity, so registering the same instance twice adds
                // it once.
                if (!hasChangeListener(changeListener)) {
                    // Only a weak reference is held, so the caller must keep the listener strongly
                    // reachable. A lambda or anonymous listener stored nowhere else can be
                    // collected and then silently stops receiving changes.
                    mListenerReferences.add(new WeakReference<ChangeListener>(changeListener));
                }
            }
        }

        /**
         * Removes ChangeListeners that have been deallocated (and are null) in the listener references list
         */
        private void removeDeallocatedChangeListeners() {
            synchronized (mListenerMutex) {
                // Iterating a copy lets entries be removed from the original list without a
                // ConcurrentModificationException.
                List<WeakReference<ChangeListener>> listenerReferencesCopy = new ArrayList<>(mListenerReferences);
                for (WeakReference<ChangeListener> changeListenerRef : listenerReferencesCopy) {
                    if (changeListenerRef.get() == null) {
                        mListenerReferences.remove(changeListenerRef);
                    }
                }
            }
        }

        /**
         * Returns whether a given ChangeListener object exists in the registered listener list
         * @param changeListener
         */
        public boolean hasChangeListener(ChangeListener changeListener) {
            synchronized (mListenerMutex) {
                List<WeakReference<ChangeListener>> listenerReferencesCopy = new ArrayList<>(mListenerReferences);
                for (WeakReference<ChangeListener> changeListenerRef : listenerReferencesCopy) {
                    ChangeListener strongReference = changeListenerRef.get();
                    if (strongReference != null) {
                        if (changeListener == strongReference) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Removes a ChangeListener object to the listener references list
         * @param changeListener
         */
        public void removeChangeListener(ChangeListener changeListener) {
            synchronized (mListenerMutex) {
                List<WeakReference<ChangeListener>> listenerReferencesCopy = new ArrayList<>(mListenerReferences);
                for (WeakReference<ChangeListener> changeListenerRef : listenerReferencesCopy) {
                    // Matching is by identity, and each listener is held at most once, so stopping
                    // at the first hit is enough. Passing null matches the first cleared reference
                    // and removes it.
                    if (changeListener == changeListenerRef.get()) {
                        mListenerReferences.remove(changeListenerRef);
                        return;
                    }
                }
            }
        }

        /**
         * Empties listener registered list
         */
        public void clearListeners() {
            synchronized (mListenerMutex) {
                mListenerReferences.clear();
            }
        }

        /**
         * Returns a new Updater item to register changes and apply them on JSONData
         */
        public Updater getUpdater()
        {
            // Each Updater keeps its own pending list, and Updaters of one Manager do not see each
            // other's uncommitted changes.
            return new Updater();
        }

        /**
         * Updater objects are meant to allow the registering of changes and apply them to JSONData.
         * Several changes can be registered and applied at the same time.
         */
        public class Updater {
            // change list
            List<Change> mChanges = new ArrayList<>();

            private Updater() {}

            /**
             * Register an update for value for a given keypath
             * @param keyPath
             * @param value
             * @throws JSONException
             */
            public void put(String keyPath, Object value) throws JSONException {
                // This reads the committed data, which stays the same until commit, so every
                // previousValue in a batch is the value before the batch. It is null when the
                // keypath resolves to nothing, and it can be stale if another Updater commits
                // first.
                Object previousValue = mCurrentJSONData.getValueForKeyPath(keyPath);
                Change change = new Change(keyPath, value, previousValue);
                mChanges.add(change);
            }

            /**
             * Returns the Manager owning this updater
             * @return The manager
             */
            public Manager getManager() {
                return Manager.this;
            }

            /**
             * Applies registered data to a copy of the managed JSONData object and emit changes to listeners
             * @return The change list
             * @throws JSONException
             */
            public List<Change> commit() throws JSONException {
                // Filtering runs against the data current at commit time, not the data current
                // when each change was registered.
                List<Change> relevantChanges = mCurrentJSONData.filterRelevantChanges(mChanges);
                // An empty result builds no new JSONData and calls no listener, but the registered
                // changes are cleared all the same.
                if (relevantChanges.size() == 0) {
                    mChanges = new ArrayList<>();
                    return relevantChanges;
                }
                // A new instance replaces the current one rather than being mutated, so a JSONData
                // handed out earlier keeps its values. If this throws, the current data and the
                // pending changes are left as they were.
                mCurrentJSONData = new JSONData(mCurrentJSONData, relevantChanges);
                // Listeners are called synchronously on the committing thread, with the mutex
                // held. The loop runs over a copy, so a callback may add or remove listeners on
                // this manager.
                synchronized (mListenerMutex) {
                    for (WeakReference<ChangeListener> changeListenerRef : new ArrayList<>(mListenerReferences)) {
                        ChangeListener strongReference = changeListenerRef.get();
                        if (strongReference != null) {
                            strongReference.onJSONDataChanged(Manager.this, mCurrentJSONData);
                        }
                    }
                }
                // The list is reset after every commit that does not throw, so the same Updater
                // can be reused for the next batch.
                mChanges = new ArrayList<>();
                return relevantChanges;
            }
        }
    }
}

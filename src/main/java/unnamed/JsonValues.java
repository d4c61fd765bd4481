package unnamed;

import org.json.JSONObject;

public final class JsonValues {
    /**
     * Maps, collections and arrays become JSONObject and JSONArray, null becomes JSONObject.NULL.
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}

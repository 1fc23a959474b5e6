package util;

import org.json.JSONObject;

public final class JsonUtils {

    /**
     * @param json JSONObject to check.
     * @param key Key to search.
     * @return Whether this key has non-null value.
     */
    public static boolean hasValue(JSONObject json, String key) {
        // A key mapped to JSONObject.NULL counts as having no value.
        return json != null && json.has(key) && !json.isNull(key);
    }

}

package net.dalrivik.portal.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bonus slots bonus_name_0..7 / bonus_count_0..7 as a JSON array of {"name","count"}; the
 * first missing or empty name ends the list.
 */
public class BonusEntryJson {
    public static JSONArray parse(Map<String, ?> entries) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < 8; i++) {
            Object name = entries.get("bonus_name_" + i);
            if (name == null || name.toString().length() == 0) {
                break;
            }
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("name", name);
            entry.put("count", entries.get("bonus_count_" + i));
            array.put(new JSONObject(entry));
        }
        return array;
    }

    public static JSONArray fromEntries(Map<String, ?> entries) {
        return parse(entries);
    }
}

/*
 * Holds headers as a list of values per name: add appends, set replaces, and toMap flattens them
 * to one string per name.
 */
package app.sdk.ads.util.request.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Header names are matched without regard to case, as HTTP does.
 */
public class HttpHeaders {
    /**
     * The case-insensitive TreeMap makes "Accept" and "accept" one key, kept in the spelling first
     * inserted, and orders names alphabetically.
     */
    public final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void add(String name, String value) {
        List<String> list = values.get(name);
        if (list == null) {
            list = new ArrayList<>();
            values.put(name, list);
        }
        list.add(value);
    }

    public void set(String name, String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        values.put(name, list);
    }

    public List<String> get(String name) {
        return values.get(name);
    }

    public String getValue(String name) {
        List<String> list = values.get(name);
        // Returns the first value, or null when the name is absent or its list is empty.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * One value per name; several values of one name are joined with ", ".
     */
    public static Map<String, String> toMap(HttpHeaders headers) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.values.entrySet()) {
            // For example, add("Accept", "a") then add("accept", "b") yields "Accept" mapped to
            // "a, b".
            map.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
        }
        return map;
    }
}

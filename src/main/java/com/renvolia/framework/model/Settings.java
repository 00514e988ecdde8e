/*
 * Holds settings in an in-memory map. load replaces the map with everything in the private
 * preferences of the given name, the getters convert from it, and set and delete change only the
 * map. save rewrites the preferences from the map, so nothing reaches storage until save, and save
 * does nothing before load has supplied the preferences.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A named store of settings. Values are changed in memory with set and delete, and written to the
 * preferences of that name by save.
 */
public class Settings {

    private SharedPreferences preferences;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void load(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        values.clear();
        values.putAll(preferences.getAll());
    }

    public void save() {
        if (preferences == null) {
            return;
        }
        // The editor starts cleared, so keys removed with delete or deleteAll also vanish from
        // storage.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Strings and any other type are stored as the text from String.valueOf.
                editor.putString(entry.getKey(), String.valueOf(value));
            }
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    public Map<String, ?> getAll() {
        // A copy, so changes made by the caller do not reach the settings.
        return new HashMap<String, Object>(values);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /** The value, or -1 when missing or not a number. */
    public int getInt(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // A stored long or float is narrowed with intValue, and a string such as "42" is
            // parsed. A stored -1 cannot be told apart from a missing key.
            return ((Number) value).intValue();
        }
        try {
            return value == null ? -1 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The value, or -1 when missing or not a number. */
    public long getLong(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? -1 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        // A missing key reads as the text "null" and so gives false; text is matched ignoring
        // case, so "TRUE" gives true.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void delete(String key) {
        values.remove(key);
    }

    public void deleteAll() {
        values.clear();
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        // The boxed Integer is what lets save choose putInt rather than putString.
        values.put(key, value);
    }

    public void set(String key, long value) {
        values.put(key, value);
    }

    public void set(String key, boolean value) {
        values.put(key, value);
    }
}

package com.evderex.mobile.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value storage of the SDK over the app's shared preferences. This default store keeps its
 * values as given; {@link DYEncryptedStorage} encrypts them.
 */
public class DYStorage {
    static final String DEFAULT_STORE = "dystorage";
    protected final SharedPreferences preferences;

    public DYStorage(Context context) {
        this(context, DEFAULT_STORE);
    }

    protected DYStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean store(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public String load(String key) {
        return preferences.getString(key, null);
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    public List<String> getKeys() {
        return new ArrayList<>(preferences.getAll().keySet());
    }
}

package com.jalrino.compass;

/**
 * Key value storage
 *
 */

public class KeyValuePair {
    /** Entry key */
    public String key;
    /** Entry value */
    public String value;

    /**
     * Create a key value store
     *
     * @param key Key
     * @param value Value
     */
    public KeyValuePair(String key, String value) {
        // Fields are public and mutable. Values are stored as given, null included.
        this.key = key;
        this.value = value;
    }
}

package com.dralelin.app;

/**
 * Key/value cache contract; SharedPref implements it over a preference file.
 */
public interface ICache {
    void put(String cacheKey, Object value);

    Object get(String cacheKey);

    void remove(String cacheKey);

    /**
     * Reports whether the key is present without reading its value.
     */
    boolean contains(String cacheKey);

    void clear();
}

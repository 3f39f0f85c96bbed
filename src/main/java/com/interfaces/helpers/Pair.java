/*
 * Immutable; a null name or value is stored as an empty string, so neither getter returns null.
 */
package com.interfaces.helpers;

/**
 * A query parameter: name and value.
 */
public class Pair {
    private final String name;
    private final String value;

    public Pair(String name, String value) {
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

/*
 * An immutable pair of an attribute name and its value, both fixed by the constructor and only
 * read through getters.
 */
package com.sytavex.domains;

public class AdAttribute {
    private final String attribute;
    private final String value;

    public AdAttribute(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }
}

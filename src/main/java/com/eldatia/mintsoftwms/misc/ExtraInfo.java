package com.eldatia.mintsoftwms.misc;

/**
 * A label and value shown in the product info list. The label identifies the entry; the value may
 * change and may be null.
 */
public class ExtraInfo {
    private final String label;
    private String value;

    public ExtraInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

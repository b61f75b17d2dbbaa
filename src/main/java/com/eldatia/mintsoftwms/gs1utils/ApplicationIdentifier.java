package com.eldatia.mintsoftwms.gs1utils;

/**
 * The GS1 application identifiers the app reads from element strings.
 */
public enum ApplicationIdentifier {
    SSCC("00"),
    GTIN("01"),
    BATCH_OR_LOT_NUMBER("10"),
    EXPIRATION_DATE("17"),
    SERIAL_NUMBER("21");

    private final String key;

    private ApplicationIdentifier(final String key) {
        this.key = key;
    }

    /**
     * @return the identifier with the given two-digit key, or null if it is not one of these.
     */
    static ApplicationIdentifier lookup(String key) {
        for (ApplicationIdentifier ai : values()) {
            if (ai.key.equals(key)) {
                return ai;
            }
        }
        return null;
    }
}

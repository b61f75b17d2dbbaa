package com.eldatia.mintsoftwms.enums;

/**
 * Kind of order list to open. Carried as an int Intent extra under order_type_tag.
 */
public enum OrderType {
    ORDER(0),
    BATCH(1),
    UNKNOWN(-1);

    public final int value;

    private OrderType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks up an order type by its value.
     * @param value Value to find.
     * @return the matching order type, or UNKNOWN if none matches.
     */
    public static OrderType fromInteger(int value) {
        for (OrderType orderType : OrderType.values()) {
            if (orderType.value == value) {
                return orderType;
            }
        }
        return UNKNOWN;
    }
}

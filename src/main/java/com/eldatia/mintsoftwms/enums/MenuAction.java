package com.eldatia.mintsoftwms.enums;

/**
 * Enum containing all the selectable options on the inventory menu
 */
public enum MenuAction
{
    /**
     * The order of these constants fixes their ordinal values, so reordering changes ordinal().
     */
    FlagLocation,
    MarkOrderUnpickable,
    MarkItemUnpickable
}

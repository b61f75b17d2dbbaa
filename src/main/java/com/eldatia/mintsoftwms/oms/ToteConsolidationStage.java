/*
 * Names the two consolidation steps: scanning a tote and scanning a location.
 */
package com.eldatia.mintsoftwms.oms;

public enum ToteConsolidationStage {
    SCAN_TOTE,
    SCAN_LOCATION
}

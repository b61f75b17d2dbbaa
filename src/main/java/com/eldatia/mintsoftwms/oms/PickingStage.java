package com.eldatia.mintsoftwms.oms;

/**
 * Each constant names the step the picking flow is waiting on; nothing here enforces their order.
 */
public enum PickingStage {
    SCAN_TOTE, // Ask user to scan tote
    ASSIGN_TOTE,
    SCAN_LOCATION, // Scanners need to read location barcodes
    SCAN_PRODUCT, // If LOCATION barcode was read, scanner decides if its the UPC or EAN for the item. Otherwise, user can type
    SCAN_SERIAL, // Scanners only when UPC is decided upon
    SCAN_BATCHNO, // Scanners need to read BatchNo via barcodes
    SCAN_EXPIRY_DATE, // If the product uses expiry
    AWAITING_API_RESPONSE, // STATE THAT TELLS ACTIVITY TO START BACKGROUND API WORK
    VERIFY_LOCATION,
    /**
     * Comments beside the constants describe what input each stage expects.
     */
    CONFIRM_ALTERNATE_LOCATION// We located the product on an alternate location. Ask user to confirm they followed the correct path.
}

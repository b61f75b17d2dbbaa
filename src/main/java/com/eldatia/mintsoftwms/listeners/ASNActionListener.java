/*
 * Callback for per-item ASN actions: manual receipt or location suggestions.
 */
package com.eldatia.mintsoftwms.listeners;

import com.eldatia.mintsoftwms.oms.asn.ASNItem;

public interface ASNActionListener {
    void ManualReceive(ASNItem item);
    void SuggestLocations(ASNItem item);
}

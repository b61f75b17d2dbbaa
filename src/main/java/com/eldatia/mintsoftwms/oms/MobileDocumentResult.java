/*
 * ToolkitResult subclass that adds a list of OrderDocument pages.
 */
package com.eldatia.mintsoftwms.oms;

import java.util.List;

public class MobileDocumentResult extends ToolkitResult {
    public List<OrderDocument> Pages;
}

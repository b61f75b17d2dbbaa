/*
 * Pairs a Product with a name string as a plain public-field holder.
 */
package com.eldatia.mintsoftwms.oms;

public class ClientProduct {
    public Product Product;
    public String Name;
}

/*
 * Client identity fields plus one nested Product, all public and mutable.
 */
package com.eldatia.mintsoftwms.oms;

public class Client {
    public Integer ID;
    public String Name;
    public String ShortName;
    public Product Product;
}

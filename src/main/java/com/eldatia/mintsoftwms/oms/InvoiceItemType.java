/*
 * Invoice item type whose name and rate can be read and changed, while ID and charge type are set
 * only at construction and have no accessors.
 */
package com.eldatia.mintsoftwms.oms;

public class InvoiceItemType {
    private String Name;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Double getRate() {
        return Rate;
    }

    public void setRate(Double rate) {
        Rate = rate;
    }

    private Double Rate;

    private Integer ID;
    private String ChargeType;

    public InvoiceItemType(Integer id, String name, Double rate, String chargeType) {
        ID = id;
        Name = name;
        Rate = rate;
        ChargeType = chargeType;
    }

    /**
     * Returns just the name, so any string conversion of this object shows only the name, and null
     * when no name was given.
     */
    @Override
    public String toString() {
        return Name;
    }
}

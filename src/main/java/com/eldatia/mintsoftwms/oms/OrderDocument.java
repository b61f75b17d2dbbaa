/*
 * One document attached to an order, carrying its content as Base64 text along with type, paper
 * size and print flags.
 */
package com.eldatia.mintsoftwms.oms;

public class OrderDocument {
    public Integer ID;
    public Integer OrderId;
    public String ContentType;
    public Integer OrderDocumentTypeId;
    public String PaperSize;
    public String Base64Data;
    public String Comments;
    public String FileName;
    public boolean Printed;
    public boolean PrintWithOrder;
}

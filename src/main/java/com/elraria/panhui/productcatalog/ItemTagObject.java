/*
 * Plain data holder for an item's id, batch id, front and back strings, plus an optional
 * certificate-name array; the no-argument constructor leaves every string null.
 */
package com.elraria.panhui.productcatalog;

public class ItemTagObject
{
    public String itemId;
    public String batchId;
    public String front;
    public String back;
    /**
     * Null until setCertName is called; the array is stored by reference.
     */
    private String [] certName;
    /**
     * Defaults to true; being public, it can be set directly as well as through setSameLoc.
     */
    public boolean sameLoc = true;

    public ItemTagObject() {
    }

    public ItemTagObject(String itemId, String batchId, String front, String back) {
        this.itemId = itemId;
        this.batchId = batchId;
        this.front = front;
        this.back = back;
    }

    public void setCertName (String[] certName) {
        this.certName=certName;
    }

    public String[] getCertName () {
        return certName;
    }

    public void setSameLoc (boolean sameLoc) {
        this.sameLoc = sameLoc;
    }
}

/*
 * Plain holder for the advanced-search filter values that SearchActivity edits and turns into SQL
 * conditions.
 */
package com.elraria.panhui.productcatalog;

public class SearchObject {
    public String sItemId;
    public boolean sCertification;
    public String sCertId;
    public String sCollection;
    public int sCodePriceMin;
    public int sCodePriceMax;
    public double sCenterStoneMin;
    public double sCenterStoneMax;
    public double sSizeStoneMin;
    public double sSizeStoneMax;
    public String sMetalTone;
    public String sProductShape;

    /**
     * Starts with no filters: empty strings add no text conditions, and -1 at both ends of a range
     * adds no range condition.
     */
    public SearchObject(){
        this.sItemId = "";
        this.sCertification = false;
        this.sCertId = "";
        this.sCollection = "";
        this.sCodePriceMin = -1;
        this.sCodePriceMax = -1;
        this.sCenterStoneMin = -1;
        this.sCenterStoneMax = -1;
        this.sSizeStoneMin = -1;
        this.sSizeStoneMax = -1;
        this.sMetalTone = "";
        this.sProductShape = "";
    }
}

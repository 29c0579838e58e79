/*
 * Plain holder for a version code and two force-update strings.
 */
package com.elraria.panhui.productcatalog;

public class SettingObject {
    public int versioncode;
    public String forceupdate;
    public String db_forceupdate;
}

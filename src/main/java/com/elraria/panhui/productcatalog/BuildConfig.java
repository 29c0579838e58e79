package com.elraria.panhui.productcatalog;

final public class BuildConfig {
    final public static String APPLICATION_ID = "com.elraria.panhui.productcatalog";
    final public static String BUILD_TYPE = "debug";
    final public static boolean DEBUG;
    final public static String FLAVOR = "";
    final public static String VERSION_NAME = "4.6.1";
    final public static int VERSION_CODE = 70;

    static {
        DEBUG = Boolean.parseBoolean("true");
    }
}

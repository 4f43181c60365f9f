/*
 * Shared static settings: a changeable limit, two flags, a unit count derived as 1000000 / 100000
 * = 10, and an array of five application keys.
 */
package com.solverex.csgaccount;

public class AppConstants {

    static int              limit=          100000;
    static boolean          enabledFlag= true;
    static boolean          verboseFlag= true;

   static final int    unitCount= 1000000 / 100000;

    static final String[] appKeys= new String[] {
            "APP_KEY_PLACEHOLDER_1",
            "APP_KEY_PLACEHOLDER_2",
            "APP_KEY_PLACEHOLDER_3",
            "APP_KEY_PLACEHOLDER_4",
            "APP_KEY_PLACEHOLDER_5",
    };
}

package com.solverex.csgaccount;

/**
 * Fixed configuration strings.
 */
class ConfigStrings {
    static String getPrimaryKey() {
        return "PRIMARY_KEY_PLACEHOLDER";
    }

    static String getSecondaryKey() {
        return  "SECONDARY_KEY_PLACEHOLDER";
    }

    static String blankValue() {
        return "";
    }

    /**
     * The argument is ignored; the result is always empty.
     */
    static String blankFor(String s) {
        return "";
    }

}

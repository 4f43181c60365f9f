package com.solverex.csgaccount;

/**
 * One-slot holder for the last encoded (encrypted) text.
 */
class EncodedData {
    private static String lastEncoded;

    static void store(String encoded) {
        lastEncoded = encoded;
    }

    static String retrieve() {
        return lastEncoded;
    }
}

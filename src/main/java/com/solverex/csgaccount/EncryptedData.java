package com.solverex.csgaccount;

import android.util.Base64;

/**
 * Pairs an IV with its cipher text and converts both to and from the form "base64(iv) ***
 * base64(cipherText)".
 */
class EncryptedData {
    private byte [] iv = null;
    private byte [] cipherText = null;
    private static String separator = " *** ";

    EncryptedData(byte [] vector, byte [] cipherText) {
        this.iv = vector;
        this.cipherText = cipherText;
    }

    byte [] getCipherText() {
        return this.cipherText;
    }

    byte [] getIv() {
        return this.iv;
    }

    boolean hasCipherText() {
        return (this.cipherText != null);
    }

    @Override
    public String toString() {
        // Base64.DEFAULT adds line breaks, but " *** " cannot appear in Base64 output, so parsing
        // can still split on it.
        return Base64.encodeToString(this.iv, Base64.DEFAULT) + separator + Base64.encodeToString(this.cipherText, Base64.DEFAULT);
    }

    EncryptedData(String rawText) {
        this(rawText, EncryptedData.separator);
    }

    private EncryptedData(String rawText, String separator) {
        if(rawText == null)
            return;
        if(separator == null)
            return;

        // Only the first separator counts. If none is found, both fields stay null and
        // hasCipherText returns false.
        int position = rawText.indexOf(separator);
        if(position >= 0) {
            String iv = rawText.substring(0, position);
            String cipher = rawText.substring(position + separator.length());
            this.iv = Base64.decode(iv, Base64.DEFAULT);
            this.cipherText = Base64.decode(cipher, Base64.DEFAULT);
        }
    }
}

/*
 * Stand-in for Google Play services Vision's Barcode (not served here): one decoded code, with the
 * raw text the app reads.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}

package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The nav doc of the QR scanner screen (scanner_nav): the user's own code with the avatar shown
 * on it, and which tab comes first. Its data source gives the result of a scanned code.
 */
public class ScannerNavDoc extends NavDoc {
    private static final long serialVersionUID = -1842035713546021736L;

    @JsonProperty("qr")
    protected String qr;

    @JsonProperty("qr_image_url")
    protected String qrImageUrl;

    @JsonProperty("qr_code_first")
    protected boolean qrCodeFirst;

    public String getQr() {
        return qr;
    }

    public String getQrImageUrl() {
        return qrImageUrl;
    }

    public boolean isQrCodeFirst() {
        return qrCodeFirst;
    }
}

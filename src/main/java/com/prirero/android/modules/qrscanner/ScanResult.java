package com.prirero.android.modules.qrscanner;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.block.BlockInfo;

import java.util.HashMap;

/**
 * What a scanned code opens: a row of the scanner nav doc's data source whose "code" is the
 * scanned value. The header card shows in the collapsed sheet, the nav (an "_id" with optional
 * overrides) in the expanded one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanResult {

    @JsonProperty("code")
    private String code;

    @JsonProperty("header_card")
    private BlockInfo headerCard = new BlockInfo();

    @JsonProperty("nav")
    private HashMap<String, Object> nav;

    @JsonProperty("dismissable")
    private boolean dismissable = true;

    public String getCode() {
        return code;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public HashMap<String, Object> getNav() {
        return nav;
    }

    @JsonIgnore
    public HeaderCardBlock getHeaderCardBlock() {
        return new HeaderCardBlock(headerCard);
    }

    public static class HeaderCardBlock {
        private final BlockInfo blockInfo;

        HeaderCardBlock(BlockInfo blockInfo) {
            this.blockInfo = blockInfo;
        }

        public HeaderCardCreator getNewBlockCreator() {
            return new HeaderCardCreator(blockInfo);
        }
    }
}

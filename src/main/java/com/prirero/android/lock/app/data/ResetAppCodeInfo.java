package com.prirero.android.lock.app.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;

import java.util.UUID;

/**
 * A request to reset the app lock code: a new token for this app's brand. The reset link that the
 * user receives carries the same token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetAppCodeInfo {

    @JsonProperty("brand_id")
    private String brandId;

    @JsonProperty("reset_token")
    private String resetToken;

    public ResetAppCodeInfo() {
        brandId = PrireRoApplication.getInstance().getAppBranding();
        resetToken = UUID.randomUUID().toString();
    }

    public String getBrandId() {
        return brandId;
    }

    public String getResetToken() {
        return resetToken;
    }
}

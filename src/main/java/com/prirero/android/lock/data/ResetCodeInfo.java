package com.prirero.android.lock.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.UUID;

/**
 * A request to reset the event lock code: a new token for the active event and person. The reset
 * link that the user receives carries the same token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetCodeInfo {

    @JsonProperty("reset_token")
    private String resetToken;

    @JsonProperty("brand_id")
    private String brandId;

    @JsonProperty("pax_id")
    private String paxId;

    @JsonProperty("event_id")
    private String eventId;

    public ResetCodeInfo() {
        PrireRoApplication application = PrireRoApplication.getInstance();
        PrireRoEvent event = application.getActiveEvent();

        resetToken = UUID.randomUUID().toString();
        brandId = application.getAppBranding();
        if (event != null) {
            paxId = event.getPersonId();
            eventId = event.getEventId();
        }
    }

    public String getResetToken() {
        return resetToken;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getPaxId() {
        return paxId;
    }

    public String getEventId() {
        return eventId;
    }
}

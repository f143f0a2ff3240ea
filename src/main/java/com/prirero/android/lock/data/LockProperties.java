/*
 * Lock settings bound from JSON by Jackson. Unknown keys are ignored, and absent keys keep the
 * field initializers. Only getters are exposed.
 */
package com.prirero.android.lock.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Settings of a lock, read from JSON: whether it is on, the code rules and the i18n keys of its
 * texts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LockProperties {

    /**
     * A missing enabled key leaves the lock off.
     */
    @JsonProperty("enabled")
    private boolean lockEnabled;

    /**
     * Stays 3 when the JSON has no max_failed_attempts key.
     */
    @JsonProperty("max_failed_attempts")
    private int maxFailedAttempts = 3;

    /**
     * Stays 4 when min_length is absent; SetLockFragment rejects shorter codes and puts this
     * number into its error text.
     */
    @JsonProperty("min_length")
    private int minLength = 4;

    @JsonProperty("title")
    private String lockTitle;

    @JsonProperty("subtitle")
    private String lockSubtitle;

    /**
     * Raw type string; LockType.fromString treats null or unknown values as a password.
     */
    @JsonProperty("type")
    private String lockType;

    @JsonProperty("fingerprint_allowed")
    private boolean fingerprintAllowed;

    public boolean isLockEnabled() {
        return lockEnabled;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public int getMinLength() {
        return minLength;
    }

    public String getLockTitle() {
        return lockTitle;
    }

    public String getLockSubtitle() {
        return lockSubtitle;
    }

    public String getLockType() {
        return lockType;
    }

    public boolean isFingerprintAllowed() {
        return fingerprintAllowed;
    }
}

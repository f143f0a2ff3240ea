package com.prirero.android.lock.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The code the user set for a lock, and whether the last unlock was made by fingerprint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LockData implements Serializable {

    @JsonProperty("password")
    private String lockPassword;

    @JsonProperty("use_fingerprint")
    private boolean useFingerprint;

    private LockData() {
    }

    public LockData(String lockPassword) {
        this.lockPassword = lockPassword;
    }

    public String getLockPassword() {
        return lockPassword;
    }

    public boolean useFingerprint() {
        return useFingerprint;
    }

    public void setUseFingerprint(boolean useFingerprint) {
        this.useFingerprint = useFingerprint;
    }
}

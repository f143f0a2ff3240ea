package com.prirero.android.activation.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prirero.android.models.ActivationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the e-mail activation service: the extra fields it still needs (the form page), whether
 * the mail holds a PIN to type, and the seconds to wait before a resend. The account pages give
 * the same page a reply of their own mail type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DsEmailActivationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String MAIL_ACTIVATION = "activation";
    public static final String MAIL_ACCOUNT = "account";
    public static final String MAIL_PASSWORD = "password";

    public List<ActivationInfo.Field> fields = new ArrayList<>();
    public boolean pin;
    public int resendDelay;
    public String mailType = MAIL_ACTIVATION;
    public String title;
    public String description;

    public DsEmailActivationResponse() {
    }

    public DsEmailActivationResponse(String mailType) {
        this.mailType = mailType;
    }
}

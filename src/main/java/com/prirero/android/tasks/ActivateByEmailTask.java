package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.activation.data.DsEmailActivationResponse;
import com.prirero.android.activation.data.SignInApi;
import com.prirero.android.concurrent.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the sign-in service for an activation mail: POST email-activation with the scheme, the
 * e-mail, whether it is a resend and the values of the extra form. Parameters: the e-mail, the
 * resend count (0 for the first mail) and, optionally, the form values (Map of field id to value).
 */
public class ActivateByEmailTask extends AsyncTask<Object, Void, DsEmailActivationResponse> {

    @Override
    @SuppressWarnings("unchecked")
    protected DsEmailActivationResponse doInBackground(Object... params) throws Exception {
        final Map<String, Object> body = new HashMap<>();
        body.put("schemeId", PrireRoApplication.getInstance().getAppSchemeId());
        body.put("email", params[0]);
        body.put("resend", params.length > 1 && ((Integer) params[1]) > 0);
        if (params.length > 2 && params[2] != null) {
            body.put("fields", params[2]);
        }
        final JsonNode reply = SignInApi.execute("email-activation", body, null, null);
        return SignInApi.INSTANCE.getMapper().treeToValue(reply, DsEmailActivationResponse.class);
    }
}

package com.prirero.android.fragments.sync.task;

import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.utils.ObjectMapperFactory;

import okhttp3.Response;

/**
 * Asks the directory service which node serves an activation code. Parameters: the code
 * (upper-case) and "true" or "false", whether the activation uses an attendee field
 * (standard-plus). The node info returned carries the code on to the activation.
 */
public class FindNodeTask extends BackEndTask<String, Void, NodeInfo> {

    @Override
    protected NodeInfo doInBackground(String... params) throws Exception {
        final String activationCode = params[0];
        final Response response = PrireRoDS.getNodeForCode(activationCode, Boolean.parseBoolean(params[1]));
        final String responseString = response.body().string();

        // will throw exception if not valid
        validate(responseString, response, null);

        final NodeInfo nodeInfo = ObjectMapperFactory.getObjectMapper().readValue(responseString, NodeInfo.class);
        nodeInfo.setActcode(activationCode);
        return nodeInfo;
    }
}

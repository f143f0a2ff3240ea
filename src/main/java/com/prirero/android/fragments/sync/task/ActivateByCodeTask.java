package com.prirero.android.fragments.sync.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.models.ActivationPlus;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Activates the code of a node info at its node. The node answers with the activated event, or,
 * while the blockers of the code are not agreed to, with those blockers: they go to
 * onBlockersReceived and the result is null.
 */
public class ActivateByCodeTask extends BackEndTask<NodeInfo, Integer, PrireRoEvent> {

    @Override
    protected PrireRoEvent doInBackground(NodeInfo... params) throws Exception {
        final NodeInfo nodeInfo = params[0];
        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "application/json");

        Map<String, Object> content = new HashMap<>();
        content.put("actcode", nodeInfo.getActcode());
        content.put("blockers_agreed", nodeInfo.isBlockersAgreed());
        content.put("udid", AndroidUDID.getUdid());
        content.put("app_manifest", PrireRoApplication.getInstance().getAppManifest());
        ActivationPlus activationPlus = nodeInfo.getActivationPlus();
        if (activationPlus != null) {
            content.put("pax_field", activationPlus.getPaxField());
            content.put("pax_value", activationPlus.getPaxValue());
        }

        RemoteUrlLoader remoteUrl = new RemoteUrlLoader(
                PrireRoApi.getNodeActivationUrl(nodeInfo.getNodeUrl(), nodeInfo.getEventId()), requestProperties);
        final Response response = remoteUrl.post(content);
        final String responseString = response.body().string();

        // will throw exception if not valid
        validate(responseString, response, nodeInfo);

        final JsonNode reply = mapper.readTree(responseString);
        if (reply.has("blockers")) {
            onBlockersReceived(mapper.treeToValue(reply, BlockersInfo.class));
            return null;
        }
        return mapper.treeToValue(reply, PrireRoEvent.class);
    }

    /**
     * Called on the worker thread when the node asks for blockers to be agreed first.
     */
    protected void onBlockersReceived(BlockersInfo blockersInfo) {
    }
}

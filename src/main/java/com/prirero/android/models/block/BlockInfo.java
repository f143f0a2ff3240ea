package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One block of a blocks screen or a blocks list. Its type picks how it is drawn: "select" and
 * "meeting" are form blocks (their content is read by the block's creator, and input_key names the
 * value sent with send_data); "card" blocks are drawn in blocks lists from their title, text,
 * image, media and card elements.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;
    @JsonProperty("type")
    private String type;
    @JsonProperty("input_key")
    private String inputKey;
    @JsonProperty("content")
    private HashMap<String, Object> content = new HashMap<>();
    @JsonProperty("elements")
    private ArrayList<HashMap<String, Object>> elements = new ArrayList<>();
    /** On the last block of a page: the "page" parameter that loads the next page. */
    @JsonProperty("next_page")
    private HashMap<String, Object> nextPage;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getInputKey() {
        return inputKey;
    }

    public Map<String, Object> getContent() {
        return content == null ? new HashMap<>() : content;
    }

    public Map<String, Object> getNextPage() {
        return nextPage;
    }

    public List<HashMap<String, Object>> getElements() {
        return elements == null ? new ArrayList<>() : elements;
    }
}

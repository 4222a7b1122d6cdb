// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicValuesInput {

    @JsonProperty("endPointProperties")
    private Map<String, String> endPointProperties;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }
}

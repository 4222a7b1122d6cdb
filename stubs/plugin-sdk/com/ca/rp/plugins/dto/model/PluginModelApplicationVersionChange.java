// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginModelApplicationVersionChange {

    @JsonProperty("application")
    private String application;
    @JsonProperty("applicationVersion")
    private String applicationVersion;

    public String getApplication() {
        return application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}

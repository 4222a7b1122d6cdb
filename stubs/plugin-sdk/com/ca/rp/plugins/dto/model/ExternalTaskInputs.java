// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalTaskInputs {

    @JsonProperty("endPointProperties")
    private Map<String, String> endPointProperties;
    @JsonProperty("taskProperties")
    private Map<String, String> taskProperties;
    @JsonProperty("executionContext")
    private Map<String, String> executionContext;
    @JsonProperty("deploymentBuildNumbers")
    private List<PluginModelApplicationVersionChange> deploymentBuildNumbers;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentBuildNumbers() {
        return deploymentBuildNumbers;
    }

    /**
     * The values of a task property as a new mutable list, a comma-separated value giving several;
     * null when the property is absent.
     */
    public List<String> getListOfPropertyValues(String name) {
        String value = taskProperties == null ? null : taskProperties.get(name);
        if (value == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (String part : value.split(",")) {
            values.add(part.trim());
        }
        return values;
    }
}

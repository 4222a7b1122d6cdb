/*
 * Binds the nested project JSON, a list of property entries each holding parameterDefinitions, and
 * flattens it into a BuildParametersHolder. Each entry becomes a name plus a flag telling whether
 * the parameter has a non-empty default value. Unknown JSON fields are ignored at every level. The
 * description and type fields are read only for toString.
 */
package com.ca.cdd.plugins.jenkins.dto;

import com.ca.cdd.plugins.jenkins.models.BuildParametersHolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The class represents JSON dynamic content which could not be parsed into typed DTO in a structural way.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JenkinsProjectParametersHolder {

    @JsonProperty("property")
    private List<ParametersDefinitionHolder> property;

    /**
     * Walks property, then each entry's parameterDefinitions, in order, with no de-duplication. A
     * null property or null definitions list adds nothing, so the result may hold an empty list.
     * For example,
     * [{parameterDefinitions:[{name:"A",defaultParameterValue:{value:"x"}},{name:"B"}]},{}] gives
     * A with a default and B without one.
     */
    public BuildParametersHolder getBuildParametersHolder() {
        List<BuildParametersHolder.BuildParameter> list = new ArrayList<>();

        if (null != property) {
            for (ParametersDefinitionHolder parametersDefinitionHolder : property) {
                if (parametersDefinitionHolder.getParameterDefinitions() != null) {
                    for (ParameterDefinition parameterDefinition : parametersDefinitionHolder.getParameterDefinitions()) {
                        // A missing or "" default value counts as no default.
                        boolean hasDefaultValue = !(parameterDefinition.defaultValue == null || StringUtils.isEmpty(parameterDefinition.defaultValue.value));
                        BuildParametersHolder.BuildParameter parameter = new BuildParametersHolder.BuildParameter(parameterDefinition.name, hasDefaultValue);
                        list.add(parameter);
                    }
                }
            }
        }
        return new BuildParametersHolder(list);
    }

    @Override
    public String toString() {
        return "JenkinsProjectParametersHolder{" +
                "property=" + property +
                '}';
    }

    /**
     * One property entry. Entries that are not parameter definitions leave parameterDefinitions
     * null and are skipped by getBuildParametersHolder.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParametersDefinitionHolder {
        @JsonProperty("parameterDefinitions")
        private List<ParameterDefinition> parameterDefinitions;

        List<ParameterDefinition> getParameterDefinitions() {
            return parameterDefinitions;
        }

        @Override
        public String toString() {
            return "ParametersDefinitionHolder{" +
                    "parameterDefinitions=" + parameterDefinitions +
                    '}';
        }
    }

    /**
     * A single parameter. The outer class reads the name and defaultValue fields directly, since
     * they are private members of the same top-level class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParameterDefinition {

        @JsonProperty("name")
        private String name;
        @JsonProperty("description")
        private String description;
        @JsonProperty("type")
        private String type;
        @JsonProperty("defaultParameterValue")
        private DefaultParameterValueHolder defaultValue;

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "ParameterDefinition{" +
                    "name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", type='" + type + '\'' +
                    ", defaultValue=" + defaultValue +
                    '}';
        }
    }

    /**
     * Wraps defaultParameterValue.value. A null or empty value means the parameter has no default.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DefaultParameterValueHolder {
        @JsonProperty("value")
        private String value;

        @Override
        public String toString() {
            return "DefaultParameterValueHolder{" +
                    "value='" + value + '\'' +
                    '}';
        }
    }
}

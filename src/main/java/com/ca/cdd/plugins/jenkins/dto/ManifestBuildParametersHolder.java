/*
 * Jackson data holder for the build parameters a task supplies: the "parameter" array is read into
 * a list of name/value pairs, each one a nested BuildParameter. Unknown JSON keys are ignored at
 * both levels, and toString prints every pair.
 */
package com.ca.cdd.plugins.jenkins.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The task property "build parameters": {"parameter":[{"name":"ENV","value":"dev"}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManifestBuildParametersHolder {

    @JsonProperty("parameter")
    private List<BuildParameter> parameter;

    public List<BuildParameter> getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return "ManifestBuildParametersHolder{" +
                "parameter=" + parameter +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BuildParameter {
        @JsonProperty("name")
        private String name;
        @JsonProperty("value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "BuildParameter{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}

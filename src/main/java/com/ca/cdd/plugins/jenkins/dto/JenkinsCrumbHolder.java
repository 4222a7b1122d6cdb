package com.ca.cdd.plugins.jenkins.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jenkins' crumb issuer answer: the header name to send (crumbRequestField) and its value (crumb).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JenkinsCrumbHolder {

    /**
     * Jenkins names the header field crumbRequestField; it is read here as name.
     */
    @JsonProperty("crumbRequestField")
    private String name;
    @JsonProperty("crumb")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints only the header name; the crumb value never appears in toString.
        return "JenkinsCrumbHolder{" +
                "name='" + name + '\'' +
                '}';
    }
}

/*
 * Jackson-bound view of a Jenkins build reply. It exposes the item id and, under executable, the
 * build's url and number. Unknown fields are ignored. Any of these values may be null when the
 * JSON lacks them, so callers must check before unboxing.
 */
package com.ca.cdd.plugins.jenkins.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskBuildResponse {

    @JsonProperty("executable")
    private JenkinsBuildUrl executable;
    @JsonProperty("id")
    private Long id;

    public JenkinsBuildUrl getExecutable() {
        return executable;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TaskBuildResponse{" +
                "executable=" + executable +
                '}';
    }

    /**
     * Nested executable object. number is an Integer, so it stays null until the JSON carries it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JenkinsBuildUrl {
        @JsonProperty("url")
        private String url;

        @JsonProperty("number")
        private Integer number;

        public String getUrl() {
            return url;
        }

        public Integer getNumber() {
            return number;
        }

        @Override
        public String toString() {
            return "JenkinsBuildUrl{" +
                    "url='" + url + '\'' +
                    ", number=" + number +
                    '}';
        }
    }
}

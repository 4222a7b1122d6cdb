/*
 * Jackson data holder for Jenkins' job listing. The top-level "jobs" array becomes a list of
 * JenkinsProject entries holding each item's type name, name, url and color, and any other keys
 * are ignored. toString prints every field, including url, which has no getter.
 */
package com.ca.cdd.plugins.jenkins.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Jenkins' list of top-level jobs and folders, as read from api/json with tree=jobs[name,url,color].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectListResponse {

    @JsonProperty("jobs")
    private List<JenkinsProject> jobs;

    public List<JenkinsProject> getJobs() {
        return jobs;
    }

    @Override
    public String toString() {
        return "ProjectListResponse{" +
                "jobs=" + jobs +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JenkinsProject {
        /**
         * Maps the "_class" key that Jenkins puts on each item. The field has another name because
         * class is a reserved word in Java.
         */
        @JsonProperty("_class")
        private String projectClass;
        @JsonProperty("name")
        private String name;
        /**
         * url is read but has no getter, so outside code sees it only through toString.
         */
        @JsonProperty("url")
        private String url;
        @JsonProperty("color")
        private String color;

        public String getProjectClass() {
            return projectClass;
        }

        public String getName() {
            return name;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "JenkinsProject{" +
                    "projectClass='" + projectClass + '\'' +
                    ", name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    ", color='" + color + '\'' +
                    '}';
        }
    }
}

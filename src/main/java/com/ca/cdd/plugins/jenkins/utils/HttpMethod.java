/*
 * HTTP verbs set on a RequestContext before a request runs.
 */
package com.ca.cdd.plugins.jenkins.utils;

public enum HttpMethod {
    GET,
    POST;
}

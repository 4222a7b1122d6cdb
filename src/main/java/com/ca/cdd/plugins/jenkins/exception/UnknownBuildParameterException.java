/*
 * Unchecked exception; UnknownBuildParametersExceptionMapper turns it into an HTTP 400 reply.
 */
package com.ca.cdd.plugins.jenkins.exception;

public class UnknownBuildParameterException extends RuntimeException {

    public UnknownBuildParameterException(String message) {
        super(message);
    }
}

/*
 * Checked exception with a message; TaskInputsExceptionMapper maps it to HTTP 400.
 */
package com.ca.cdd.plugins.jenkins.exception;

public class MalformedTaskInputsException extends Exception {

    public MalformedTaskInputsException(String message) {
        super(message);
    }
}

/*
 * Checked exception that carries only a message string, nothing else.
 */
package com.ca.cdd.plugins.jenkins.exception;

public class TreeQueryParamNotExistsException extends Exception {

    public TreeQueryParamNotExistsException(String message) {
        super(message);
    }
}

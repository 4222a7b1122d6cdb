/*
 * Checked exception with no message or fields; its type alone signals.
 */
package com.ca.cdd.plugins.jenkins.exception;

public class TimeoutLesserThanDelayException extends Exception {
}

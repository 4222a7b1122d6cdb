/*
 * Exercises RequestParameters in two stages. The constructor validates the endpoint map and fixes
 * the authentication mode. insertTaskPropertiesAndExecutionContext then adds the task map, the
 * caller's execution context and the allowed unstable build actions, and works out expiry, delay
 * and the parsed build parameters. Failures surface as MalformedTaskInputsException with a message
 * meant for the user, except a non-numeric delay, which escapes as NumberFormatException.
 */
package com.ca.cdd.plugins.jenkins.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestParametersTest {

    /**
     * Pairs consecutive arguments as key and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing last value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A valid endpoint with user and password, used as the base for the task-stage tests.
     */
    private static RequestParameters basic() throws MalformedTaskInputsException {
        return new RequestParameters(map("URL", "http://jenkins:8080/", "username", "u", "password", "p"));
    }

    private static String failure(Map<String, String> endpoint) {
        return assertThrows(MalformedTaskInputsException.class, () -> new RequestParameters(endpoint)).getMessage();
    }

    @Test
    void endpointValidationReportsTheFirstFailingCheck() {
        // Checks run in order: empty map, then URL scheme, then credentials, then proxy. The
        // second map has both an ftp URL and an empty username, and only the URL is reported.
        assertEquals("Empty endpoint found while trying to connect.", failure(map()));
        assertTrue(failure(map("URL", "ftp://jenkins/", "username", "")).startsWith("Invalid endpoint url."));
        // A username without a password is refused.
        assertTrue(failure(map("URL", "http://jenkins/", "username", "u")).startsWith("Incorrect endpoint authorization parameters."));
        // useProxy written as upper-case TRUE still switches on the proxy URL check.
        assertEquals("Proxy endpoint URL is incorrect. Please check the endpoint proxy url.",
                failure(map("URL", "http://jenkins/", "username", "u", "password", "p", "useProxy", "TRUE", "proxyUrl", "not a url")));
    }

    @Test
    void authenticationMethodReadsEitherTheTokenOrTheCredentials() throws MalformedTaskInputsException {
        // With the method set to Project Authentication Token, the token is used even when
        // credentials are present. Any other method value uses username and password and ignores
        // the token.
        RequestParameters token = new RequestParameters(map("URL", "http://jenkins/", "authentication method", "Project Authentication Token",
                "project authentication token", "t", "username", "u", "password", "p"));
        assertTrue(token.hasToken());
        assertFalse(token.hasAuthCredentials());

        RequestParameters credentials = new RequestParameters(map("URL", "http://jenkins/", "authentication method", "anything",
                "project authentication token", "t", "username", "u", "password", "p"));
        assertTrue(credentials.hasAuthCredentials());
        assertFalse(credentials.hasToken());
    }

    @Test
    void timeoutIsClampedToFiveSecondsAndTwelveHoursWithTwelveHoursByDefault() throws MalformedTaskInputsException {
        // Timeouts are in seconds. 2 is raised to 5 s, 90,000 is cut to 43,200 s (12 hours), a
        // non-numeric or absent value falls back to 12 hours, and 600 stays 600,000 ms. The
        // one-second tolerance absorbs time passing between the insert and new Date().
        assertEquals(5_000, millisecondsLeft("2"), 1_000);
        assertEquals(43_200_000, millisecondsLeft("90000"), 1_000);
        assertEquals(43_200_000, millisecondsLeft("soon"), 1_000);
        assertEquals(43_200_000, millisecondsLeft(null), 1_000);
        assertEquals(600_000, millisecondsLeft("600"), 1_000);
    }

    private long millisecondsLeft(String timeout) throws MalformedTaskInputsException {
        Map<String, String> task = map("project name", "p");
        if (timeout != null) {
            task.put("taskExpirationTime", timeout);
        }
        // The expiry is an absolute epoch-millisecond timestamp, so subtracting now gives the time
        // left.
        return basic().insertTaskPropertiesAndExecutionContext(task, null, null).getTaskExpirationTimestamp() - new Date().getTime();
    }

    @Test
    void delayIsClampedAndMustStayBelowTheTimeout() throws MalformedTaskInputsException {
        // Delay is in seconds and clamped: -3 becomes 0 and 5,000 becomes 1,800, while an empty
        // delay stays null.
        assertEquals(0, delay("-3", "60").getDelay());
        assertEquals(1800, delay("5000", "43200").getDelay());
        assertNull(delay("", "60").getDelay());
        // An absent delay, or one below the timeout such as 4 against 5, passes; 10 against 5 does
        // not.
        assertTrue(delay("", "5").isDelayIsLesserThanATimeout());
        assertTrue(delay("4", "5").isDelayIsLesserThanATimeout());
        assertFalse(delay("10", "5").isDelayIsLesserThanATimeout());
        // A non-numeric delay is not caught, unlike a non-numeric timeout, which falls back to the
        // default.
        assertThrows(NumberFormatException.class, () -> delay("soon", "60"));
    }

    private RequestParameters delay(String delay, String timeout) throws MalformedTaskInputsException {
        return basic().insertTaskPropertiesAndExecutionContext(
                map("project name", "p", "delay", delay, "taskExpirationTime", timeout), null, null);
    }

    @Test
    void buildParametersAreReadAsAListEvenFromOneObjectAndRefusedWhenMalformed() throws MalformedTaskInputsException {
        // The JSON string becomes name=value pairs, and an entry without a value, like EMPTY, is
        // dropped.
        RequestParameters list = basic().insertTaskPropertiesAndExecutionContext(map("project name", "p",
                "build parameters", "{\"parameter\":[{\"name\":\"ENV\",\"value\":\"dev\"},{\"name\":\"EMPTY\"}]}"), null, null);
        assertEquals("[ENV=dev]", list.getBuildParameters().toString());

        // A single object under "parameter" is accepted as a one-element list.
        RequestParameters single = basic().insertTaskPropertiesAndExecutionContext(map("project name", "p",
                "build parameters", "{\"parameter\":{\"name\":\"ENV\",\"value\":\"dev\"}}"), null, null);
        assertEquals("[ENV=dev]", single.getBuildParameters().toString());

        // Text that is not JSON is refused with the malformed-parameters message.
        MalformedTaskInputsException malformed = assertThrows(MalformedTaskInputsException.class, () -> basic()
                .insertTaskPropertiesAndExecutionContext(map("project name", "p", "build parameters", "ENV=dev"), null, null));
        assertEquals("Build parameters are malformed, please check your build parameters.", malformed.getMessage());
    }

    @Test
    void taskPartNeedsAProjectNameAndKeepsTheCallersExecutionContext() throws MalformedTaskInputsException {
        // An empty task map and a blank project name are refused with different messages.
        assertEquals("Empty task properties found while trying to connect.", assertThrows(MalformedTaskInputsException.class,
                () -> basic().insertTaskPropertiesAndExecutionContext(map(), null, null)).getMessage());
        assertEquals("Empty project properties: project name", assertThrows(MalformedTaskInputsException.class,
                () -> basic().insertTaskPropertiesAndExecutionContext(map("project name", ""), null, null)).getMessage());

        // A supplied context is kept: its timestamp wins over any timeout calculation and
        // QUEUE_URL stays in it. From the allowed list the first action, Done, is chosen; with no
        // list the action is Failed.
        Map<String, String> context = map("TASK_EXPIRATION_TIMESTAMP", "1234", "QUEUE_URL", "q");
        RequestParameters parameters = basic().insertTaskPropertiesAndExecutionContext(
                map("project name", "team/lib"), context, List.of("Done", "Failed"));
        assertEquals(1234L, parameters.getTaskExpirationTimestamp());
        assertEquals("Done", parameters.getExecutionContext().get("unstableBuildAction"));
        assertEquals("q", parameters.getExecutionContext().get("QUEUE_URL"));
        assertEquals("Failed", basic().insertTaskPropertiesAndExecutionContext(map("project name", "p"), null, null)
                .getExecutionContext().get("unstableBuildAction"));
    }
}

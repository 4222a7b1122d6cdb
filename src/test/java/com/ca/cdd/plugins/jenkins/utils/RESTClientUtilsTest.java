/*
 * Checks three parts of RESTClientUtils: the tree query parameter on Jenkins JSON requests, the
 * message chosen for each HTTP error code, and the unstable build action taken from an execution
 * task. Error messages take the project name and endpoint URL from a RequestParameters built the
 * same way the task path builds it.
 */
package com.ca.cdd.plugins.jenkins.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RESTClientUtilsTest {

    @Test
    void everyRequestCarriesANonEmptyTreeParameter() {
        // A tree= parameter anywhere in the query counts, subtree= does not, and a null URL simply
        // gives false.
        assertTrue(RESTClientUtils.checkIfTreeParamExists("http://j/api/json?a=1&tree=x"));
        assertFalse(RESTClientUtils.checkIfTreeParamExists("http://j/api/json?subtree=x"));
        assertFalse(RESTClientUtils.checkIfTreeParamExists(null));

        // Without a tree parameter, tree=na is appended after &, because this URL already has a
        // query. An existing tree parameter is left untouched.
        assertEquals("http://j/job/a/build?delay=5sec&tree=na", RESTClientUtils.addTreeParamIfNotExists("http://j/job/a/build?delay=5sec"));
        assertEquals("http://j/api/json?tree=id", RESTClientUtils.addTreeParamIfNotExists("http://j/api/json?tree=id"));

        // As the next two cases show, the first tree value decides: tree=a&tree= passes and
        // tree=&tree=a fails. A bare tree or a blank string fails.
        assertTrue(RESTClientUtils.validateTreeParamExistsWithNonEmptyValue("pretty=true&tree=id"));
        assertTrue(RESTClientUtils.validateTreeParamExistsWithNonEmptyValue("tree=a&tree="));
        assertFalse(RESTClientUtils.validateTreeParamExistsWithNonEmptyValue("tree=&tree=a"));
        assertFalse(RESTClientUtils.validateTreeParamExistsWithNonEmptyValue("tree"));
        assertFalse(RESTClientUtils.validateTreeParamExistsWithNonEmptyValue(" "));
    }

    @Test
    void eachResponseCodeHasItsOwnMessage() throws MalformedTaskInputsException {
        // The endpoint URL has no trailing slash, yet the 403 message ends in /configureSecurity/
        // after it, and it names the project.
        RequestParameters parameters = new RequestParameters(Map.of("URL", "http://j:8080", "username", "u", "password", "p"))
                .insertTaskPropertiesAndExecutionContext(Map.of("project name", "team/lib"), null, null);
        String forbidden = RESTClientUtils.getErrorResponseMessageFromResponseCode(403, parameters);
        assertTrue(forbidden.startsWith("Authentication failed. Project authentication token mismatch"));
        assertTrue(forbidden.contains("for project: team/lib. "));
        assertTrue(forbidden.endsWith("link: http://j:8080/configureSecurity/"));
        // 400, 401, 407 and 500 each get a "Server returned code" message naming the status, 404
        // names the missing project, and 502 falls through to the generic text with the bare code.
        assertTrue(RESTClientUtils.getErrorResponseMessageFromResponseCode(400, parameters).startsWith("Server returned code: 400 - BAD REQUEST."));
        assertTrue(RESTClientUtils.getErrorResponseMessageFromResponseCode(401, parameters).startsWith("Server returned code: 401 - UNAUTHORIZED."));
        assertTrue(RESTClientUtils.getErrorResponseMessageFromResponseCode(404, parameters).endsWith("project exists in Jenkins: team/lib"));
        assertTrue(RESTClientUtils.getErrorResponseMessageFromResponseCode(407, parameters).startsWith("Server returned code: 407 - PROXY"));
        assertTrue(RESTClientUtils.getErrorResponseMessageFromResponseCode(500, parameters).startsWith("Server returned code: 500 - INTERNAL SERVER ERROR."));
        assertEquals("Could not process request. Response code: 502", RESTClientUtils.getErrorResponseMessageFromResponseCode(502, parameters));
    }

    @Test
    void unstableBuildActionIsTheTasksFirstValueElseFailed() throws IOException, MalformedTaskInputsException {
        String endpoint = "\"endPointProperties\":{\"URL\":\"http://j/\",\"username\":\"u\",\"password\":\"p\"}";
        // Done in the task properties becomes the action; without that key the action is Failed.
        ExternalTaskInputs done = new ObjectMapper().readValue("{" + endpoint
                + ",\"taskProperties\":{\"project name\":\"a\",\"unstableBuildAction\":\"Done\"}}", ExternalTaskInputs.class);
        assertEquals("Done", RESTClientUtils.getRequestParametersForExecutionTask(done).getUnstableBuildAction());

        ExternalTaskInputs none = new ObjectMapper().readValue("{" + endpoint
                + ",\"taskProperties\":{\"project name\":\"a\"}}", ExternalTaskInputs.class);
        assertEquals("Failed", RESTClientUtils.getRequestParametersForExecutionTask(none).getUnstableBuildAction());
    }
}

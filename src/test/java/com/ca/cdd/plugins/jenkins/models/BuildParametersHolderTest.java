/*
 * Checks validateParametersList against parameter definitions read from a Jenkins job's JSON. It
 * reports which required parameters the supplied name/value pairs leave out and which supplied
 * names the job does not define.
 */
package com.ca.cdd.plugins.jenkins.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.cdd.plugins.jenkins.dto.JenkinsProjectParametersHolder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

class BuildParametersHolderTest {

    /** Parameter definitions as Jenkins answers them: ENV without a default, VERSION with one, NOTE with "". */
    private static final String PROJECT = "{\"property\":[{},{\"parameterDefinitions\":["
            + "{\"name\":\"ENV\",\"type\":\"StringParameterDefinition\"},"
            + "{\"name\":\"VERSION\",\"defaultParameterValue\":{\"value\":\"1.0\"}},"
            + "{\"name\":\"NOTE\",\"defaultParameterValue\":{\"value\":\"\"}}]}]}";

    /**
     * Reads the project JSON through JenkinsProjectParametersHolder, validates the pairs, and
     * keeps only the messages, in the order the validator returns them.
     */
    private static List<String> problems(String project, NameValuePair... supplied) throws IOException {
        return new ObjectMapper().readValue(project, JenkinsProjectParametersHolder.class).getBuildParametersHolder()
                .validateParametersList(List.of(supplied)).stream()
                .map(BuildParametersHolder.ParameterValidationResult::getMessage).collect(Collectors.toList());
    }

    @Test
    void parametersWithoutANonEmptyDefaultMustBeSuppliedAndUnknownNamesAreRefused() throws IOException {
        // Names match case-sensitively, so env does not satisfy ENV and is itself reported as
        // unknown. NOTE's default of "" counts as no default, while VERSION's default of 1.0 makes
        // it optional. Missing-parameter messages come before unknown-name ones.
        assertEquals(List.of(
                "Jenkins project parameter must be defined - it has no default value, parameter: ENV",
                "Jenkins project parameter must be defined - it has no default value, parameter: NOTE",
                "Jenkins project has no such parameter: env"),
                problems(PROJECT, new BasicNameValuePair("env", "dev")));
    }

    @Test
    void aDefaultValueMakesAParameterOptional() throws IOException {
        assertEquals(List.of(), problems(PROJECT, new BasicNameValuePair("ENV", "dev"), new BasicNameValuePair("NOTE", "n")));
    }

    @Test
    void aProjectWithoutParametersRefusesNothing() throws IOException {
        // With no parameterDefinitions at all, even a name the job never declares passes, so the
        // check only bites on jobs that declare parameters.
        assertEquals(List.of(), problems("{\"property\":[{}]}", new BasicNameValuePair("ENV", "dev")));
    }
}

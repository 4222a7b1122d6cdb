/*
 * Checks the name/value pairs supplied for a build against the parameters a project declares, and
 * returns a list of problem results. validateParametersList walks the declared BuildParameter list
 * and looks each one up among the supplied pairs through getParameterByNameFromList.
 * checkAndAddNonexistentParametersMessage then reports supplied names that match no declared
 * parameter. Both steps read the same parameters field.
 */
package com.ca.cdd.plugins.jenkins.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildParametersHolder {
    private static final Logger logger = LoggerFactory.getLogger(BuildParametersHolder.class);

    public static class BuildParameter {
        private String name;
        private boolean hasDefaultValue;

        /**
         * A null hasDefaultValue is stored as false, so that parameter counts as required during
         * validation.
         */
        public BuildParameter(String name, Boolean hasDefaultValue) {
            this.name = name;
            this.hasDefaultValue = hasDefaultValue == null ? false : hasDefaultValue;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "BuildParameter{" +
                    "name='" + name + '\'' +
                    ", hasDefaultValue=" + hasDefaultValue +
                    '}';
        }
    }

    private List<BuildParameter> parameters;

    public BuildParametersHolder(List<BuildParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Example: declared A without a default and B with one, supplied B and C, gives two results,
     * "...no default value, parameter: A" and "...has no such parameter: C". When the declared
     * list is null or empty the result is empty even if pairs were supplied, because the
     * unknown-name check runs only inside that branch.
     */
    public List<ParameterValidationResult> validateParametersList(List<NameValuePair> parameterNames) {
        List<ParameterValidationResult> results = new ArrayList<>();

        if (parameters != null && !parameters.isEmpty()) {
            for (BuildParameter parameter : parameters) {
                Optional<NameValuePair> parameterFromCDD = getParameterByNameFromList(parameter, parameterNames);

                if (!parameter.hasDefaultValue && !parameterFromCDD.isPresent()) {
                    results.add(new ParameterValidationResult(parameter.name, true,
                            "Jenkins project parameter must be defined - it has no default value, parameter: "));
                }
            }

            checkAndAddNonexistentParametersMessage(parameterNames, results);
        }

        logger.debug("Parameter validation results: [{}]", results);
        return results;
    }

    /**
     * Name matching is exact and case-sensitive. A null supplied list gives an empty Optional, and
     * when names repeat the first match is used.
     */
    private Optional<NameValuePair> getParameterByNameFromList(BuildParameter parameter, List<NameValuePair> parameterNames) {
        return Optional.ofNullable(parameterNames).isPresent() ?
                parameterNames.stream().filter(x -> x.getName().equals(parameter.name)).findFirst() :
                Optional.empty();
    }

    /**
     * Each supplied pair is checked against every declared name, so a repeated unknown name yields
     * one result per occurrence.
     */
    private void checkAndAddNonexistentParametersMessage(List<NameValuePair> parameterNames, List<ParameterValidationResult> results) {
        if (parameterNames != null) {
            parameterNames
                    .stream()
                    .filter(x -> parameters.stream().noneMatch(y -> y.getName().equals(x.getName())))
                    .forEach(x -> results.add(new ParameterValidationResult(x.getName(), true, "Jenkins project has no such parameter: ")));
        }
    }

    /**
     * Every result built in this class has hasProblem set to true. getMessage appends the name to
     * the reason, which is why the reason texts end in a colon and a space.
     */
    public static class ParameterValidationResult {
        private String name;
        private boolean hasProblem;
        private String reason;

        ParameterValidationResult(String name, boolean hasProblem, String reason) {
            this.name = name;
            this.hasProblem = hasProblem;
            this.reason = reason;
        }

        public String getMessage() {
            return reason + name;
        }

        @Override
        public String toString() {
            return "ParameterValidationResult{" +
                    "name='" + name + '\'' +
                    ", hasProblem=" + hasProblem +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }
}

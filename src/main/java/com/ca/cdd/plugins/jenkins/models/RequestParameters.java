/*
 * Turns endpoint and task property maps into checked settings for Jenkins calls: base URL, either
 * basic credentials or a project token, an optional proxy, project name, timeout, polling delay,
 * build parameters and the unstable-build action. The constructor reads the endpoint map and
 * validates it at once. insertTaskPropertiesAndExecutionContext must be called afterwards to fill
 * the task fields, and timeoutDuration, which isDelayIsLesserThanATimeout needs, is set only
 * there. Invalid input is reported as MalformedTaskInputsException.
 */
package com.ca.cdd.plugins.jenkins.models;

import com.ca.cdd.plugins.jenkins.constants.Constants;
import com.ca.cdd.plugins.jenkins.dto.ManifestBuildParametersHolder;
import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParameters {
    private static final Logger logger = LoggerFactory.getLogger(RequestParameters.class);
    private static final UrlValidator urlValidator = new UrlValidator();

    private String username, password, url, proxyUsername, proxyPassword, proxyUrl, project, token = null;
    /**
     * Starts as an empty map, so the unstable-build action can always be written into it even when
     * the caller supplies no context.
     */
    private Map<String, String> executionContext = new HashMap<>();
    private Long taskExpirationTimestamp, timeoutDuration;
    private Integer delay;
    private List<NameValuePair> buildParameters = null;
    /**
     * Kept when the caller passes a null or empty list of unstable-build actions.
     */
    private String unstableBuildAction = "Failed";

    /**
     * A null or empty map is rejected. Only the exact value "Project Authentication Token" selects
     * token auth. Any other value, including the "Basic" default for a missing key, reads username
     * and password. Proxy settings are read only when useProxy parses as true, which
     * Boolean.valueOf grants only for "true" in any letter case.
     */
    public RequestParameters(Map<String, String> endpointProperties) throws MalformedTaskInputsException {
        if (endpointProperties == null || endpointProperties.isEmpty()) {
            logger.warn("Empty endpoint found while trying to connect.");
            throw new MalformedTaskInputsException("Empty endpoint found while trying to connect.");
        } else {
            this.url = endpointProperties.get("URL");

            String authMethod = endpointProperties.getOrDefault("authentication method", "Basic");
            if (authMethod.equals("Project Authentication Token")){
                this.token = endpointProperties.get("project authentication token");
            } else {
                this.username = endpointProperties.get("username");
                this.password = endpointProperties.get("password");
            }

            if (Boolean.valueOf(endpointProperties.getOrDefault("useProxy", "false"))) {
                String proxyUrl = endpointProperties.get("proxyUrl");
                String proxyUsername = endpointProperties.get("proxyUsername");
                String proxyPassword = endpointProperties.get("proxyPassword");
                setProxyParameters(proxyUrl, proxyUsername, proxyPassword);
            }

            validateRequestParametersEndpointProperties();
        }
    }

    /**
     * Checks run in order and only the first failure is reported: URL, then credentials, then
     * proxy URL. The proxy URL is checked only when one is set.
     */
    private void validateRequestParametersEndpointProperties() throws MalformedTaskInputsException {
        String errorMessage = null;
        if (!hasValidUrl()) {
            errorMessage = "Invalid endpoint url. Could not build project.";
        } else if (!hasValidEndpointParameters()) {
            errorMessage = "Incorrect endpoint authorization parameters. Please check endpoint authorization parameters.";
        } else if (hasProxyConfig() && !urlValidator.isValid(getProxyUrl())) {
            errorMessage = "Proxy endpoint URL is incorrect. Please check the endpoint proxy url.";
        }

        if (errorMessage != null) {
            logger.debug(errorMessage);
            throw new MalformedTaskInputsException(errorMessage);
        }
    }

    /**
     * Fills the task fields on this object and returns it for chaining. A non-empty caller context
     * map replaces the default one and is then written to, gaining an unstableBuildAction entry.
     * The first element of unstableBuildActions wins over the "Failed" default. project is set
     * before timeout and parameters are parsed, so it stays set if those steps throw.
     */
    public RequestParameters insertTaskPropertiesAndExecutionContext(Map<String, String> taskProperties,
                                                                     Map<String, String> executionContext,
                                                                     List<String> unstableBuildActions) throws MalformedTaskInputsException {
        if (taskProperties == null || taskProperties.isEmpty()) {
            logger.warn("Empty task properties found while trying to connect.");

            throw new MalformedTaskInputsException("Empty task properties found while trying to connect.");
        } else {
            String projectName = taskProperties.get("project name");
            if (projectName == null || projectName.isEmpty()) {
                throw new MalformedTaskInputsException("Empty project properties: project name");
            }
            this.project = projectName;

            insertTimeoutAndDelay(taskProperties, executionContext);
            insertBuildParameters(taskProperties);

            if (executionContext != null && !executionContext.isEmpty()) {
                this.executionContext = executionContext;
            }
            if (CollectionUtils.isNotEmpty(unstableBuildActions)){
                unstableBuildAction = unstableBuildActions.get(0);
            }
            this.executionContext.put("unstableBuildAction", unstableBuildAction);

            return this;
        }
    }

    /**
     * A TASK_EXPIRATION_TIMESTAMP in the context is taken as is, and only the duration is
     * computed. Otherwise the expiry is now plus the duration in seconds converted to
     * milliseconds; a duration of 600 gives now + 600000. A non-numeric timestamp throws
     * NumberFormatException to the caller.
     */
    private void insertTimeoutAndDelay(Map<String, String> taskProperties, Map<String, String> executionContext) {
        if (executionContext != null && executionContext.get("TASK_EXPIRATION_TIMESTAMP") != null) {
            long newTimeout = Long.parseLong(executionContext.get("TASK_EXPIRATION_TIMESTAMP"));
            this.taskExpirationTimestamp = newTimeout;
            this.timeoutDuration = getTimeoutDuration(taskProperties);
        } else {
            long newTimeout = getTimeoutDuration(taskProperties);
            this.taskExpirationTimestamp = new Date().getTime() + newTimeout * 1000L;
            this.timeoutDuration = newTimeout;
        }

        // Delay is clamped to the range 0..1800
        Integer newDelay = null;
        // A non-numeric delay also throws NumberFormatException, but the finally block first
        // leaves delay null. A missing or empty delay gives null too.
        try {
            String delayText = taskProperties.get("delay");
            if (StringUtils.isNotEmpty(delayText)) {
                newDelay = Integer.parseInt(delayText);
                if (newDelay < Constants.MINIMAL_DELAY) {
                    newDelay = Constants.MINIMAL_DELAY;
                } else if (newDelay > Constants.MAXIMAL_DELAY) {
                    newDelay = Constants.MAXIMAL_DELAY;
                }
            }
        } finally {
            this.delay = newDelay;
        }
    }

    /**
     * Reads taskExpirationTime in seconds. A missing key uses MAXIMUM_TIMEOUT, and an empty value
     * skips parsing and keeps it. A non-numeric value, or one too large for an int, is caught and
     * also falls back to it. Values outside the minimum and maximum bounds are clamped to the
     * nearer bound.
     */
    private Long getTimeoutDuration(Map<String, String> taskProperties) {
        long newTimeout = Constants.MAXIMUM_TIMEOUT;

        try {
            String timeoutText = taskProperties.getOrDefault("taskExpirationTime", String.valueOf(Constants.MAXIMUM_TIMEOUT));
            if (StringUtils.isNotEmpty(timeoutText)) {
                newTimeout = Integer.parseInt(timeoutText);
                if (newTimeout < Constants.MINIMUM_TIMEOUT) {
                    logger.warn("Timeout lesser than minimum, truncated to minimum value.", newTimeout);
                    newTimeout = Constants.MINIMUM_TIMEOUT;
                } else if (newTimeout > Constants.MAXIMUM_TIMEOUT) {
                    logger.warn("Timeout larger than maximum, truncated to maximum value.", newTimeout);
                    newTimeout = Constants.MAXIMUM_TIMEOUT;
                }
            }
        } catch (NumberFormatException e) {
            logger.warn("Timeout parse exception, truncated to max value(12 hours)", e);
        }

        return newTimeout;
    }

    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY lets the JSON carry a single parameter object where a list is
     * expected. Entries with a null value are dropped. If the parsed holder or its list is null or
     * empty, buildParameters keeps its prior value. If every entry has a null value,
     * buildParameters becomes an empty list. A Jackson parse failure is an IOException and becomes
     * a MalformedTaskInputsException.
     */
    private void insertBuildParameters(Map<String, String> taskProperties) throws MalformedTaskInputsException {
        String buildParameters = taskProperties.get("build parameters");
        if (StringUtils.isNotEmpty(buildParameters)) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
                ManifestBuildParametersHolder buildParametersHolder = mapper.readValue(buildParameters, ManifestBuildParametersHolder.class);
                logger.debug("Got parameters from request: " + buildParametersHolder);

                if (buildParametersHolder != null && buildParametersHolder.getParameter() != null && !buildParametersHolder.getParameter().isEmpty()) {
                    List<NameValuePair> buildParametersList = new ArrayList<>();
                    buildParametersHolder.getParameter()
                            .stream()
                            .filter(x -> x.getValue() != null)
                            .forEach(x -> buildParametersList.add(new BasicNameValuePair(x.getName(), x.getValue())));

                    this.setBuildParameters(buildParametersList);
                }
            } catch (IOException e) {
                logger.debug("Can't set parameters.", e);
                throw new MalformedTaskInputsException("Build parameters are malformed, please check your build parameters.");
            } finally {
                mapper.disable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getProject() {
        return project;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public Long getTaskExpirationTimestamp() {
        return taskExpirationTimestamp;
    }

    public List<NameValuePair> getBuildParameters() {
        return buildParameters;
    }

    private void setBuildParameters(List<NameValuePair> buildParameters) {
        this.buildParameters = buildParameters;
    }

    public Integer getDelay() {
        return delay;
    }

    /**
     * Satisfied by either a complete username and password pair or a token. Nulls and empty
     * strings both count as absent.
     */
    private boolean hasValidEndpointParameters() {
        return hasAuthCredentials() || hasToken();
    }

    /**
     * Any URL starting with "http" passes, https included. Its full form is not checked here,
     * unlike the proxy URL, which goes through UrlValidator.
     */
    private boolean hasValidUrl() {
        return (url != null && !url.isEmpty() && url.startsWith("http"));
    }

    public boolean hasAuthCredentials() {
        return (username != null && password != null && !username.isEmpty() && !password.isEmpty());
    }

    public boolean hasToken() {
        return (token != null && !token.isEmpty());
    }

    public boolean hasBuildParameters() {
        return (buildParameters != null && !buildParameters.isEmpty());
    }

    private void setProxyParameters(String url, String username, String password) {
        this.proxyUrl = url;
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    /**
     * Package-private. RequestContext, in the same package, calls it together with getProxyUrl to
     * build the proxy host.
     */
    boolean hasProxyConfig() {
        return (proxyUrl != null && !proxyUrl.isEmpty());
    }

    public boolean hasProxyAuthCredentials() {
        return (proxyUsername != null && !proxyUsername.isEmpty() &&
                proxyPassword != null && !proxyPassword.isEmpty());
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    String getProxyUrl() {
        return proxyUrl;
    }

    /**
     * A null delay always passes. This requires insertTaskPropertiesAndExecutionContext to have
     * run, because unboxing a null timeoutDuration against a non-null delay throws
     * NullPointerException.
     */
    public boolean isDelayIsLesserThanATimeout() {
        return (delay == null || delay < timeoutDuration);
    }

    public String getUnstableBuildAction() {
        return unstableBuildAction;
    }

    /**
     * Passwords and the token appear only as a placeholder word that tells whether each is set,
     * never as their values. RequestContext puts this text into its debug log.
     */
    @Override
    public String toString() {
        return "RequestParameters{" +
                "username='" + username + '\'' +
                ", password='" + ((password != null && !password.isEmpty()) ? "PSSWD" : "NULL_OR_EMPTY") + '\'' +
                ", url='" + url + '\'' +
                ", proxyUsername='" + proxyUsername + '\'' +
                ", proxyPassword='" + ((proxyPassword != null && !proxyPassword.isEmpty()) ? "PSSWD" : "NULL_OR_EMPTY") + '\'' +
                ", proxyUrl='" + proxyUrl + '\'' +
                ", project='" + project + '\'' +
                ", token='" + ((token != null && !token.isEmpty()) ? "TOKEN" : "NULL_OR_EMPTY") + '\'' +
                ", executionContext=" + executionContext +
                ", taskExpirationTimestamp=" + taskExpirationTimestamp +
                ", timeoutDuration=" + timeoutDuration +
                ", delay=" + delay +
                ", buildParameters=" + buildParameters +
                ", unstableBuildAction=" + unstableBuildAction +
                '}';
    }
}

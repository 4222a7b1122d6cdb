/*
 * Factories for Apache HttpClient ResponseHandler lambdas that turn Jenkins HTTP responses into
 * plugin DTOs and task results. They cover crumbs, connectivity checks, build start, queue
 * polling, task result polling, project lists, stop actions and project parameters. The
 * build-start handler rewrites the Location header into a queue API URL and stores it under
 * QUEUE_URL in a fresh execution context; StopBuildTask later reads that key. Handlers differ on
 * failure: some return null, some return a failure result and some let Jackson or I/O exceptions
 * propagate. The project-list and parameters handlers share the static MAPPER, while the others
 * use the mapper they are given.
 */
package com.ca.cdd.plugins.jenkins.utils;

import com.ca.cdd.plugins.jenkins.dto.JenkinsCrumbHolder;
import com.ca.cdd.plugins.jenkins.dto.JenkinsProjectParametersHolder;
import com.ca.cdd.plugins.jenkins.dto.ProjectListResponse;
import com.ca.cdd.plugins.jenkins.dto.TaskBuildResponse;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.cdd.plugins.jenkins.tasks.ConnectivityTask;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlersUtils {
    private static final Logger logger = LoggerFactory.getLogger(HandlersUtils.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private HandlersUtils() {
    }

    /**
     * Every status except 404 is parsed as a JenkinsCrumbHolder, including error statuses, so a
     * non-JSON body surfaces as an exception from readValue. A 404 yields null.
     */
    static ResponseHandler<JenkinsCrumbHolder> getCrumbsResponseHandler(ObjectMapper mapper) {
        return response -> {
            int status = response.getStatusLine().getStatusCode();
            logger.debug("code:" + response.getStatusLine().getStatusCode());
            if (status != 404) {
                String json = RESTClientUtils.getJsonStringFromResponse(response);
                logger.debug("json:" + json);
                return mapper.readValue(json, JenkinsCrumbHolder.class);
            }
            return null;
        };
    }

    /**
     * A 200 succeeds only when the body mentions "jenkins" in any letter case. A 403 gets a
     * message pointing at the security configuration page, a 404 gets a fixed message, and other
     * statuses get the message built from the response code.
     */
    public static ResponseHandler<ConnectivityResult> getConnectivityResponseHandler(RequestParameters parameters) {
        return response -> {
            int status = response.getStatusLine().getStatusCode();
            logger.debug("Message from remote Jenkins instance returned: " + status);
            ConnectivityResult innerResult;
            if (status == 200) {
                String responseValue = RESTClientUtils.getJsonStringFromResponse(response);
                if (responseValue != null && responseValue.toLowerCase().contains("jenkins"))
                    innerResult = new ConnectivityResult(true, null);
                else
                    innerResult = ConnectivityTask.getFailedConnectivityResult("Could not process request. Please check the url and auth credentials!");
            } else if (status == 403) {
                String errorMessage = " Could not connect to Jenkins server with response: Forbidden.. "
                        + "If you are trying to connect Jenkins with a project token only, please check that anonymous "
                        + "access is enabled in Jenkins. "
                        + "You can select the 'Allow anonymous read access' checkbox in menu: "
                        + "'from root Jenkins page -> Manage Jenkins -> Configure Global Security -> "
                        + "Authorization clause' or by accessing the following link: " + getJenkinsSecurityUrl(parameters);
                innerResult = new ConnectivityResult(false, errorMessage);
            } else if (status == 404) {
                innerResult = new ConnectivityResult(false, "Server returned code: 404 - NOT FOUND.");
            } else {
                innerResult = ConnectivityTask.getFailedConnectivityResult(RESTClientUtils.getErrorResponseMessageFromResponseCode(status, parameters));
            }
            return innerResult;
        };
    }

    private static String getJenkinsSecurityUrl(RequestParameters parameters) {
        // Adds a slash only when needed. A URL ending in /jenkins becomes
        // /jenkins/configureSecurity/, and a URL ending in / becomes /configureSecurity/.
        return parameters.getUrl().endsWith("/") ? parameters.getUrl() + "configureSecurity/" : parameters.getUrl() + "/" + "configureSecurity/";
    }

    /**
     * A missing entity fails before the status is read. A 200 or 201 is turned into a running
     * result that holds the queue URL, and any other status becomes a failure result.
     */
    public static ResponseHandler<ExternalTaskResult> getTaskStartResponseHandler(RequestParameters parameters) {
        return response -> {
            HttpEntity entity = response.getEntity();
            ExternalTaskResult externalTaskResult;
            if (entity == null) {
                logger.error("Failed to build project. No response");
                externalTaskResult = RESTClientUtils.createForFailure("Could not build project", "Could not process request. No response.");
            } else {
                final int responseCode = response.getStatusLine().getStatusCode();
                final Header[] headers = response.getAllHeaders();
                logHeadersAndResponseCode(responseCode, headers);
                if (responseCode == HttpStatus.SC_CREATED || responseCode == HttpStatus.SC_OK) {
                    externalTaskResult = getExternalResultFromGlobalQueue(headers, parameters);
                } else {
                    logger.error("Failed to build project.");
                    externalTaskResult = RESTClientUtils.createForFailure("Could not build project", RESTClientUtils.getErrorResponseMessageFromResponseCode(responseCode, parameters));
                }
            }
            return externalTaskResult;
        };
    }

    /**
     * Any exception while deriving the queue URL becomes a failure result rather than propagating.
     * For example, a missing Location header makes findFirst().get() throw, and a malformed
     * configured URL makes new URL throw.
     */
    private static ExternalTaskResult getExternalResultFromGlobalQueue(Header[] headers, RequestParameters parameters) {
        String publicJenkinsQueryAddr;
        try {
            publicJenkinsQueryAddr = getGlobalQueueBuildUrl(headers, parameters);
        } catch (Exception e) {
            logger.warn("Jenkins did not returned a valid value of the queue build URL.", e.getLocalizedMessage(), e);
            return RESTClientUtils.createForFailure("Could not build project", "Jenkins did not returned a valid value of the queue build URL.");
        }
        return populateDataIntoRunningResponseResult(parameters, publicJenkinsQueryAddr);
    }

    private static void logHeadersAndResponseCode(int responseCode, Header[] headers) {
        StringBuilder builder = new StringBuilder();
        Arrays.stream(headers).forEach(x -> builder.append(" key:[").append(x.getName()).append("] value:[").append(x.getValue()).append("]"));
        logger.debug(String.format("Response: (code:[%s], headers:[%s]", responseCode, builder.toString()));
    }

    private static ExternalTaskResult populateDataIntoRunningResponseResult(RequestParameters parameters, String publicJenkinsQueryAddr) {
        // The context holds only the expiration timestamp and QUEUE_URL; other keys from the
        // request's context are not carried over.
        Map<String, String> executionContext = new HashMap<>();
        executionContext.put("TASK_EXPIRATION_TIMESTAMP", parameters.getTaskExpirationTimestamp().toString());
        logger.debug(String.format("Putting public Jenkins query address to executionContext: [%s]", publicJenkinsQueryAddr));
        executionContext.put("QUEUE_URL", publicJenkinsQueryAddr);

        // Reports a running state with progress 1.0 and the default delay till the next poll,
        // passed to createForRunning.
        return RESTClientUtils.createForRunning("BUILD QUEUED", "Waiting for Jenkins to start a build", 1f, RESTClientUtils.DEFAULT_DELAY_TILL_NEXT_POLL, executionContext);
    }

    /**
     * The host, scheme, port and base path come from the configured Jenkins URL, not from the
     * Location header. Only the part after the last "queue/item/" is kept from the header. For
     * example, a Location ending in queue/item/42/ with a configured path of /jenkins gives
     * <scheme>://<host>[:port]/jenkins/queue/item/42/api/json?tree=executable[url,number],id. If
     * the header has no "queue/item/", split returns the whole value, and that whole value becomes
     * the postfix.
     */
    private static String getGlobalQueueBuildUrl(Header[] headers, RequestParameters parameters) throws Exception {
        String publicJenkinsQueryAddr = Arrays.stream(headers).filter(x -> x.getName().equalsIgnoreCase(HttpHeaders.LOCATION)).findFirst().get().getValue().replaceAll("[\\[\\]]", "");
        logger.debug(String.format("Url of the build in queue from Jenkins: [%s]", publicJenkinsQueryAddr));
        String[] queueStrings = publicJenkinsQueryAddr.split("queue/item/");
        URL url = new URL(parameters.getUrl());
        // URL.getPort returns -1 when the configured URL has no explicit port, so in that case the
        // port is left out of the host.
        Integer port = url.getPort() != -1 ? url.getPort() : null;
        String host = url.getProtocol() + "://" + url.getHost() + (port != null ? ":" + port : "");
        String queuePostfix = queueStrings[queueStrings.length - 1];
        UriBuilder builder = UriBuilder.fromUri(host).path(url.getPath()).path("queue/item/").path(queuePostfix).path("api/json");
        // The tree filter limits the JSON to the executable's url and number and the item id,
        // which are the fields StopBuildTask reads from TaskBuildResponse.
        builder.replaceQueryParam("tree", "executable[url,number],id");
        publicJenkinsQueryAddr = builder.build().toString();
        logger.debug(String.format("Url of the queue concatenated: [%s]", publicJenkinsQueryAddr));
        return publicJenkinsQueryAddr;
    }

    /**
     * Returns null instead of throwing when the response or its entity is absent, when the body is
     * null or empty, or when reading or parsing fails. Failures are only logged.
     */
    public static ResponseHandler<TaskBuildResponse> getTaskWaitingResponseHandler(ObjectMapper mapper) {
        return response -> {
            TaskBuildResponse taskBuildResponse = null;
            String jenkinsQueueProjectBuildJsonResult = null;
            if (response != null && response.getEntity() != null) {
                try {
                    jenkinsQueueProjectBuildJsonResult = RESTClientUtils.getJsonStringFromResponse(response);
                    if (jenkinsQueueProjectBuildJsonResult != null && !jenkinsQueueProjectBuildJsonResult.isEmpty()) {
                        taskBuildResponse = mapper.readValue(jenkinsQueueProjectBuildJsonResult, TaskBuildResponse.class);
                        logger.debug("TaskBuildResponse: " + taskBuildResponse);
                    } else {
                        logger.debug(String.format("jenkinsQueueProjectBuildJsonResult is null or empty: [%s]", jenkinsQueueProjectBuildJsonResult));
                    }
                } catch (Exception e) {
                    logger.error(String.format("Result : [%s]", jenkinsQueueProjectBuildJsonResult), e.getLocalizedMessage(), e);
                }
            } else {
                logger.debug("Response is null or returned HttpEntity is absent, setting jenkinsResponse to null.");
            }
            return taskBuildResponse;
        };
    }

    /**
     * Injects the execution context's unstableBuildAction into the JSON body before deserializing
     * it into an ExternalTaskResult. Jackson stores a null value as a JSON null. A body whose root
     * is not an object fails the ObjectNode cast with a ClassCastException.
     */
    public static ResponseHandler<ExternalTaskResult> getExternalTaskResultResponseHandler(RequestContext context, ObjectMapper mapper) {
        return response -> {
            ObjectNode objectNode = null;
            String body = RESTClientUtils.getJsonStringFromResponse(response);
            ObjectReader reader = mapper.reader();
            JsonNode node = reader.readTree(body);
            if (node != null) {
                objectNode = (ObjectNode) node;
                if (objectNode != null) {
                    objectNode.put("unstableBuildAction", context.getRequestParameters().getExecutionContext().get("unstableBuildAction"));
                    logger.debug("Updating Response Node with unstable build action as [{}].", objectNode.get("unstableBuildAction"));
                }
                body = node.toString();
            }

            ExternalTaskResult result = mapper.readValue(body, ExternalTaskResult.class);

            // Overwrites the deserialized context with the request's context, so the result keeps
            // BUILD_URL and the other keys that concatenateBuildUrlIntoResponse reads next.
            result.setExecutionContext(context.getRequestParameters().getExecutionContext());
            concatenateBuildUrlIntoResponse(result, context);
            return result;
        };
    }

    private static void concatenateBuildUrlIntoResponse(ExternalTaskResult result, RequestContext context) {
        // Only non-RUNNING results get the build link appended to their detailed info, so the link
        // is not added again on each poll while the build is still running.
        if (!result.getExecutionStatus().equals(PollableResult.ExecutionStatus.RUNNING)) {
            String buildUrl = context.getRequestParameters().getExecutionContext().get("BUILD_URL");
            JsonNode jn = new TextNode(result.getDetailedInfo() + String.format("<br/><br/>Build URL: <a href=\"%s\" target=\"_blank\">Click here to open build page</a>", buildUrl));
            result.setDetailedInfo(jn);
        }
    }

    /**
     * Returns null for a null response, for any status other than 200, or when the body can't be
     * deserialized. Each case is only logged.
     */
    public static ResponseHandler<ProjectListResponse> getDynamicValuesOutputResponseHandler() {
        return response -> {
            ProjectListResponse projectListResponse = null;
            if (response == null) {
                logger.error("Could not get projects list. No response.");
            } else {
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    try {
                        String responseBody = RESTClientUtils.getJsonStringFromResponse(response);
                        projectListResponse = MAPPER.readValue(responseBody, ProjectListResponse.class);
                    } catch (Exception e) {
                        logger.error(" Could not deserialize response from Jenkins server.", e);
                    }
                } else {
                    logger.error("Could not process request. Response code: " + responseCode);
                }
            }
            return projectListResponse;
        };
    }

    /**
     * Only a 200 counts as success here, unlike StopBuildTask, which also accepts 302.
     */
    public static ResponseHandler<ExternalTaskResult> getStopActionResponseHandler() {
        return response -> {
            int responseCode = response.getStatusLine().getStatusCode();
            ExternalTaskResult result;
            if (responseCode == HttpStatus.SC_OK) {
                result = RESTClientUtils.createForSuccess("Success.", "Task stop command was sent to Jenkins.");
            } else {
                result = RESTClientUtils.createForFailure("Could not execute requested task.", "Could not process request. Response code: " + responseCode);
            }
            return result;
        };
    }

    /**
     * Does not check the status, so an error body that isn't valid JSON makes readValue throw out
     * of the handler.
     */
    public static ResponseHandler<JenkinsProjectParametersHolder> getProjectBuildParametersResponseHandler() {
        return response -> {
            String responseBody = RESTClientUtils.getJsonStringFromResponse(response);
            JenkinsProjectParametersHolder result = MAPPER.readValue(responseBody, JenkinsProjectParametersHolder.class);
            logger.debug("JenkinsProjectParametersHolder: " + result);
            return result;
        };
    }
}

/*
 * Stops a Jenkins build for an external task, using the BUILD_URL or QUEUE_URL entry in the
 * request's execution context. executeAction turns the task inputs into request parameters and a
 * RequestContext, then hands the context to stopJenkinsBuild. A build URL is stopped by a POST to
 * its stop endpoint. A queue URL is resolved to a queue id, which is cancelled with a POST; the
 * queue item is then re-read, and if it has an executable, that build is stopped as well. The
 * single RequestContext is reused for every request, so each request step sets its method and URL
 * on the context just before executing.
 */
package com.ca.cdd.plugins.jenkins.tasks;

import com.ca.cdd.plugins.jenkins.dto.TaskBuildResponse;
import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.cdd.plugins.jenkins.utils.HandlersUtils;
import com.ca.cdd.plugins.jenkins.utils.HttpMethod;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopBuildTask {
    private static final Logger logger = LoggerFactory.getLogger(StopBuildTask.class);

    /**
     * Catches any exception from setup or from the stop flow and turns it into a failure result.
     * This includes the RuntimeException thrown when a queue id can't be found, because
     * stopJenkinsBuild only catches IOException and TreeQueryParamNotExistsException.
     */
    public ExternalTaskResult executeAction(ExternalTaskInputs taskInputs) {
        ExternalTaskResult externalTaskResult;
        try {
            RequestParameters parameters = RESTClientUtils.getRequestParametersForExecutionTask(taskInputs);
            RequestContext context = RESTClientUtils.getRequestContext(parameters);
            externalTaskResult = stopBuild(context);
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage(), e);
            externalTaskResult = RESTClientUtils.createForFailure("Please check endpoint or project properties.", e.getLocalizedMessage());
        }
        return externalTaskResult;
    }

    private ExternalTaskResult stopBuild(RequestContext context) {
        return stopJenkinsBuild(context);
    }

    private ExternalTaskResult stopJenkinsBuild(RequestContext context) {
        RequestParameters requestParameters = context.getRequestParameters();
        final Map<String, String> executionContext = requestParameters.getExecutionContext();
        String buildUrl = executionContext.get("BUILD_URL");
        String queueUrl = executionContext.get("QUEUE_URL");
        try {
            boolean buildStopped = false;
            // BUILD_URL takes precedence over QUEUE_URL. If both are empty, buildStopped stays
            // false and a failure result is returned whose message contains the null or empty
            // build URL.
            if (StringUtils.isNotEmpty(buildUrl)) {
                buildStopped = stopBuild(context, buildUrl);
            } else if (StringUtils.isNotEmpty(queueUrl)) {
                buildStopped = removeBuildFromQueue(context, queueUrl);
            }
            if (buildStopped) return ExternalTaskResult.createResponseForFinished("Finished", "Build stopped");
            else return ExternalTaskResult.createResponseForFailure("Failed", "Failed to stop build build url " + buildUrl);
        } catch (TreeQueryParamNotExistsException e) {
            // A missing tree query parameter is reported as an internal plug-in error, and the
            // exception message is passed through as the detail.
            logger.error("Failed to stop build jenkins url ='{}' queue url ='{}' build url ='{}', due to = '{}'", requestParameters.getUrl(), queueUrl, buildUrl, "Internal plug-in server error: Could not execute requested task" + e.getMessage(), e);
            return ExternalTaskResult.createResponseForFailure("Internal plug-in server error: Could not execute requested task", e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to stop build jenkins url ='{}' queue url ='{}' build url ='{}', due to = '{}'", requestParameters.getUrl(), queueUrl, buildUrl, e.getMessage(), e);
            return ExternalTaskResult.createResponseForFailure("Failed", "Failed to stop build in jenkins");
        }
    }

    /**
     * Appends a "stop" path segment to the build URL, so a build URL ending in /job/x/42/ becomes
     * /job/x/42/stop. It returns true when the POST answers 200 or 302 and false for any other
     * status.
     */
    private boolean stopBuild(RequestContext context, String buildUrl) throws IOException, TreeQueryParamNotExistsException {
        String stopBuildUrl = UriBuilder.fromUri(buildUrl).path("stop").build().toASCIIString();
        RESTClientUtils.setRequestToContext(context, HttpMethod.POST, RESTClientUtils.addTreeParamIfNotExists(stopBuildUrl), true);
        logger.info("try to stop build with url = '{}'", stopBuildUrl);

        return RESTClientUtils.executeRequest(context, response -> {
            final int statusCode = response.getStatusLine().getStatusCode();
            logger.info("Stop build request finished with status = '{}'", statusCode);
            return statusCode == 200 ||
                    statusCode == 302;
        });
    }

    private boolean removeBuildFromQueue(RequestContext context, String queueUrl) throws IOException, TreeQueryParamNotExistsException {
        RequestParameters requestParameters = context.getRequestParameters();
        TaskBuildResponse jenkinsResponse = getJobInfo(context, queueUrl);
        // A missing response or a missing id means the queue item can't be cancelled. The
        // RuntimeException thrown here propagates out of stopJenkinsBuild to executeAction.
        if (jenkinsResponse != null && jenkinsResponse.getId() != null) {
            String cancelBuildUrl = buildCancelBuildUrl(requestParameters.getUrl(), jenkinsResponse.getId());
            RESTClientUtils.setRequestToContext(context, HttpMethod.POST, RESTClientUtils.addTreeParamIfNotExists(cancelBuildUrl), true);
            // A refused cancel fails the stop, unless the follow-up lookup finds the build started.
            boolean cancelled = RESTClientUtils.executeRequest(context, response -> {
                final int statusCode = response.getStatusLine().getStatusCode();
                logger.info("Stop build request finished with status = '{}'", statusCode);
                return statusCode == 200 ||
                        statusCode == 302;
            });
            // The queue item is looked up again after the cancel. If the item has gained an
            // executable, the cancel result is discarded and the outcome depends only on stopping
            // that executable's build URL.
            final TaskBuildResponse jobInfo = getJobInfo(context, queueUrl);
            if (jobInfo != null && jobInfo.getExecutable() != null) {
                TaskBuildResponse.JenkinsBuildUrl executable = jobInfo.getExecutable();
                return stopBuild(context, executable.getUrl());
            } else return cancelled;
        } else {
            throw new RuntimeException("Could not find queue id for queue url" + queueUrl);
        }
    }

    /**
     * Sends a GET to the queue URL and parses the response with the waiting handler. That handler
     * returns null for a missing entity, an empty body or unparseable JSON, which is why callers
     * must check for null.
     */
    private TaskBuildResponse getJobInfo(RequestContext context, String queueUrl) throws IOException, TreeQueryParamNotExistsException {
        RESTClientUtils.setRequestToContext(context, HttpMethod.GET, RESTClientUtils.addTreeParamIfNotExists(queueUrl), false);
        ResponseHandler<TaskBuildResponse> handler = HandlersUtils.getTaskWaitingResponseHandler(RESTClientUtils.getMapper());
        return RESTClientUtils.executeRequest(context, handler);
    }

    /**
     * For a Jenkins URL with path /jenkins and id 17, this yields
     * <base>/jenkins/queue/cancelItem?id=17.
     */
    private String buildCancelBuildUrl(String jenkinsUrl, Long jobId) {
        return UriBuilder.fromUri(jenkinsUrl)
                .path("/queue/cancelItem")
                .queryParam("id", jobId)
                .build().toString();
    }
}

package com.ca.cdd.plugins.jenkins.tasks;

import com.ca.cdd.plugins.jenkins.dto.JenkinsProjectParametersHolder;
import com.ca.cdd.plugins.jenkins.dto.TaskBuildResponse;
import com.ca.cdd.plugins.jenkins.exception.TimeoutEventException;
import com.ca.cdd.plugins.jenkins.exception.TimeoutLesserThanDelayException;
import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.exception.UnknownBuildParameterException;
import com.ca.cdd.plugins.jenkins.models.BuildParametersHolder;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.cdd.plugins.jenkins.utils.HandlersUtils;
import com.ca.cdd.plugins.jenkins.utils.HttpMethod;
import com.ca.cdd.plugins.jenkins.utils.JenkinsUtil;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunBuildTask {
    private static final Logger logger = LoggerFactory.getLogger(RunBuildTask.class);

    public ExternalTaskResult executeAction(ExternalTaskInputs taskInputs) {
        /*
         * Get request parameters or throw an error if parameter is incorrect.
         */
        ExternalTaskResult externalTaskResult;
        try {

            final RequestParameters parameters = RESTClientUtils.getRequestParametersForExecutionTask(taskInputs);
            final RequestContext context = RESTClientUtils.getRequestContext(parameters);
            /*
            Starting new Build Task, Getting BUILD QUEUE URL, Getting BUILD URL
            */
            externalTaskResult = runBuild(context);
            /*
            Handle on build timeout event
            */
        } catch (TimeoutEventException e) {
            return RESTClientUtils.createForFailure("Could not build project", "Build task request timeout; Jenkins did not complete the job. To prevent this message, try to set the \"Task Expiration Timeout\" parameter to higher value.");
        } catch (TimeoutLesserThanDelayException e) {
            return RESTClientUtils.createForFailure("Please check endpoint or project properties.", "You have defined a timeout value that is less than a delay. This means that build timeout will always occur. Please check your project build properties.");
        } catch (UnknownBuildParameterException e) {
            final String shortMsg = "Invalid or missing parameters; check either the 'Build Parameters' field in this CDD task or the parameterized build project properties in Jenkins.";
            return RESTClientUtils.createForFailure(shortMsg, e.getMessage());
        } catch (Exception e) {
            // Only this generic branch logs the exception; the specific branches above return
            // their messages without logging.
            logger.warn(e.getLocalizedMessage(), e);
            externalTaskResult = RESTClientUtils.createForFailure("Please check endpoint or project properties.", "Please check endpoint or project properties.");
        }

        // A missing or non-"true" property parses as false; the deployment change is applied only
        // to a SUCCESS result, so RUNNING and failure results are returned unchanged.
        final boolean setAsDeploymentFlag = Boolean.parseBoolean(taskInputs.getTaskProperties().get("setAsDeploymentTask"));
        final String buildStatus = externalTaskResult.getStatus();
        if (setAsDeploymentFlag && "SUCCESS".equals(buildStatus)) {
            externalTaskResult = JenkinsUtil.setDeploymentChange(
                    taskInputs,
                    externalTaskResult
            );
        }

        return externalTaskResult;
    }

    private ExternalTaskResult runBuild(RequestContext context) throws TimeoutLesserThanDelayException, TimeoutEventException, UnknownBuildParameterException {
        final RequestParameters requestParameters = context.getRequestParameters();
        // Validation runs on every polling call, not only the first, so the expiration timestamp
        // is checked again each time this task is re-entered.
        validateRequestParameters(requestParameters);

        //Starting new Build Task, Getting BUILD QUEUE URL, Getting BUILD URL
        //Else branch check is it starting new task or not.
        //Then check is it waiting for the new task or not.
        //Then runs a checking how build is going on, comparing with timeout
        if (requestParameters.getExecutionContext().containsKey("BUILD_URL")) {
            return getBuildTaskProgress(context);
        } else if (requestParameters.getExecutionContext().containsKey("QUEUE_URL")) {
            //execution context contains QUEUE URL.
            return waitForBuildToStart(context);
        } else {
            //execution context does not contain any URLs, so we trigger a task and wait for QUEUE URL.
            return startNewBuildTask(context);
        }
    }

    private void validateRequestParameters(RequestParameters parameters) throws TimeoutEventException, TimeoutLesserThanDelayException {
        // When the delay is not less than the timeout, the task is rejected before any request is
        // sent to Jenkins.
        if (!parameters.isDelayIsLesserThanATimeout()) {
            logger.warn("You have defined a timeout value that is less than a delay. This means that build timeout will always occur. Please check your project build properties.");
            throw new TimeoutLesserThanDelayException();
        }

        //Check if we timeout
        if (new Date().getTime() > parameters.getTaskExpirationTimestamp()) {
            logger.warn("Build task request timeout; Jenkins did not complete the job. To prevent this message, try to set the \"Task Expiration Timeout\" parameter to higher value.");
            throw new TimeoutEventException();
        }
    }

    private ExternalTaskResult startNewBuildTask(RequestContext context) throws UnknownBuildParameterException {
        ExternalTaskResult externalTaskResult;
        //check user parameters - throw exception during the validation process
        //check jenkins parameters types.

        //if error - throw 'invalid user parameters' exception with the detailed message about this.
        try {
            // The project's parameter definitions are fetched and checked before the build is
            // triggered, so invalid parameters never start a build.
            validateJenkinsBuildParameters(context);

            //otherwise - continue on.
            final String taskBuildUrl = concatenateTaskBuildUrl(context.getRequestParameters());
            //setting up the request to start the task on Jenkins.
            final HttpPost post = (HttpPost) RESTClientUtils.setRequestToContext(context, HttpMethod.POST, RESTClientUtils.addTreeParamIfNotExists(taskBuildUrl), false);

            //adding the Entity from arguments to the request.
            RESTClientUtils.setHttpEntityToRequest(post, context);

            //creating the response handler to get response object from Jenkins.
            final ResponseHandler<ExternalTaskResult> handler = HandlersUtils.getTaskStartResponseHandler(context.getRequestParameters());

            //making an execution of the request and handling the response from it.
            externalTaskResult = RESTClientUtils.executeRequest(context, handler);
        } catch (final UnknownBuildParameterException e) {
            // re-throw exception
            throw e;
        } catch (final JsonParseException jpe) {
            logger.error("Could not build project Error: " + jpe.getLocalizedMessage(), jpe);

            // A JsonParseException whose message contains the 503 blocking text is reported as a
            // missing "tree" parameter; any other parse failure is reported as an unknown project
            // name.
            externalTaskResult = null != jpe.getMessage() &&
                    jpe.getMessage().contains("Error 503 This kind of request is currently being blocked by an administrator") ?
                    RESTClientUtils.createForFailure("Could not build project", "Please specify \"tree\" query parameters") :
                    RESTClientUtils.createForFailure("Could not build project", "The project name does not exist. Please enter a valid project name.");
        } catch (TreeQueryParamNotExistsException e) {
            logger.error(e.getMessage());
            externalTaskResult = RESTClientUtils.createForFailure("Internal plug-in server error: Could not execute requested task", e.getMessage());
        } catch (final Exception e) {
            logger.error("Could not build project Error: " + e.getLocalizedMessage(), e);
            externalTaskResult = RESTClientUtils.createForFailure("Could not build project", "Could not execute http request : Possible timeout. Please check your Jenkins instance and its connection.");
        }

        return externalTaskResult;
    }

    private void validateJenkinsBuildParameters(RequestContext context) throws Exception {
        final JenkinsProjectParametersHolder jenkinsTaskData = getBuildParametersFromJenkins(context);
        final List<BuildParametersHolder.ParameterValidationResult> results = jenkinsTaskData.getBuildParametersHolder().validateParametersList(
                context.getRequestParameters().getBuildParameters()
        );

        // Every validation message is joined with "<br/>" so that all of the problems are reported
        // at once; for example, two errors give "a<br/>b<br/>".
        if (!results.isEmpty()) {
            //some errors in parameters
            final StringBuilder errorBuilder = new StringBuilder();
            results.forEach(x -> errorBuilder.append(x.getMessage()).append("<br/>"));
            throw new UnknownBuildParameterException(errorBuilder.toString());
        }
    }

    private JenkinsProjectParametersHolder getBuildParametersFromJenkins(RequestContext context) throws Exception {
        //Adding tree query parameter
        //Setting up parameters to get from Jenkins
        final String taskParametersUrl = concatenateTaskBuildParametersValidationUrl(context.getRequestParameters());
        // This reuses the same context that startNewBuildTask later sets up for the POST, so the
        // two requests run one after the other in a fixed order.
        RESTClientUtils.setRequestToContext(context, HttpMethod.GET, taskParametersUrl, false);

        //preparing response handler for the mapped parameters response.
        final ResponseHandler<JenkinsProjectParametersHolder> jenkinsProjectResponseHandler = HandlersUtils.getProjectBuildParametersResponseHandler();

        return RESTClientUtils.executeRequest(context, jenkinsProjectResponseHandler);
    }

    private ExternalTaskResult waitForBuildToStart(RequestContext context) {
        ExternalTaskResult externalTaskResult = null;
        boolean treeQueryParamNotExists = false;
        //we have a project name and we have to query the url via GET
        //every time this method is called.

        try {
            //first we make a request
            RESTClientUtils.setRequestToContext(context, HttpMethod.GET, context.getRequestParameters().getExecutionContext().get("QUEUE_URL"), false);

            //second we handle the response and get the response object
            //then verify the response, if it is running or started
            final ResponseHandler<TaskBuildResponse> handler = HandlersUtils.getTaskWaitingResponseHandler(RESTClientUtils.getMapper());

            final TaskBuildResponse jenkinsResponse = RESTClientUtils.executeRequest(context, handler);
            logger.debug("TaskBuildResponse: " + jenkinsResponse);
            externalTaskResult = getWaitingResult(context, jenkinsResponse);
        } catch (final ProcessingException p) {
            logger.error("Could not get headers or send request to " + context.getRequestParameters().getExecutionContext().get("QUEUE_URL"));
        } catch (final TreeQueryParamNotExistsException e) {
            treeQueryParamNotExists = true;
            logger.error("Internal plug-in server error: Could not execute requested task:" + e.getMessage());
        } catch (final Exception e) {
            // The exception is not logged here, and the message ends without a URL.
            logger.error("Could not read url value of the project builds query from: ");
        } finally {
            // The result is still null when any of the catch branches ran, so this fallback
            // converts those exceptions into a failure result. The first message is used only when
            // the tree parameter was missing.
            if (externalTaskResult == null) {
                externalTaskResult = treeQueryParamNotExists ?
                        RESTClientUtils.createForFailure("Internal plug-in server error: Could not execute requested task", "Please include \"tree\" query parameter while making a REST call to Jenkins. " +
                                "CloudBees Request Filter Plugin is used to control the amount of data that is " +
                                "returned by REST calls to CloudBees. All REST calls to CloudBees must " +
                                "include a tree query parameter. This allows customers to comply with " +
                                "their organization performance and security guidelines. Please see <a href=\\\"https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls\\\">" +
                                "https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls</a>"
                        ) :
                        RESTClientUtils.createForFailure("Could not build project", "Could not get build task query url from response. Possible timeout. Please check your Jenkins instance and its connection.");
            }
        }

        return externalTaskResult;
    }

    private ExternalTaskResult getWaitingResult(RequestContext context, TaskBuildResponse jenkinsResponse) {
        //if the response is null or if task not started yet - return running status.
        if (jenkinsResponse == null || jenkinsResponse.getExecutable() == null) {
            logger.debug("Task is not started yet, waiting for task to start.");
            // Returning RUNNING keeps the stored execution context, so QUEUE_URL is still set on
            // the next call and this queue polling repeats until Jenkins assigns an executable.
            return RESTClientUtils.createForRunning("WAITING TO START", "Waiting for Jenkins to start a build", 1f, RESTClientUtils.DEFAULT_DELAY_TILL_NEXT_POLL, context.getRequestParameters().getExecutionContext());
        } else {
            //we clearly know that task is started and we can start monitoring the task of the build.
            logger.debug("Task is started, so responding with execution ID of build.");
            return getExternalResultFromProjectBuild(jenkinsResponse, context);
        }
    }

    private ExternalTaskResult getBuildTaskProgress(RequestContext context) {
        //get information about task.
        //if complete - success
        //if failed - failure
        //if doing - progressing

        //task on jenkins is already running and consists of 2 steps;
        //first one is the query waiting,
        //second is the build process itself
        //this method handles build process data and response.
        logger.info("Getting build task progress");

        final String urlPath = context.getRequestParameters().getExecutionContext().get("BUILD_URL");
        // The tree filter restricts the response to the fields the progress handler reads;
        // replaceQueryParam overwrites any tree value already in the stored URL rather than adding
        // a second one.
        final String buildUrl = UriBuilder.fromUri(urlPath)
                .path("api/json")
                .replaceQueryParam("tree", "id,building,result,timestamp,duration,estimatedDuration")
                .build()
                .toASCIIString();

        // Each branch below assigns result; any other exception not caught here propagates to
        // executeAction.
        ExternalTaskResult result;
        try {
            //make a request to query build URL and get response from it.
            RESTClientUtils.setRequestToContext(context, HttpMethod.GET, buildUrl, false);

            //creating response handler that consumes response from jenkins and creates external task result.
            final ResponseHandler<ExternalTaskResult> handler = HandlersUtils.getExternalTaskResultResponseHandler(context, RESTClientUtils.getMapper());
            result = RESTClientUtils.executeRequest(context, handler);
        } catch (final ProcessingException p) {
            // The message has one "{}"-free string plus extra arguments, so only the first string
            // and the exception are effectively logged.
            logger.error("Error during request execution; probably a connection timeout. : " + buildUrl, p.getLocalizedMessage(), p);
            result = RESTClientUtils.createForFailure("Could not build project", "Could not execute http request  : " + buildUrl + " Possible timeout. Please check your Jenkins instance and its connection.");
        } catch (final TreeQueryParamNotExistsException e) {
            logger.error("Internal plug-in server error: Could not execute requested task:" + e.getMessage());
            result = RESTClientUtils.createForFailure("Internal plug-in server error: Could not execute requested task", e.getMessage());
        } catch (IOException e) {
            //if build is not done, we have different json object in response, than if it is failing or running.
            //that is why we can get an exception trying to de-serialize one of them.
            //thus we don't know if it is a successful build.json object or failing.

            logger.error("Can't deserialize response.");
            result = RESTClientUtils.createForFailure("Could not build project", " Could not deserialize response from Jenkins server.");
        }

        return result;
    }


    private void insertProjectNameIntoUrlBuilder(UriBuilder builder, RequestParameters parameters) {

        // A project name with folders is split on "/", and each segment is prefixed with "job/".
        // For example, "a/b" becomes "job/a/job/b".
        if (parameters.getProject().contains("/")) {
            logger.debug("Project name contains signs of folders, concatenating project Url with folders appending.");
            final String[] projectNameEntries = parameters.getProject().split("/");

            for (final String nameEntry : projectNameEntries) {
                builder.path("job/").path(nameEntry);
            }

        } else {
            builder.path("job/").path(parameters.getProject());
        }
    }

    private ExternalTaskResult getExternalResultFromProjectBuild(TaskBuildResponse jenkinsResponse, RequestContext context) {
        String url = null;
        try {
            //build url is taken from the 'executable' of the queue response.
            url = getRunningProjectBuildUrl(jenkinsResponse, context.getRequestParameters());
            // Storing BUILD_URL in the execution context switches the next call into
            // getBuildTaskProgress, because runBuild checks BUILD_URL before QUEUE_URL.
            context.getRequestParameters().getExecutionContext().put("BUILD_URL", url);

            return RESTClientUtils.createForRunning("BUILD STARTED", "Build has been started", 2f, RESTClientUtils.DEFAULT_DELAY_TILL_NEXT_POLL, context.getRequestParameters().getExecutionContext());
        } catch (Exception e) {
            logger.error("Failed to make request to a '{}' due to = '{}'", url, e.getMessage(), e);
        }
        // Reached only when building the URL throws; a failure result is returned instead of
        // propagating the exception.
        return RESTClientUtils.createForFailure("Could not build project", "Failed to build project");
    }

    private String getRunningProjectBuildUrl(TaskBuildResponse taskBuildResponse, RequestParameters parameters) {
        //Url specified at configuration parameters.
        final UriBuilder builder = UriBuilder.fromUri(parameters.getUrl());

        insertProjectNameIntoUrlBuilder(builder, parameters);
        //adding project number of build.
        builder.path(String.valueOf(taskBuildResponse.getExecutable().getNumber()));
        //creating the final url of the project build.
        final String result = builder.build().toString();
        logger.debug(String.format("Url of the build api from Jenkins: [%s], but concatenated url: [%s]", taskBuildResponse.getExecutable().getUrl(), result));
        return result;
    }

    private String concatenateTaskBuildUrl(RequestParameters parameters) {
        //Url specified at configuration parameters.
        final UriBuilder builder = UriBuilder.fromUri(parameters.getUrl());

        insertProjectNameIntoUrlBuilder(builder, parameters);
        //adding appending string with parameters if exists
        builder.path(parameters.hasBuildParameters() ? "/buildWithParameters" : "/build");

        //adding token if not null. This can be without Build parameters.
        if (parameters.hasToken()) {
            logger.debug("Adding token to the url.");
            // The token is independent of the build parameters and can be added to either
            // endpoint.
            builder.queryParam("token", parameters.getToken());
        }

        if (parameters.getDelay() != null) {
            logger.debug(String.format("Adding delay [%s] to the url.", parameters.getDelay()));
            // The delay is sent with a "sec" suffix; for example, a delay of 5 becomes delay=5sec.
            builder.queryParam("delay", parameters.getDelay() + "sec");
        }

        final String resultUrl = builder.build().toASCIIString();
        //the token is left out of the logged url
        logger.debug(String.format("Project Url concatenation result: [%s]", UriBuilder.fromUri(resultUrl).replaceQueryParam("token").build().toASCIIString()));
        return resultUrl;
    }

    private String concatenateTaskBuildParametersValidationUrl(RequestParameters parameters) {
        //Url specified at configuration parameters.
        final UriBuilder builder = UriBuilder.fromUri(parameters.getUrl());

        insertProjectNameIntoUrlBuilder(builder, parameters);
        builder.path("api/json");
        builder.queryParam("pretty", "true");

        // The tree filter limits the response to parameter definitions; replaceQueryParam leaves a
        // single tree value in the URL.
        builder.replaceQueryParam("tree", "property[parameterDefinitions[name,description,type,defaultParameterValue[value]]]");
        return builder.build().toString();
    }}

package com.ca.cdd.plugins.jenkins.tasks;

import com.ca.cdd.plugins.jenkins.dto.ProjectListResponse;
import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.cdd.plugins.jenkins.utils.HandlersUtils;
import com.ca.cdd.plugins.jenkins.utils.HttpMethod;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectsListTask {

    private static final Logger logger = LoggerFactory.getLogger(ProjectsListTask.class);

    /**
     * Shared instance returned for every empty or missing response; callers must not modify it.
     */
    private static final DynamicValuesOutput EMPTY_DYNAMIC_VALUES_OUTPUT = new DynamicValuesOutput(Collections.emptyList(), 0);

    /**
     * Lists job names containing filter. All failures, including network ones, are rethrown as
     * MalformedTaskInputsException.
     */
    public DynamicValuesOutput getAvailableProjects(final DynamicValuesInput dynamicValuesInput, final String filter) throws MalformedTaskInputsException {

        try {
            RequestParameters requestParameters = new RequestParameters(dynamicValuesInput.getEndPointProperties());

            final RequestContext requestContext = RESTClientUtils.getRequestContext(requestParameters, HttpMethod.GET, concatenateAvailableProjectsUrl(requestParameters.getUrl()), false);

            final ResponseHandler<ProjectListResponse> responseHandler = HandlersUtils.getDynamicValuesOutputResponseHandler();

            final ProjectListResponse projectsDto = RESTClientUtils.executeRequest(requestContext, responseHandler);

            // Only for the debug log; a null response still flows on and yields the empty output.
            String projListResponse = projectsDto == null ? "" : projectsDto.toString();

            logger.debug("ProjectListResponse: " + projListResponse);

            return getDynamicValuesOutput(projectsDto, filter);

        } catch (Exception e) {
            String errorMessage;
            // A missing tree parameter keeps its own message; every other exception is prefixed
            // "Unknown error: ".
            if(e instanceof TreeQueryParamNotExistsException) {
                errorMessage = "Internal plug-in server error: Could not execute requested task:" + e.getMessage();
            }
            else {
                errorMessage = "Unknown error: " + e.getLocalizedMessage();
            }

            logger.warn(errorMessage);
            throw new MalformedTaskInputsException(errorMessage);
        }
    }

    /**
     * Concatenates given baseUrl with path to get projects list from jenkins.
     *
     * @param baseUrl Base url of Jenkins.
     * @return URL of projects list resource form given Jenkins.
     * @throws URISyntaxException If the base url cannot be parsed.
     */
    private String concatenateAvailableProjectsUrl(String baseUrl) throws URISyntaxException {

        // The base URL is passed through getPath before /api/json is appended, unlike the
        // connectivity URL.
        baseUrl = RESTClientUtils.getPath(baseUrl);

        final UriBuilder uriBuilder = UriBuilder.fromUri(baseUrl);
        uriBuilder.path("/api/json");
        // queryParam appends rather than replaces, so a tree parameter already on the base URL
        // would be sent twice. The field list limits each job to name, url and color.
        uriBuilder.queryParam("tree", "jobs[name,url,color]");
        return uriBuilder.build().toASCIIString();
    }

    /**
     * Disassembles {@link ProjectListResponse} and creates proper {@link DynamicValuesOutput} with names and results count.
     *
     * @param projectListResponse Parsed response of GET projects request to Jenkins.
     * @param filter Text that a project name must contain.
     * @return Dynamic values with the matching project names and their count.
     */
    private DynamicValuesOutput getDynamicValuesOutput(final ProjectListResponse projectListResponse, final String filter) {
        // Null response, null list and empty list all map to the same zero-count output.
        if (    projectListResponse == null
                    ||
                projectListResponse.getJobs() == null
                    ||
                projectListResponse.getJobs().isEmpty()
        ) {
            return EMPTY_DYNAMIC_VALUES_OUTPUT;
        }

        final DynamicValuesOutput dynamicValuesOutput = new DynamicValuesOutput();
        final List<SerializablePair> values = new ArrayList<>();

        // Folders are skipped; jobs without a class are kept only if they have a color
        projectListResponse.getJobs().forEach(e -> {
            // filter must be non-null, or contains throws and getAvailableProjects reports it as
            // an unknown error. An empty filter matches every name, and a null job name also
            // throws.
            if( null == e.getProjectClass() && null != e.getColor()  && e.getName().contains(filter)) {
                values.add(new SerializablePair(e.getName(), e.getName()));

            }
            else if ( null != e.getProjectClass() && !e.getProjectClass().equals("com.cloudbees.hudson.plugins.folder.Folder") && e.getName().contains(filter)) {
                values.add(new SerializablePair(e.getName(), e.getName()));
            }
        });

        dynamicValuesOutput.setValues(values);
        // The count always equals the number of values kept after filtering.
        dynamicValuesOutput.setNumOfResults(values.size());
        logger.debug("List of projects: " + dynamicValuesOutput.getValues().toString());

        return dynamicValuesOutput;
    }

}

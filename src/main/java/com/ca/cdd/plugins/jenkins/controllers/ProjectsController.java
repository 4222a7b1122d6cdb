package com.ca.cdd.plugins.jenkins.controllers;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.cdd.plugins.jenkins.exception.UnknownBuildParameterException;
import com.ca.cdd.plugins.jenkins.tasks.ProjectsListTask;
import com.ca.cdd.plugins.jenkins.tasks.RunBuildTask;
import com.ca.cdd.plugins.jenkins.tasks.StopBuildTask;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints to run or stop builds and to list projects.
 */

@Path("tasks")
public class ProjectsController {

    private static final Logger logger = LoggerFactory.getLogger(ProjectsController.class);

    /**
     * To Execute Run Build and Stop Build. It depends on the parameter action value.
     *
     * @param action    : string type parameter it could be a 'execute' for Run Build or 'stop' for Stop Build.
     * @param taskInputs :  this is a ExternalTaskInputs. Inputs of the action to perform.
     * @return you will get result as ExternalTaskResult. Result of the action performed.
     * @throws UnknownBuildParameterException : return error if unknown parameter value is found.
     */

    @POST
    @Path("runBuild")
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult executeAction(@QueryParam("action") final String action,
            final ExternalTaskInputs taskInputs) throws UnknownBuildParameterException {

        logger.info("Starting executeAction.");
        // The match ignores case, so "Execute" and "STOP" are accepted as well. A null or unknown
        // action falls through to the failure result.
        if ("execute".equalsIgnoreCase(action)) {
            return new RunBuildTask().executeAction(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {
            return new StopBuildTask().executeAction(taskInputs);
        }

        // An unknown action comes back as a normal failure result, not an exception, so the caller
        // still gets an ExternalTaskResult body.
        logger.warn("Unexpected action: " + action);
        return ExternalTaskResult.createResponseForFailure("Could not execute requested task.", "Unknown command: " + action);
    }

    /**
     * To Get All Available Jenkins projects value according to the filter applied.
     *
     * @param dynamicValuesInput : this is a DynamicValuesInput. Inputs used to fetch the projects.
     * @param filter             : string type parameter value which will be used to filter out the projects.
     * @return : You will get result as DynamicValuesOutput. Result as per the filter value applied.
     * @throws MalformedTaskInputsException : return error if not getting expected value.
     */

    @POST
    @Path("availableProjects")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput availableProjects(final DynamicValuesInput dynamicValuesInput,
            @DefaultValue("") @QueryParam("filter") final String filter) throws MalformedTaskInputsException {

        logger.info("Getting available Jenkins projects...");
        // An absent filter query parameter arrives here as "" because of @DefaultValue, never as
        // null.
        final DynamicValuesOutput output =
                new ProjectsListTask().getAvailableProjects(dynamicValuesInput, filter);
        logger.info("Result: " + output);

        return output;
    }
}

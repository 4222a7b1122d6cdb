/*
 * Turns an UnknownBuildParameterException into an HTTP 400 reply. Because the exception is
 * unchecked, it can come from any resource, such as runBuild. The JSON body is a failure
 * ExternalTaskResult built by RESTClientUtils, with a fixed hint about endpoint or project
 * properties and the exception's localized message.
 */
package com.ca.cdd.plugins.jenkins.controllers;

import com.ca.cdd.plugins.jenkins.exception.UnknownBuildParameterException;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class UnknownBuildParametersExceptionMapper implements ExceptionMapper<UnknownBuildParameterException> {
    private static final Logger logger = LoggerFactory.getLogger(UnknownBuildParametersExceptionMapper.class);

    @Override
    public Response toResponse(UnknownBuildParameterException exception) {
        ExternalTaskResult result = RESTClientUtils.createForFailure("Please check endpoint or project properties.", exception.getLocalizedMessage());
        // The failure result is logged at info level, not error level.
        logger.info(result.toString());
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(result)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}

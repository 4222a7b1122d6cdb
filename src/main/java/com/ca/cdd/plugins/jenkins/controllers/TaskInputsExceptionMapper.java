/*
 * Turns a MalformedTaskInputsException thrown from a JAX-RS resource, such as the project listing
 * endpoint, into an HTTP 400 reply. The JSON body is a PluginErrorDto with code UNEXPECTED and the
 * exception's message.
 */
package com.ca.cdd.plugins.jenkins.controllers;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class TaskInputsExceptionMapper implements ExceptionMapper<MalformedTaskInputsException> {

    private static final Logger logger = LoggerFactory.getLogger(TaskInputsExceptionMapper.class);

    @Override
    public Response toResponse(final MalformedTaskInputsException exception) {
        // The exception is passed as the last argument, so SLF4J logs its stack trace as well as
        // the message.
        logger.error("TaskInputsExceptionMapper caught an exception: [{}]", exception.getMessage(), exception);
        final PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, exception.getMessage());
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(errorDto)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}

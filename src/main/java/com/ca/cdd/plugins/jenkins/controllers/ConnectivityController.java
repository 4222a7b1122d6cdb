package com.ca.cdd.plugins.jenkins.controllers;

import com.ca.cdd.plugins.jenkins.tasks.ConnectivityTask;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Connectivity Test.
 */
@Path("connectivity-test")
public class ConnectivityController {

    private static final Logger logger = LoggerFactory.getLogger(ConnectivityController.class);


    /**
     * To Get Connectivity Test.
     *
     * @param connectivityInput : this is a ConnectivityInput. Inputs required for service connectivity.
     * @return You will get result as ConnectivityResult. Result of service connectivity.
     */
    @POST
    @Path("connect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ConnectivityResult connect(final ConnectivityInput connectivityInput) {
        logger.info("Executing connectivity-test method");
        // A new ConnectivityTask is built per request, so no connection state carries over between
        // calls.
        final ConnectivityResult connectivityResult = new ConnectivityTask().connect(connectivityInput);
        // The full result goes to the info log, so whatever its toString() prints lands in the
        // logs on every call.
        logger.info(String.format("Sending response to CDD: [%s]", connectivityResult.toString()));
        return connectivityResult;
    }
}

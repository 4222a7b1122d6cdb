/*
 * Checks whether a configured server answers by sending it one GET request and turning the outcome
 * into a ConnectivityResult. connect builds RequestParameters from the endpoint properties,
 * derives the probe URL with getConnectivityUrl, and gets a request context and a response handler
 * from the utility classes before executing the request. Any exception thrown in that sequence is
 * caught and converted by getFailedConnectivityResult, so connect returns a failed result instead
 * of propagating the exception.
 */
package com.ca.cdd.plugins.jenkins.tasks;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.cdd.plugins.jenkins.utils.HandlersUtils;
import com.ca.cdd.plugins.jenkins.utils.HttpMethod;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the connectivity task.
 */
public class ConnectivityTask {
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityTask.class);

    /**
     * Connects to given server.
     *
     * @param connectivityInput Input from service:
     * @return Result of connectivity.
     */
    public ConnectivityResult connect(final ConnectivityInput connectivityInput) {
        ConnectivityResult connectivityResult;

        try {
            // Map task parameters and variables to RequestParameters
            final RequestParameters requestParameters = new RequestParameters(connectivityInput.getEndPointProperties());
            // The URL is built from requestParameters, so the endpoint properties must already be
            // mapped at this point; a problem here is handled by the same catch blocks as a failed
            // request.
            final RequestContext requestContext = RESTClientUtils.getRequestContext(requestParameters, HttpMethod.GET, getConnectivityUrl(requestParameters), false);

            // Get response handler for given task
            final ResponseHandler<ConnectivityResult> responseHandler = HandlersUtils.getConnectivityResponseHandler(requestParameters);

            // The handler decides how the HTTP response becomes a ConnectivityResult, so success
            // or failure for a reachable server is determined there, not in this method.
            connectivityResult = RESTClientUtils.executeRequest(requestContext, responseHandler);
        }
        catch (MalformedTaskInputsException e) {
            logger.warn("ConnectivityTask.connect(): Task inputs were malformed.");
            // The exception's localized message is passed through as the failure text, so the
            // result carries the specific input problem rather than a generic message.
            connectivityResult = getFailedConnectivityResult(e.getLocalizedMessage());
        } catch (TreeQueryParamNotExistsException e) {
            logger.warn("ConnectivityTask.connect(): Internal plug-in server error: Could not execute requested task:Please include \"tree\" query parameter while making a REST call to Jenkins. CloudBees Request Filter Plugin is used to control the amount of data that is returned by REST calls to CloudBees. All REST calls to CloudBees must include a tree query parameter. This allows customers to comply with their organization performance and security guidelines. Please see <a href=\\\"https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls\\\">https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls</a>");
            connectivityResult = getFailedConnectivityResult("Internal plug-in server error: Could not execute requested task:Please include \"tree\" query parameter while making a REST call to Jenkins. CloudBees Request Filter Plugin is used to control the amount of data that is returned by REST calls to CloudBees. All REST calls to CloudBees must include a tree query parameter. This allows customers to comply with their organization performance and security guidelines. Please see <a href=\\\"https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls\\\">https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls</a>");
        } catch (Exception e) {
            // This catch must stay after the two specific ones, because Java rejects a general
            // catch placed before its subclasses; it handles any other failure, such as no
            // response from the host, with the fixed "no Jenkins" message.
            logger.warn("ConnectivityTask.connect(): Could not process request. No response. Presuming no Jenkins at requested address. Please, check your Jenkins URL.");
            connectivityResult = getFailedConnectivityResult("Could not process request. No response. Presuming no Jenkins at requested address. Please, check your Jenkins URL.");
        }

        return connectivityResult;
    }

    /**
     * Creates url for connectivity task
     *
     * @param requestParameters Parameters for current request.
     * @return Connectivity URL.
     */
    private String getConnectivityUrl(final RequestParameters requestParameters) {
        return UriBuilder
                .fromUri(requestParameters.getUrl())
                .path("api/json")
                .replaceQueryParam("tree", "nodeDescription")
                .build()
                .toASCIIString();
    }

    /**
     * Factory method of {@link ConnectivityResult} with success = false.
     * @param errorMessage Message which appears in UI.
     * @return Failed result with error message.
     */
    public static ConnectivityResult getFailedConnectivityResult(final String errorMessage) {
        return new ConnectivityResult(false, errorMessage);
    }
}

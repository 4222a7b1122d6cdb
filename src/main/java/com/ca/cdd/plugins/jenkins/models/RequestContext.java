/*
 * Holds one HTTP client setup aimed at a single Jenkins host, built from RequestParameters, and
 * sends requests through it. The constructor resolves the target host and the optional proxy host,
 * then gets the request config, client and client context from RESTClientUtils. addCrumbs may then
 * fetch a crumb header, which addCrumbsToRequest copies onto each outgoing request before
 * executeRequestAndLog sends it. A request whose query lacks a non-empty tree parameter is
 * rejected before anything is sent.
 */
package com.ca.cdd.plugins.jenkins.models;

import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpHost;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContext {
    private static final Logger logger = LoggerFactory.getLogger(RequestContext.class);

    private CloseableHttpClient httpClient;
    private HttpHost targetHost;
    private HttpHost proxyHost = null;
    private RequestConfig requestConfig;
    private HttpClientContext clientContext;
    private RequestParameters requestParameters;
    private HttpRequestBase request;
    /**
     * Header name and value of the crumb. It stays null until addCrumbs runs, and while it is null
     * no crumb header is added.
     */
    private SerializablePair<String, String> crumbsHolder;

    /**
     * requestParameters and requestConfig are assigned before getClient receives this, so both are
     * set when it runs, but clientContext is still null at that point. A proxy host exists only
     * when the parameters carry a non-empty proxy URL.
     */
    public RequestContext(RequestParameters parameters) throws MalformedURLException {
        this.targetHost = RESTClientUtils.getHost(parameters.getUrl(), false);

        if (parameters.hasProxyConfig()) {
            logger.debug("Request parameters have a proxy configuration.");
            this.proxyHost = RESTClientUtils.getHost(parameters.getProxyUrl(), true);
        }

        this.requestParameters = parameters;
        this.requestConfig = RESTClientUtils.getConfig(proxyHost);
        this.httpClient = RESTClientUtils.getClient(this);
        this.clientContext = RESTClientUtils.getHttpClientContext(targetHost);
    }

    /**
     * Returns this so the call can be chained after construction. Calling it again replaces the
     * stored crumb.
     */
    public RequestContext addCrumbs(ObjectMapper mapper) {
        crumbsHolder = RESTClientUtils.getHeaderListWithCrumbs(this, mapper);
        return this;
    }

    public HttpHost getTargetHost() {
        return targetHost;
    }

    public HttpHost getProxyHost() {
        return proxyHost;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public RequestParameters getRequestParameters() {
        return requestParameters;
    }

    public HttpRequestBase getRequest() {
        return request;
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    /**
     * setHeader replaces an existing header of the same name instead of adding a second one. This
     * method works on the request passed in, not on the stored request field.
     */
    public void addCrumbsToRequest(HttpRequestBase request, boolean addApplicationJsonHeader) {
        if (addApplicationJsonHeader) {
            logger.debug("Adding a Content-type: application/json");
            request.setHeader(new BasicHeader("Content-Type", "application/json"));
        }
        if (crumbsHolder != null) {
            logger.debug(String.format("Adding a crumbs header: [%s]: [%s]", crumbsHolder.getKey(), crumbsHolder.getValue()));
            request.setHeader(crumbsHolder.getKey(), crumbsHolder.getValue());
        }
    }

    /**
     * The handler's result is returned as is. An IOException from execution is logged with its
     * cause and rethrown unchanged. Only the argument is sent, never the stored request field.
     */
    public <T> T executeRequestAndLog(HttpRequestBase request, ResponseHandler<T> handler)
            throws IOException, TreeQueryParamNotExistsException {

        // Every REST call must carry a non-empty "tree" query parameter
        if (RESTClientUtils.validateTreeParamExistsWithNonEmptyValue(request.getURI().getQuery())) {
            // The context's toString includes the request parameters with passwords and token
            // masked. The crumb is not part of it.
            logger.debug(String.format("Making a %s request to host:[%s] and url: [%s]. %nContext: [%s]", request, targetHost, request.getURI().toString(), toString()));

            try {
                return httpClient.execute(targetHost, request, handler, clientContext);
            } catch (IOException e) {
                logger.warn(String.format("Can't execute request due to: [%s]", e.getLocalizedMessage()), e);
                throw e;
            }
        } else {
            throw new TreeQueryParamNotExistsException("Please include \"tree\" query parameter while making a REST call to Jenkins. " +
                    "CloudBees Request Filter Plugin is used to control the amount of data that is returned by REST calls to CloudBees. " +
                    "All REST calls to CloudBees must include a tree query parameter. " +
                    "This allows customers to comply with their organization performance and security guidelines. " +
                    "Please see <a href=\\\"https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls\\\">" +
                    "https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls</a>");
        }
    }

    @Override
    public String toString() {
        return "RequestContext{" +
                "httpClient=" + httpClient +
                ", targetHost=" + targetHost +
                ", proxyHost=" + proxyHost +
                ", requestConfig=" + requestConfig +
                ", clientContext=" + clientContext +
                ", requestParameters=" + requestParameters +
                ", request=" + request +
                '}';
    }
}

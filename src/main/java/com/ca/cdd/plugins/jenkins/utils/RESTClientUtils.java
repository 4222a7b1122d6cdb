/*
 * Static helpers for calling a Jenkins server through Apache HttpClient: they build hosts, timeout
 * and proxy configs, clients with basic credentials, and GET or POST requests, and they turn
 * response codes and task states into messages and results. A caller first builds a RequestContext
 * with getRequestContext, which passes the shared mapper to addCrumbs. It then attaches a request
 * with setRequestToContext and runs it with the public executeRequest, which reads the request
 * back from the context. The crumb lookup in getHeaderListWithCrumbs runs through the same context
 * but uses its own GET request. The class's one shared state is the static mapper, which the
 * static block sets up when the class loads. The tree-parameter helpers at the end check and add
 * the Jenkins "tree" query parameter on URLs and query strings.
 */
package com.ca.cdd.plugins.jenkins.utils;

import com.ca.cdd.plugins.jenkins.dto.JenkinsCrumbHolder;
import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.cdd.plugins.jenkins.exception.TreeQueryParamNotExistsException;
import com.ca.cdd.plugins.jenkins.jackson.RunBuildTaskDeserializer;
import com.ca.cdd.plugins.jenkins.models.RequestContext;
import com.ca.cdd.plugins.jenkins.models.RequestParameters;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClientUtils
{
    private static final Logger logger = LoggerFactory.getLogger(RESTClientUtils.class);
    /**
     * Milliseconds (the RequestConfig unit), so 50 seconds; getConfig uses it for the connect,
     * connection-request and socket timeouts.
     */
    private static final int CONNECT_TIMEOUT = 50000;
    public static final int DEFAULT_DELAY_TILL_NEXT_POLL = 1500;
    /**
     * Shared by getRequestContext and getMapper; any ExternalTaskResult it reads goes through
     * RunBuildTaskDeserializer once the static block has run.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Runs when the class loads, so the deserializer is registered before any static method can
     * use or hand out the mapper.
     */
    static
    {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(ExternalTaskResult.class, new RunBuildTaskDeserializer());
        mapper.registerModule(module);
    }

    /**
     * Only static members, so instances are never needed.
     */
    private RESTClientUtils()
    {
    }

    /**
     * Any method other than GET gives a POST. The context's RequestConfig supplies the timeouts
     * and, when set, the proxy.
     */
    private static HttpRequestBase getRequest(HttpMethod method, String urlPath, RequestContext context)
    {
        HttpRequestBase request;
        if(method.equals(HttpMethod.GET))
            request = new HttpGet(urlPath);
        else
            request = new HttpPost(urlPath);

        request.setConfig(context.getRequestConfig());
        logger.debug("Created HttpRequestBase: " + request.toString());

        return request;
    }

    /**
     * The client only gets a credentials provider; a preemptive Basic auth cache is a separate
     * HttpClientContext built by getHttpClientContext.
     */
    public static CloseableHttpClient getClient(RequestContext context)
    {
        CredentialsProvider credsProvider = getCredentialsProvider(context);
        HttpClientBuilder builder = HttpClients.custom();
        return builder.setDefaultCredentialsProvider(credsProvider).build();
    }

    /**
     * Target credentials are added only when the parameters hold them. Proxy credentials are added
     * only when a proxy host exists and proxy credentials are present. With neither, the provider
     * is empty and no authentication is answered.
     */
    private static CredentialsProvider getCredentialsProvider(RequestContext context)
    {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        if (context.getRequestParameters().hasAuthCredentials())
        {
            credsProvider.setCredentials(new AuthScope(context.getTargetHost()),
                    new UsernamePasswordCredentials(context.getRequestParameters().getUsername(), context.getRequestParameters().getPassword()));

            logger.debug(String.format("Sending auth credentials for host: [%s] with username: [%s]",
                    context.getTargetHost(), context.getRequestParameters().getUsername()));
        }

        // Checking for a null proxy host first keeps an AuthScope from being built from a null
        // host.
        if (context.getProxyHost() == null)
            logger.debug("Request parameters do not have a valid proxy credentials, so no proxy authorization will be added.");
        else if(context.getRequestParameters().hasProxyAuthCredentials())
        {
            credsProvider.setCredentials(new AuthScope(context.getProxyHost()),
                    new UsernamePasswordCredentials(context.getRequestParameters().getProxyUsername(), context.getRequestParameters().getProxyPassword()));

            logger.debug(String.format("Sending auth credentials for host: [%s] with username: [%s]",
                    context.getProxyHost(), context.getRequestParameters().getProxyUsername()));
        }

        return credsProvider;
    }

    /**
     * Registering a BasicScheme for the target host in the auth cache makes HttpClient send Basic
     * credentials on the first request instead of waiting for a 401 challenge.
     */
    public static HttpClientContext getHttpClientContext(HttpHost targetHost)
    {
        AuthCache authCache = new BasicAuthCache();
        authCache.put(targetHost, new BasicScheme());
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);
        logger.debug("Created HttpClientContext: " + localContext);
        return localContext;
    }

    public static HttpHost getHost(String baseUrl, boolean isProxy) throws MalformedURLException
    {
        URL url = new URL(baseUrl);
        String protocol = url.getProtocol();
        int port = url.getPort();
        String base = url.getHost();

        HttpHost host;
        if(isProxy)
            host = new HttpHost(base, port);
        else
            host = new HttpHost(base, port, protocol);

        logger.debug(String.format("Create %s HttpHost %s with: base=%s, port=%s, protocol=%s", isProxy ? "proxy" : "standart",
                host.toString(), base, isProxy ? "NO" : port, protocol));
        return host;
    }

    /**
     * EntityUtils reads and consumes the entity stream, so a response body can be read this way
     * only once.
     */
    static String getJsonStringFromResponse(HttpResponse response) throws IOException
    {
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        logger.debug("JSON response: [{}].", jsonResponse);
        return jsonResponse;
    }

    private static String getFullUrl(RequestContext context, String appendix)
    {
        String concatenatedUrl = getValidUrlFromParameters(context.getRequestParameters()) + appendix;
        // restrict the crumb issuer response to the crumb fields
        concatenatedUrl = UriBuilder.fromUri(concatenatedUrl).replaceQueryParam("tree", "crumb,crumbRequestField").build().toASCIIString();

        try
        {
            URL url = new URL(concatenatedUrl);
            return url.toString();
        }
        catch (MalformedURLException e)
        {
            logger.debug("Url was malformed: " + concatenatedUrl, e.getLocalizedMessage(), e);
            return getValidUrlFromParameters(context.getRequestParameters()) + appendix;
        }
    }

    /**
     * The proxy is set on the request config rather than on the client, so each request built from
     * this config goes through it.
     */
    public static RequestConfig getConfig(HttpHost proxyHost)
    {
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(CONNECT_TIMEOUT);

        RequestConfig config;
        if(proxyHost != null)
        {
            config = builder.setProxy(proxyHost).build();
            logger.debug("Adding a proxy in config.");
        }
        else config = builder.build();

        return config;
    }

    private static String getValidUrlFromParameters(RequestParameters parameters)
    {
        if (parameters.getUrl().endsWith("/"))
            return parameters.getUrl();
        else return parameters.getUrl() + "/";
    }

    /**
     * Maps a status code to a user-facing message. 403 and 404 name the project, and 403 also
     * builds a configureSecurity link from the base URL. Any code not listed gets a generic
     * message with the number.
     */
    static String getErrorResponseMessageFromResponseCode(int responseCode, RequestParameters parameters)
    {
        String errorResultMessage;
        switch (responseCode)
        {
            case 403:
                errorResultMessage = "Authentication failed. Project authentication token mismatch or credentials are wrong. Please check the token (if you are using a project authentication token method, otherwise check the authorization credentials) for project: "
                        + parameters.getProject()
                        + ". If you are trying to connect Jenkins with a project token only, please check that anonymous access is enabled in Jenkins. You can select the 'Allow anonymous read access' checkbox in menu: 'from root Jenkins page -> Manage Jenkins -> Configure Global Security -> Authorization clause' or by accessing the following link: "
                        + getValidUrlFromParameters(parameters) + "configureSecurity/";
                break;

            case 500:
                errorResultMessage = "Server returned code: 500 - INTERNAL SERVER ERROR. This is possibly due to sending parameters to non-parametrized build. Please check the parameters in Jenkins and your phase task.";
                break;
            case 400:
                errorResultMessage = "Server returned code: 400 - BAD REQUEST. This is possibly due to sending empty or malformed parameters to a parametrized build. Please check the parameters in Jenkins and your phase task.";
                break;
            case 404:
                errorResultMessage = "Server returned code: 404 - NOT FOUND. This is due to either wrong project name or wrong server url. Please check that project exists in Jenkins: "
                        + parameters.getProject();
                break;
            case 401:
                errorResultMessage = "Server returned code: 401 - UNAUTHORIZED. Jenkins server has restricted connection with your credentials. Please check validity of your authentication credentials.";
                break;
            case 407:
                errorResultMessage = "Server returned code: 407 - PROXY AUTHORIZATION FAIL. That may be due to wrong proxy authorization credentials. Please check your proxy connection and proxy credentials.";
                break;
            default:
                errorResultMessage = "Could not process request. Response code: " + responseCode;
                break;
        }

        return errorResultMessage;
    }

    public static String getPath(String fullUrl) throws URISyntaxException
    {
        URI uri = new URI(fullUrl);
        String target = uri.getPath();
        logger.debug(String.format("Returning path [%s] from full URL: [%s]", target, fullUrl));
        return target;
    }

    /**
     * Returns null when the crumb request gives no holder, fails with IOException, or raises
     * TreeQueryParamNotExistsException. Callers must treat null as "no crumb header". The mapper
     * used is the argument, not the shared static one.
     */
    public static SerializablePair<String, String> getHeaderListWithCrumbs(RequestContext context, ObjectMapper mapper)
    {
        logger.debug("Requesting crumbs algorithm.");
        SerializablePair<String, String> crumbs = null;
        // The appendix has no leading slash because getFullUrl guarantees the base ends with one.
        String url = getFullUrl(context, "crumbIssuer/api/json");
        HttpRequestBase get = getRequest(HttpMethod.GET, url, context);
        try
        {
            ResponseHandler<JenkinsCrumbHolder> handler = HandlersUtils.getCrumbsResponseHandler(mapper);
            JenkinsCrumbHolder crumbHolder = executeRequest(context, get, handler);

            logger.debug("Crumbs from Jenkins: " + crumbHolder);
            if (crumbHolder != null)
            {
                crumbs = new SerializablePair<>(crumbHolder.getName(), crumbHolder.getValue());
                logger.debug("Crumb header present in response, inserting it into headers list.");
            }

        } catch(TreeQueryParamNotExistsException e)
        { logger.warn("Internal plug-in server error: Could not execute requested task:" + e.getMessage()); }
        catch(IOException e)
        { logger.info("Could not get headers - crumb algorithm is disabled."); }

        return crumbs;
    }

    /**
     * This overload returns a context with no request attached; setRequestToContext must run
     * before the public executeRequest can be used.
     */
    public static RequestContext getRequestContext(RequestParameters parameters) throws MalformedURLException
    {
        return new RequestContext(parameters).addCrumbs(mapper);
    }

    public static RequestContext getRequestContext(RequestParameters parameters, HttpMethod method, String urlPath,
                                                   boolean addApplicationJsonHeader) throws MalformedURLException
    {
        // Crumbs are added before the request is created, because setRequestToContext immediately
        // copies crumb headers onto the new request.
        RequestContext context = new RequestContext(parameters).addCrumbs(mapper);
        setRequestToContext(context, method, urlPath, addApplicationJsonHeader);
        return context;
    }

    /**
     * Reads the inputs' endpoint properties, task properties and execution context, and builds the
     * request parameters from them.
     */
    public static RequestParameters getRequestParametersForExecutionTask(ExternalTaskInputs taskInputs) throws MalformedTaskInputsException
    {
        Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        Map<String, String> executionContext = taskInputs.getExecutionContext();

        // "Failed" is always appended, so the list ends with it whether or not it was configured.
        // For example, ["Unstable"] becomes ["Unstable", "Failed"], and a missing list becomes
        // ["Failed"].
        List<String> unstableBuildAction = taskInputs.getListOfPropertyValues("unstableBuildAction");
        if (null == unstableBuildAction)
            unstableBuildAction = new ArrayList<>(1);
        unstableBuildAction.add("Failed");

        return new RequestParameters(endpointProperties)
                .insertTaskPropertiesAndExecutionContext(taskProperties, executionContext, unstableBuildAction);
    }

    /**
     * Uses the request stored earlier by setRequestToContext, so that call must come first.
     */
    public static <T> T executeRequest(RequestContext context, ResponseHandler<T> handler)
            throws IOException, TreeQueryParamNotExistsException
    {
        return context.executeRequestAndLog(context.getRequest(), handler);
    }

    /**
     * Crumb headers are added here, without the JSON content-type header, because this request
     * never went through setRequestToContext.
     */
    private static <T> T executeRequest(RequestContext context, HttpRequestBase request, ResponseHandler<T> handler)
            throws IOException, TreeQueryParamNotExistsException
    {
        context.addCrumbsToRequest(request, false);
        return context.executeRequestAndLog(request, handler);
    }

    /**
     * Without build parameters, the POST is left with no body.
     */
    public static void setHttpEntityToRequest(HttpPost post, RequestContext context) throws UnsupportedEncodingException
    {
        if(context.getRequestParameters().hasBuildParameters())
        {
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(context.getRequestParameters().getBuildParameters());
            post.setEntity(form);
        }
    }

    /**
     * The request is stored in the context before its crumb headers are added, and the same
     * instance is returned so callers can still change it, for example by setting a form entity.
     */
    public static HttpRequestBase setRequestToContext(RequestContext context, HttpMethod method, String urlPath, boolean addApplicationJsonHeader)
    {
        HttpRequestBase request = getRequest(method, urlPath, context);
        context.setRequest(request);
        context.addCrumbsToRequest(request, addApplicationJsonHeader);
        return request;
    }

    public static ExternalTaskResult createForFailure(String message, String detailed)
    {
        return ExternalTaskResult.createResponseForFailure(message, detailed);
    }

    /**
     * Success is reported as the "finished" result state.
     */
    public static ExternalTaskResult createForSuccess(String message, String detailed)
    {
        return ExternalTaskResult.createResponseForFinished(message, detailed);
    }

    public static ExternalTaskResult createForRunning(String status, String detailed, float progress, int delay, Map<String, String> executionContext)
    {
        return ExternalTaskResult.createResponseForRunning(status, detailed, progress, delay, executionContext);
    }

    public static ObjectMapper getMapper()
    {
        return mapper;
    }

    /**
     * A plain substring test: "?tree=" or "&tree=" anywhere counts, even with an empty value. A
     * null URL gives false.
     */
    public static boolean checkIfTreeParamExists(String url)
    {
        return null != url && (url.contains("?tree=") || url.contains("&tree="));
    }

    /**
     * When no tree parameter is found, "tree=na" is appended with UriBuilder; otherwise the URL is
     * returned untouched.
     */
    public static String addTreeParamIfNotExists(String urlPath)
    {
        return RESTClientUtils.checkIfTreeParamExists(urlPath)? urlPath : UriBuilder.fromUri(urlPath).queryParam("tree", "na").build().toASCIIString();
    }

    /**
     * Expects a raw query string without the leading '?'. Each part is split at the first '='
     * only, and duplicate keys keep their first value. For example, "a=1&tree=&tree=x" keeps tree
     * as "" and returns false, while "tree=name" returns true.
     */
    public static boolean validateTreeParamExistsWithNonEmptyValue(String query)
    {
        if(StringUtils.isBlank(query)) return false;

        // parameters without '=' are kept with an empty value
        Map<String, String> queryParamMap = Pattern.compile("&")
                .splitAsStream(query)
                .map(s -> s.split("=", 2))
                .collect(Collectors.toMap(a -> a[0], a -> a.length > 1 ? a[1] : "", (oldValue, newValue) -> oldValue));

        return null != queryParamMap && queryParamMap.containsKey("tree") &&
                !StringUtils.isBlank(queryParamMap.get("tree"));
    }
}

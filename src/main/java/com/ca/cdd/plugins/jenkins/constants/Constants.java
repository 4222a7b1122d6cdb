/*
 * Collects string and integer constants for talking to a Jenkins server. These include relative
 * URL paths, tree-filter fragments, manifest parameter keys, JSON field names, build status words
 * and text templates. Every field is a static final compile-time constant, so Java inlines the
 * values into the classes that read them, and a change reaches those classes only when they are
 * recompiled.
 */
package com.ca.cdd.plugins.jenkins.constants;

public class Constants {

    /**
     * Ends in a slash, as do QUEUE_APPENDIX and LAST_BUILD, so a following path segment can be
     * appended without SLASH_SIGN; BUILD and BUILD_WITH_PARAMETERS instead begin with a slash.
     */
    public static final String CONFIGURE_SECURITY = "configureSecurity/";
    public static final String SLASH_SIGN = "/";

    public static final String DELAY = "delay";
    public static final String API_JSON = "api/json";
    public static final String TASK_EXPIRATION_TIMESTAMP = "TASK_EXPIRATION_TIMESTAMP";

    /**
     * Manifest keys are plain strings compared literally, so the camel-case proxy keys here and
     * the space-separated keys below must match exactly, including spaces and case.
     */
    public static final String MANIFEST_PARAM_HAS_PROXY_CONFIG = "useProxy";
    public static final String MANIFEST_PARAM_PROXY_USERNAME = "proxyUsername";
    public static final String MANIFEST_PARAM_PROXY_PASSWORD = "proxyPassword";
    public static final String MANIFEST_PARAM_PROXY_URL = "proxyUrl";

    public static final String MANIFEST_PARAM_AUTHENTICATION_METHOD = "authentication method";
    public static final String MANIFEST_PARAM_BASIC = "Basic";
    public static final String MANIFEST_PARAM_PROJECT_AUTHENTICATION_TOKEN = "project authentication token";
    public static final String MANIFEST_PARAM_USERNAME = "username";
    public static final String MANIFEST_PARAM_PASSWORD = "password";

    public static final String MANIFEST_PARAM_BUILD_PARAMETERS = "build parameters";
    public static final String MANIFEST_PARAM_TASK_EXPIRATION_TIME = "taskExpirationTime";
    /**
     * Differs from MANIFEST_PARAM_PROJECT_AUTHENTICATION_TOKEN only in letter case, so a
     * case-sensitive equals treats the two as different values.
     */
    public static final String PROJECT_AUTHENTICATION_TOKEN = "Project Authentication Token";
    public static final String HTTP = "http";
    public static final String FALSE = "false";
    public static final String MANIFEST_PARAM_URL = "URL";
    public static final String MANIFEST_PARAM_PROJECT_NAME = "project name";

    /**
     * The timeout range (5 to 43200) and the delay range (0 to 1800) overlap, so a pair inside
     * both ranges, such as timeout 10 and delay 60, can still have the timeout below the delay,
     * the situation Messages.TIMEOUT_LESS_THAN_DELAY describes.
     */
    public static final int MINIMUM_TIMEOUT = 5;
    public static final int MAXIMUM_TIMEOUT = 43200;
    public static final int MINIMAL_DELAY = 0;
    public static final int MAXIMAL_DELAY = 1800;

    public static final String UTF_8 = "UTF-8";
    /**
     * Relative path with no leading slash; joined with TREE_QUERY_PARAM_EXIST_START and
     * TREE_QUERY_PARAM_CRUMISSUER_PROP it reads crumbIssuer/api/json?tree=crumb,crumbRequestField.
     */
    public static final String CRUMB_ISSUER = "crumbIssuer/api/json";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_JSON = "application/json";

    public static final String JENKINS = "jenkins";
    /**
     * The separator depends on whether the URL already has a query string: ?tree= starts one and
     * &tree= extends one, as in api/json?pretty=true&tree=nodeDescription.
     */
    public static final String TREE_QUERY_PARAM_EXIST_START = "?tree=";
    public static final String TREE_QUERY_PARAM_EXIST_MID = "&tree=";
    public static final String TREE_QUERY_PARAM_NA = "na";
    public static final String TREE_QUERY_PARAM_CONNECT_PROP = "nodeDescription";
    public static final String TREE_QUERY_PARAM_CRUMISSUER_PROP = "crumb,crumbRequestField";
    public static final String TREE_QUERY_PARAM_QUEUE_URL_PROP = "executable[url,number],id";
    /**
     * Jenkins returns only the fields named in a tree filter, so this list must keep naming ID,
     * BUILDING, RESULT, TIMESTAMP, DURATION and ESTIMATED_DURATION for those fields to appear in
     * the response.
     */
    public static final String TREE_QUERY_PARAM_BUILD_URL_PROP = "id,building,result,timestamp,duration,estimatedDuration";
    /**
     * Nested brackets reach into sub-objects, so each parameter definition yields its name,
     * description and type plus only the value of its default.
     */
    public static final String PROPERTY_PARAMDEF_NAME_DESC_TYPE_VALUE = "property[parameterDefinitions[name,description,type,defaultParameterValue[value]]]";
    public static final String FILTER = "filter";
    public static final String COM_CLOUDBEES_HUDSON_PLUGINS_FOLDER_FOLDER = "com.cloudbees.hudson.plugins.folder.Folder";
    public static final String TREE = "tree";
    public static final String JOBS_NAME_URL = "jobs[name,url,color]";

    public static final String QUEUE_APPENDIX = "queue/item/";
    public static final String CONTEXT_PARAMETER_BUILD_URL_NAME = "BUILD_URL";
    public static final String CONTEXT_PARAMETER_QUEUE_URL_NAME = "QUEUE_URL";
    public static final String WAITING_TO_START = "WAITING TO START";
    public static final String WAITING_FOR_JENKINS_TO_START_A_BUILD = "Waiting for Jenkins to start a build";
    public static final String BUILD_STARTED = "BUILD STARTED";
    public static final String BUILD_HAS_BEEN_STARTED = "Build has been started";
    /**
     * Concatenating HEADERS_KEY, a header name, HEADERS_VALUE and a value gives, for example,
     * key:[Content-Type] value:[application/json; neither constant holds the closing bracket.
     */
    public static final String STOP_ACTION_FOR_PROJECT = " : STOP-ACTION for project ";
    public static final String HEADERS_KEY = " key:[";
    public static final String HEADERS_VALUE = "] value:[";
    public static final String BUILD_QUEUED = "BUILD QUEUED";
    public static final String WAITING_FOR_JENKINS_TO_START_A_BUILD1 = "Waiting for Jenkins to start a build";
    /**
     * String.format template whose single %s becomes the href of an HTML link, preceded by two
     * HTML line breaks.
     */
    public static final String BUILD_URL_DETAILED_INFO = "<br/><br/>Build URL: <a href=\"%s\" target=\"_blank\">Click here to open build page</a>";

    public static final String JOB = "job";
    public static final String BUILD_WITH_PARAMETERS = "/buildWithParameters";
    public static final String BUILD = "/build";
    public static final String TOKEN = "token";
    public static final String LAST_BUILD = "lastBuild/";
    public static final String STOP = "stop";
    public static final String LOCATION = "location";

    /**
     * Character class matching one [ or one ]; String.replaceAll with EMPTY_STRING turns [a/b]
     * into a/b.
     */
    public static final String JENKINS_PROJECT_ADDR_REGEX = "[\\[\\]]";
    public static final String EMPTY_STRING = "";
    public static final String PROTOCOL_POSTFIX = "://";
    public static final String COLON = ":";
    public static final String PRETTY = "pretty";
    public static final String TRUE = "true";
    public static final String SECONDS = "sec";
    public static final String SUCCESS_STATUS = "SUCCESS";
    public static final String FAILURE_STATUS = "FAILURE";
    public static final String ABORTED_STATUS = "ABORTED";
    public static final String RUNNING_STATUS = "RUNNING";
    public static final String UNSTABLE_STATUS = "UNSTABLE";
    public static final String FINISHED_STATUS = "FINISHED";
    public static final String RESULT = "result";
    public static final String BUILDING = "building";
    public static final String NULL = "null";
    public static final String TIMESTAMP = "timestamp";
    public static final String ESTIMATED_DURATION = "estimatedDuration";
    public static final String ID = "id";
    public static final String DURATION = "duration";
    /**
     * Each of these phrases ends with a space before a number of seconds and is followed by
     * SEC_BUILD_ID, giving for example Build failed in 12 sec. Build ID: 7.
     */
    public static final String BUILD_FAILED_IN = "Build failed in ";
    public static final String BUILD_ABORTED_IN = "Build aborted in ";
    public static final String SEC_BUILD_ID = " sec. Build ID: ";
    public static final String BUILD_SUCCESSFULLY_FINISHED_IN = "Build successfully finished in ";
    public static final String RUN_BUILD_TASK_BUILD_NUMBER = "build_number";
    public static final String ACTIONS = "actions";
    public static final String LAST_BUILD_REVISION = "lastBuiltRevision";
    public static final String NODE_BUILD = "build";
    public static final String NO_PARAMETER= "Jenkins project has no such parameter: ";
    public static final String NO_PARAMETER_VALUE =  "Jenkins project parameter must be defined - it has no default value, parameter: ";
    public static final String HTML_NEW_LINE = "<br/>";

    public static final String UNSTABLE_BUILD_ACTION = "unstableBuildAction";
    public static final String UNSTABLE_BUILD_ACTION_FAILED = "Failed";
    public static final String UNSTABLE_BUILD_ACTION_DONE = "Done";
    /**
     * String.format template taking an integer, a string and an integer in that order: 7, Done and
     * 12 give Build [7] finished Done in 12 seconds. A non-integer for either %d throws
     * IllegalFormatConversionException.
     */
    public static final String UNSTABLE_BUILD_MSG = "Build [%d] finished %s in %d seconds.";

    public static final String SET_AS_DEPLOYMENT_TASK = "setAsDeploymentTask";
}

/*
 * Holds the user-facing texts for outcomes of connecting to Jenkins, authenticating, using a
 * proxy, passing build parameters, and starting or stopping builds. Several of them name the HTTP
 * status they describe. Entries ending with a space, a colon or a trailing word are prefixes that
 * expect a detail such as a project name or URL after them. Entries starting with a space are
 * suffixes meant to follow other text.
 */
package com.ca.cdd.plugins.jenkins.constants;

public class Messages {

    public static final String EMPTY_ENDPOINT_PROPERTIES = "Empty endpoint found while trying to connect.";
    public static final String EMPTY_TASK_PROPERTIES = "Empty task properties found while trying to connect.";
    /**
     * Ends with a space so the failing request's detail can follow; TIMEOUT_APPEND starts with a
     * space so it can come after that.
     */
    public static final String FAILURE_WHILE_EXECUTING_REQUEST = "Could not execute http request ";
    public static final String TIMEOUT_APPEND = " Possible timeout. Please check your Jenkins instance and its connection.";
    /**
     * Three literals joined at compile time into one constant ending in project: and a space,
     * ready for the project name.
     */
    public static final String FAILURE_CAUSE_TOKEN_MISMATCH =
            "Authentication failed. Project authentication token mismatch or credentials are wrong. " +
            "Please check the token (if you are using a project authentication token method, otherwise check " +
            "the authorization credentials) for project: ";
    public static final String FAILURE_INVALID_QUERY_URL = "Could not get build task query url from response.";
    public static final String FAIL_REQUEST_WITH_RESPONSE = "Could not process request. Response code: ";

    /**
     * FAIL_REQUEST_WITH_RESPONSE stops after Response code: and expects the code, while this
     * variant stands alone for the case with no response at all.
     */
    public static final String FAIL_REQUEST_WITHOUT_RESPONSE =
            "Could not process request. No response.";
        public static final String NOT_LEGIT_JENKINS =
            "Could not process request. Please check the url and auth credentials!";
    /**
     * The leading space makes this a suffix to another message rather than a standalone text.
     */
    public static final String JENKINS_RESPONSE_DESERIALIZATION_FAILURE = " Could not deserialize response from Jenkins server.";
    public static final String FAILED_TO_BUILD = "Could not build project";

    /**
     * Separator placed before appended error text such as an exception message.
     */
    public static final String STACKTRACE = " Error: ";
    public static final String FAILED_TO_CONNECT_WRONG_AUTH_CREDS = "Server returned code: 401 - UNAUTHORIZED. " +
            "Jenkins server has restricted connection with your credentials. " +
            "Please check validity of your authentication credentials.";

    /**
     * Ends with link: and a space, so a URL is expected after it; FAILED_TO_CONNECT embeds this
     * text at its end, so it expects the URL too.
     */
    public static final String AUTH_MENU_TEXT_POSTFIX = ". If you are trying to connect Jenkins with a project token only, please check " +
            "that anonymous access is enabled in Jenkins. You can select the 'Allow anonymous read access' checkbox in " +
            "menu: '" + "from root Jenkins page -> Manage Jenkins -> Configure Global Security -> Authorization" +
            " clause' or by accessing the following link: ";
    /**
     * The reference to AUTH_MENU_TEXT_POSTFIX is a constant expression, so the concatenation is
     * resolved at compile time and field order cannot change the value.
     */
    public static final String FAILED_TO_CONNECT = " Could not connect to Jenkins server with response: Forbidden." + Messages.AUTH_MENU_TEXT_POSTFIX;
    public static final String FAILURE_WHILE_PROJECTS_LIST_NO_RESPONSE = "Could not get projects list. No response.";
    /**
     * HEADERS_OR_REQUEST_FAILURE, BUILD_URL_VALUE_FAILURE and INVALID_ENDPOINT_URL end in a space
     * so the target URL or project follows them directly.
     */
    public static final String HEADERS_OR_REQUEST_FAILURE = "Could not get headers or send request to ";
    public static final String HEADERS_FAILURE = "Could not get headers - crumb algorithm is disabled.";
    public static final String BUILD_URL_VALUE_FAILURE = "Could not read url value of the project builds query from: ";
    public static final String INVALID_ENDPOINT_PROPERTIES = "Incorrect endpoint authorization parameters. Please check endpoint authorization parameters.";
    public static final String INVALID_ENDPOINT_URL = "Invalid endpoint url. Could not build project: ";
    public static final String INVALID_ENDPOINT_PROXY_URL = "Proxy endpoint URL is incorrect. Please check the endpoint proxy url.";
    public static final String MISSING_PROJECT_PROPERTIES = "Empty project properties: project name";
    public static final String INVALID_PROPERTIES = "Please check endpoint or project properties.";

    public static final String TIMEOUT_WHILE_REQUEST = "Error during request execution; probably a connection timeout.";

    public static final String EXECUTE_TASK_FAILED = "Could not execute requested task.";
    /**
     * Prefix; the unrecognised command name is appended after the colon.
     */
    public static final String UNKNOWN_COMMAND = "Unknown command: ";
    public static final String EXECUTE_TASK_SUCCESS = "Success.";
    public static final String STOP_TASK_SUCCESS = "Task stop command was sent to Jenkins.";
    public static final String PROJECT_NOT_RUNNING = "Project is not running build, cannot stop thought.";
    /**
     * Text for a 404 on a project; it ends with Jenkins: for the project name, whereas
     * CONNECT_NOT_FOUND carries only the status.
     */
    public static final String WRONG_PROJECT_NAME = "Server returned code: 404 - NOT FOUND. " +
            "This is due to either wrong project name or wrong server url. Please check that project exists in Jenkins: ";
    public static final String FAILED_TIMEOUT = "Build task request timeout; " +
            "Jenkins did not complete the job. To prevent this message, try to set the \"Task Expiration Timeout\" parameter to higher value.";
    /**
     * The 400 and 500 texts describe opposite parameter problems: empty or malformed values for a
     * parametrised build versus any parameters sent to a build that takes none.
     */
    public static final String PRESUMING_INVALID_PARAMETERS = "Server returned code: 400 - BAD REQUEST. " +
            "This is possibly due to sending empty or malformed parameters to a parametrized build. " +
            "Please check the parameters in Jenkins and your phase task.";
    public static final String PRESUMING_RESTRICTED_PARAMETERS = "Server returned code: 500 - INTERNAL SERVER ERROR. " +
            "This is possibly due to sending parameters to non-parametrized build. " +
            "Please check the parameters in Jenkins and your phase task.";
    public static final String TIMEOUT_LESS_THAN_DELAY = "You have defined a timeout value that is less than a delay. " +
            "This means that build timeout will always occur. Please check your project build properties.";
    public static final String WRONG_QUEUE_HEADERS = "Jenkins did not returned a valid value of the queue build URL.";
    /**
     * The only message naming status 407, which concerns proxy credentials;
     * FAILED_TO_CONNECT_WRONG_AUTH_CREDS covers 401 for Jenkins credentials.
     */
    public static final String PROXY_AUTHORIZATION_FAIL = "Server returned code: 407 - PROXY AUTHORIZATION FAIL. " +
            "That may be due to wrong proxy authorization credentials. Please check your proxy connection and proxy credentials.";
    public static final String CONNECT_NOT_FOUND = "Server returned code: 404 - NOT FOUND.";
    public static final String MALFORMED_BUILD_PARAMETERS = "Build parameters are malformed, please check your build parameters.";
    public static final String MAYBE_NO_JENKINS = "Could not process request. No response. Presuming no Jenkins at requested address. Please, check your Jenkins URL.";
    public static final String PROJECT_NAME_DOES_NOT_EXIST = "The project name does not exist. Please enter a valid project name.";
    /**
     * Worded as a server error line with status 503 rather than as advice like the other entries.
     */
    public static final String REQUEST_FILTERED_503 = "Error 503 This kind of request is currently being blocked by an administrator";
    public static final String TREE_PARAM_DOES_NOT_EXIST = "Please specify \"tree\" query parameters";
    public static final String INTERNAL_PLUGIN_ERROR = "Internal plug-in server error: Could not execute requested task";

    /**
     * In Java source \\\" yields a backslash followed by a quote, so the stored text holds
     * backslash-quote pairs around the href value rather than bare quotes. The message also
     * carries an HTML anchor and asks for the tree query parameter that the TREE_ constants
     * supply.
     */
    public static final String TREE_PARAM_VALIDATION_FAIL = "Please include \"tree\" query parameter while making a REST " +
            "call to Jenkins. CloudBees Request Filter Plugin is used to control the amount of data that is returned by REST " +
            "calls to CloudBees. All REST calls to CloudBees must include a tree query parameter. This allows customers to comply " +
            "with their organization performance and security guidelines. " +
            "Please see <a href=\\\"https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls\\\">https://support.cloudbees.com/hc/en-us/articles/217375688-Block-all-api-calls</a>";
}

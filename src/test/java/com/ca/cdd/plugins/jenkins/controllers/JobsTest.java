/*
 * Drives the connectivity and projects controllers end to end against a local Jenkins server,
 * which is started once for the class from jobs.properties and reached over real HTTP. Request
 * JSON is written with the README address and rewritten to the running server's base URL before
 * Jackson binds it to the plugin's input types. Build runs go through poll, which repeats the
 * execute or stop action and carries each answer's execution context into the next request. It
 * stops when the task is no longer RUNNING, when a test predicate says enough, or after 50
 * answers. Tests check the plugin's statuses and messages, and they also check the server's own
 * api/json view of builds and queue items.
 */
package com.ca.cdd.plugins.jenkins.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.jenkins.exception.MalformedTaskInputsException;
import com.ca.rp.plugins.dto.error.PluginErrorDto;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult.ExecutionStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import jenkins.JenkinsStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The four jobs through the controllers, called with the README's JSON pointed at a Jenkins
 * stand-in started from src/test/resources/jobs.properties.
 */
class JobsTest {

    /**
     * Address written in all request JSON. input and poll replace it with baseUrl(), so the
     * literal port never has to be free.
     */
    private static final String README_JENKINS = "http://localhost:8081/";
    /**
     * An endpoint with user and password credentials, written as a bare JSON member without braces
     * so it can be spliced into a larger object, as in "{" + ADMIN + "}".
     */
    private static final String ADMIN = """
            "endPointProperties":{"URL":"http://localhost:8081/","username":"admin","password":"admin"}""";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * This Properties object is handed to the server at start. connectivityTestFailures changes
     * anonymousRead on it for one check and restores it in a finally block.
     */
    private static final Properties SETTINGS = new Properties();
    /**
     * Shared by every test in the class: started once in startJenkins and stopped once in
     * stopJenkins.
     */
    private static JenkinsStandIn jenkins;

    /**
     * Plain instances with no container around them. JUnit's default lifecycle creates a fresh
     * pair for each test method.
     */
    private final ConnectivityController connectivity = new ConnectivityController();
    private final ProjectsController projects = new ProjectsController();

    @BeforeAll
    static void startJenkins() throws IOException {
        // Read from the test classpath. If the resource is missing the stream is null and load
        // throws NullPointerException; try-with-resources closes the stream even when load fails.
        try (InputStream jobs = JobsTest.class.getResourceAsStream("/jobs.properties")) {
            SETTINGS.load(jobs);
        }
        // Port 0 is passed to the server, and tests reach it only through baseUrl(), never through
        // a fixed port.
        jenkins = new JenkinsStandIn(SETTINGS, 0);
        jenkins.start();
    }

    @AfterAll
    static void stopJenkins() {
        jenkins.stop();
    }

    private static <T> T input(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json.replace(README_JENKINS, jenkins.baseUrl()), type);
    }

    /**
     * Appends /api/json to a build or queue URL, so assertions read what Jenkins itself reports
     * rather than the plugin's answer.
     */
    private static JsonNode jenkinsJson(String url) throws IOException {
        return MAPPER.readTree(new URL(url + "/api/json"));
    }

    /** Calls runBuild like the release server: each call sends back the previous answer's execution context. */
    private List<ExternalTaskResult> poll(String action, String json, Predicate<ExternalTaskResult> enough) throws Exception {
        // Kept as a mutable ObjectNode instead of being bound once, so executionContext can be
        // replaced before each repeat call.
        ObjectNode request = (ObjectNode) MAPPER.readTree(json.replace(README_JENKINS, jenkins.baseUrl()));
        List<ExternalTaskResult> answers = new ArrayList<>();
        // The first call uses whatever executionContext the JSON already carries. This lets tests
        // start from a stop context or from an expired timestamp.
        ExternalTaskResult answer = projects.executeAction(action, MAPPER.treeToValue(request, ExternalTaskInputs.class));
        answers.add(answer);
        // Three exits: a status other than RUNNING, the predicate returning true, or 50 answers.
        // With 200 ms pauses, the cap bounds a run at 49 sleeps, about 9.8 seconds.
        while (answer.getExecutionStatus() == ExecutionStatus.RUNNING && !enough.test(answer) && answers.size() < 50) {
            Thread.sleep(200);
            // The previous answer's context, such as QUEUE_URL, BUILD_URL or the expiry timestamp,
            // replaces the request's. This is how successive calls follow the same build.
            request.set("executionContext", MAPPER.valueToTree(answer.getExecutionContext()));
            answer = projects.executeAction(action, MAPPER.treeToValue(request, ExternalTaskInputs.class));
            answers.add(answer);
        }
        return answers;
    }

    /**
     * Its predicate is always false, so only a non-RUNNING status or the 50-answer cap ends the
     * loop. The last answer is returned.
     */
    private ExternalTaskResult runToEnd(String taskProperties) throws Exception {
        List<ExternalTaskResult> answers = poll("execute", "{" + ADMIN + ",\"taskProperties\":" + taskProperties + "}", answer -> false);
        return answers.get(answers.size() - 1);
    }

    @Test
    void connectivityTest() throws IOException {
        ConnectivityResult result = connectivity.connect(input("{" + ADMIN + "}", ConnectivityInput.class));
        assertTrue(result.isSuccess());
    }

    @Test
    void connectivityTestFailures() throws IOException {
        // A wrong password must fail, and the 401 answer is reported with this fixed text.
        assertEquals("Server returned code: 401 - UNAUTHORIZED. Jenkins server has restricted connection with your credentials. "
                + "Please check validity of your authentication credentials.", connect("\"URL\":\"http://localhost:8081/\",\"username\":\"admin\",\"password\":\"wrong\""));

        // With anonymous read off, a project token alone is refused as Forbidden. The expected
        // text starts with a space, and the link at its end is built from the endpoint URL.
        SETTINGS.setProperty("anonymousRead", "false");
        try {
            String tokenAlone = connect("\"URL\":\"http://localhost:8081/\",\"authentication method\":\"Project Authentication Token\",\"project authentication token\":\"lib-token\"");
            assertTrue(tokenAlone.startsWith(" Could not connect to Jenkins server with response: Forbidden."));
            assertTrue(tokenAlone.endsWith("following link: " + jenkins.baseUrl() + "configureSecurity/"));
        } finally {
            SETTINGS.setProperty("anonymousRead", "true");
        }

        // Binding port 0 and then closing the socket leaves a port with nothing listening, which
        // exercises the no-response message.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("Could not process request. No response. Presuming no Jenkins at requested address. Please, check your Jenkins URL.",
                connect("\"URL\":\"http://localhost:" + closedPort + "/\",\"username\":\"admin\",\"password\":\"admin\""));
        // This URL does not contain the README address, so input leaves it unchanged, and the ftp
        // scheme produces the invalid-url message.
        assertTrue(connect("\"URL\":\"ftp://localhost/\",\"username\":\"admin\",\"password\":\"admin\"").startsWith("Invalid endpoint url."));
    }

    private String connect(String endpointProperties) throws IOException {
        ConnectivityResult result = connectivity.connect(input("{\"endPointProperties\":{" + endpointProperties + "}}", ConnectivityInput.class));
        // Every case routed through this helper must fail; only the error text is returned, for
        // the caller to match.
        assertFalse(result.isSuccess());
        return result.getErrorMessage();
    }

    @Test
    void listProjects() throws Exception {
        // An empty filter lists the three top-level jobs, printed as name=name pairs; the team
        // folder that holds lib does not appear.
        DynamicValuesOutput all = projects.availableProjects(input("{" + ADMIN + "}", DynamicValuesInput.class), "");
        assertEquals(3, all.getNumOfResults());
        assertEquals("[flaky=flaky, nightly=nightly, plain=plain]", all.getValues().toString());

        // The filter "la" keeps flaky and plain, whose names contain it, and drops nightly.
        DynamicValuesOutput filtered = projects.availableProjects(input("{" + ADMIN + "}", DynamicValuesInput.class), "la");
        assertEquals(2, filtered.getNumOfResults());
        assertEquals("[flaky=flaky, plain=plain]", filtered.getValues().toString());

        // An empty endpoint is rejected by throwing, not by returning an error output.
        // TaskInputsExceptionMapper turns the exception into a 400 response and adds the "Unknown
        // error: " prefix to the message.
        MalformedTaskInputsException empty = assertThrows(MalformedTaskInputsException.class,
                () -> projects.availableProjects(input("{\"endPointProperties\":{}}", DynamicValuesInput.class), ""));
        Response response = new TaskInputsExceptionMapper().toResponse(empty);
        assertEquals(400, response.getStatus());
        assertEquals("Unknown error: Empty endpoint found while trying to connect.", ((PluginErrorDto) response.getEntity()).getMessage());
    }

    @Test
    void runBuild() throws Exception {
        // A token-authenticated run of the job inside the team folder, with a one-second delay,
        // deployment data, and the build parameters passed as an escaped JSON string inside the
        // task properties.
        List<ExternalTaskResult> answers = poll("execute", """
                {"endPointProperties":{"URL":"http://localhost:8081/","authentication method":"Project Authentication Token",
                                       "project authentication token":"lib-token"},
                 "taskProperties":{"project name":"team/lib","delay":"1","setAsDeploymentTask":"true",
                                   "build parameters":"{\\"parameter\\":[{\\"name\\":\\"ENV\\",\\"value\\":\\"dev\\"}]}"},
                 "deploymentBuildNumbers":[{"application":"shop","applicationVersion":"1.2"}]}""", answer -> false);

        List<String> statuses = answers.stream().map(ExternalTaskResult::getStatus).collect(Collectors.toList());
        // The first answer is the queue stage, and BUILD STARTED must appear in some later answer
        // before the final one.
        assertEquals("BUILD QUEUED", statuses.get(0));
        assertTrue(statuses.contains("BUILD STARTED"), statuses.toString());
        ExternalTaskResult end = answers.get(answers.size() - 1);
        assertEquals(ExecutionStatus.FINISHED, end.getExecutionStatus());
        assertEquals("SUCCESS", end.getStatus());
        // build_number and the last segment of BUILD_URL both carry the value 1.
        assertEquals("1", end.getOutputParameters().get("build_number"));
        String buildUrl = end.getExecutionContext().get("BUILD_URL");
        assertEquals(jenkins.baseUrl() + "job/team/job/lib/1", buildUrl);
        assertTrue(end.getDetailedInfo().endsWith("<br/><br/>Build URL: <a href=\"" + buildUrl
                + "\" target=\"_blank\">Click here to open build page</a>"), end.getDetailedInfo());
        // Because setAsDeploymentTask is true, the final answer carries the deployment data sent
        // with the request.
        assertEquals("shop", end.getDeploymentChange().get(0).getApplication());

        // Jenkins received ENV from the task and also VERSION with value 1.0, which the task never
        // sent.
        assertEquals("[{\"name\":\"ENV\",\"value\":\"dev\"},{\"name\":\"VERSION\",\"value\":\"1.0\"}]",
                jenkinsJson(buildUrl).get("actions").get(0).get("parameters").toString());
    }

    @Test
    void unstableBuildFinishesWhenItsActionIsDone() throws Exception {
        // flaky ends UNSTABLE. With unstableBuildAction set to Done the task is FINISHED, while
        // its status still reads UNSTABLE.
        ExternalTaskResult end = runToEnd("{\"project name\":\"flaky\",\"unstableBuildAction\":\"Done\"}");
        assertEquals(ExecutionStatus.FINISHED, end.getExecutionStatus());
        assertEquals("UNSTABLE", end.getStatus());
    }

    @Test
    void runBuildFailures() throws Exception {
        // team/lib needs ENV. Without it the first call fails with the validator's message plus
        // <br/>, and leaves no execution context to resume from.
        ExternalTaskResult missing = runToEnd("{\"project name\":\"team/lib\"}");
        assertEquals(ExecutionStatus.FAILED, missing.getExecutionStatus());
        assertEquals("Jenkins project parameter must be defined - it has no default value, parameter: ENV<br/>", missing.getDetailedInfo());
        assertNull(missing.getExecutionContext());

        assertEquals("The project name does not exist. Please enter a valid project name.",
                runToEnd("{\"project name\":\"nope\"}").getDetailedInfo());
        // A 10-second delay against a 5-second timeout is refused.
        assertTrue(runToEnd("{\"project name\":\"plain\",\"delay\":\"10\",\"taskExpirationTime\":\"5\"}")
                .getDetailedInfo().startsWith("You have defined a timeout value that is less than a delay."));

        // A wrong project token fails on the first answer with the authentication message.
        List<ExternalTaskResult> wrongToken = poll("execute", """
                {"endPointProperties":{"URL":"http://localhost:8081/","authentication method":"Project Authentication Token",
                                       "project authentication token":"wrong"},
                 "taskProperties":{"project name":"plain"}}""", answer -> false);
        assertTrue(wrongToken.get(0).getDetailedInfo().startsWith(
                "Authentication failed. Project authentication token mismatch or credentials are wrong."));

        // An expiry timestamp of 1 ms after the epoch is long past, so the first call already
        // reports a timeout.
        List<ExternalTaskResult> expired = poll("execute", "{" + ADMIN + ",\"taskProperties\":{\"project name\":\"plain\"},"
                + "\"executionContext\":{\"TASK_EXPIRATION_TIMESTAMP\":\"1\"}}", answer -> false);
        assertTrue(expired.get(0).getDetailedInfo().startsWith("Build task request timeout;"));

        // An unsupported action such as restart comes back as a FAILED result naming the command,
        // not as an exception.
        ExternalTaskResult unknown = poll("restart", "{" + ADMIN + "}", answer -> false).get(0);
        assertEquals(ExecutionStatus.FAILED, unknown.getExecutionStatus());
        assertEquals("Unknown command: restart", unknown.getDetailedInfo());
    }

    @Test
    void stopBuild() throws Exception {
        String run = "{" + ADMIN + ",\"taskProperties\":{\"project name\":\"nightly\"}}";
        // Polls only until BUILD_URL appears in the context, so the stop request targets a build
        // that has already left the queue.
        List<ExternalTaskResult> started = poll("execute", run, answer -> answer.getExecutionContext().containsKey("BUILD_URL"));
        String buildUrl = started.get(started.size() - 1).getExecutionContext().get("BUILD_URL");

        ExternalTaskResult stopped = stop(run, "{\"BUILD_URL\":\"" + buildUrl + "\"}");
        assertEquals(ExecutionStatus.FINISHED, stopped.getExecutionStatus());
        assertEquals("Build stopped", stopped.getDetailedInfo());
        // Jenkins itself records the stopped build as ABORTED.
        assertEquals("ABORTED", jenkinsJson(buildUrl).get("result").asText());
    }

    @Test
    void stopQueuedOrUnknownBuild() throws Exception {
        String run = "{" + ADMIN + ",\"taskProperties\":{\"project name\":\"plain\",\"delay\":\"30\"}}";
        // The 30-second delay keeps the run in the queue. A predicate of true ends poll after the
        // first answer, whose context holds QUEUE_URL.
        String queueUrl = poll("execute", run, answer -> true).get(0).getExecutionContext().get("QUEUE_URL");

        assertEquals(ExecutionStatus.FINISHED, stop(run, "{\"QUEUE_URL\":\"" + queueUrl + "\"}").getExecutionStatus());
        JsonNode item = MAPPER.readTree(new URL(queueUrl));
        // The queue item is marked cancelled and never received an executable.
        assertTrue(item.get("cancelled").asBoolean());
        assertNull(item.get("executable"));

        String byToken = """
                {"endPointProperties":{"URL":"http://localhost:8081/","authentication method":"Project Authentication Token",
                                       "project authentication token":"lib-token"},
                 "taskProperties":{"project name":"team/lib","delay":"30",
                                   "build parameters":"{\\"parameter\\":[{\\"name\\":\\"ENV\\",\\"value\\":\\"dev\\"}]}"}}""";
        String waiting = poll("execute", byToken, answer -> true).get(0).getExecutionContext().get("QUEUE_URL");
        // Using only the project token, stopping this queued item fails and leaves it uncancelled.
        // The admin credentials in run then cancel the same item.
        assertEquals(ExecutionStatus.FAILED, stop(byToken, "{\"QUEUE_URL\":\"" + waiting + "\"}").getExecutionStatus());
        assertNull(MAPPER.readTree(new URL(waiting)).get("cancelled"));
        assertEquals(ExecutionStatus.FINISHED, stop(run, "{\"QUEUE_URL\":\"" + waiting + "\"}").getExecutionStatus());

        // An empty context has neither a queue URL nor a build URL, so stop fails, and the message
        // prints null for the missing build URL.
        ExternalTaskResult neither = stop(run, "{}");
        assertEquals(ExecutionStatus.FAILED, neither.getExecutionStatus());
        assertEquals("Failed to stop build build url null", neither.getDetailedInfo());
    }

    private ExternalTaskResult stop(String run, String executionContext) throws Exception {
        ObjectNode request = (ObjectNode) MAPPER.readTree(run);
        // Reuses the run's endpoint and task properties and replaces only the execution context.
        request.set("executionContext", MAPPER.readTree(executionContext));
        // A predicate of true limits this to a single stop call.
        return poll("stop", request.toString(), answer -> true).get(0);
    }
}

// Stand-in for Jenkins, for this project's runs and tests only: no registry serves Jenkins, so this
// answers the REST calls that the plugin makes (crumb, jobs, parameters, queue, builds, stop, cancel)
// from its own state, read from a jobs file. Builds run and end by themselves after their job's seconds.
// Start: java stubs/jenkins/JenkinsStandIn.java <port> <jobs file>
package jenkins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class JenkinsStandIn {

    private static final String FOLDER_CLASS = "com.cloudbees.hudson.plugins.folder.Folder";

    private final Properties settings;
    private final HttpServer server;
    private final String crumb = UUID.randomUUID().toString();
    private final Map<String, Job> jobs = new TreeMap<>();
    private final Map<Integer, QueueItem> queue = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            settings.load(reader);
        }
        JenkinsStandIn jenkins = new JenkinsStandIn(settings, Integer.parseInt(args[0]));
        jenkins.start();
        System.out.println("Jenkins stand-in listening at " + jenkins.baseUrl());
    }

    /** Port 0 takes a free port. anonymousRead is read from the settings at each request. */
    public JenkinsStandIn(Properties settings, int port) throws IOException {
        this.settings = settings;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("job.")) {
                String name = key.substring(4, key.lastIndexOf('.'));
                jobs.computeIfAbsent(name, n -> new Job(n, settings));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Builds here start and end only when a request arrives, because tick runs at the top of each
     * request, though their times are back-dated to when they fell due; Jenkins runs builds on its
     * executors whether or not anyone asks.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            tick();
            String method = exchange.getRequestMethod();
            List<String> path = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+")));
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

            StringBuilder jobName = new StringBuilder();
            while (path.size() > 1 && path.get(0).equals("job")) {
                jobName.append(jobName.length() == 0 ? "" : "/").append(path.get(1));
                path = path.subList(2, path.size());
            }
            Job job = jobs.get(jobName.toString());
            String rest = String.join("/", path);
            boolean trigger = job != null && (rest.equals("build") || rest.equals("buildWithParameters"));

            String refused = refusal(exchange, method, trigger && job.token != null && job.token.equals(query.get("token")));
            if (refused != null) {
                send(exchange, refused.equals("401") ? 401 : 403, html(refused), "text/html");
            } else if (jobName.length() > 0 && job == null) {
                send(exchange, 404, html("404 Not Found"), "text/html");
            } else if (job != null) {
                handleJob(exchange, method, job, path, query, form);
            } else if (method.equals("GET") && rest.equals("crumbIssuer/api/json")) {
                sendJson(exchange, 200, map("_class", "hudson.security.csrf.DefaultCrumbIssuer", "crumb", crumb, "crumbRequestField", "Jenkins-Crumb"));
            } else if (method.equals("GET") && rest.equals("api/json")) {
                sendJson(exchange, 200, map("_class", "hudson.model.Hudson", "nodeDescription", "the Jenkins built-in node", "jobs", topLevelJobs()));
            } else if (method.equals("GET") && path.size() == 5 && rest.startsWith("queue/item/") && rest.endsWith("/api/json")
                    && queue.containsKey(Integer.valueOf(path.get(2)))) {
                sendJson(exchange, 200, queue.get(Integer.valueOf(path.get(2))).toJson());
            } else if (method.equals("POST") && rest.equals("queue/cancelItem")) {
                QueueItem item = queue.get(Integer.valueOf(query.getOrDefault("id", "0")));
                if (item != null && item.build == null) {
                    item.cancelled = true;
                }
                redirect(exchange);
            } else {
                send(exchange, 404, html("404 Not Found"), "text/html");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, html("500 " + e), "text/html");
        }
    }

    private void handleJob(HttpExchange exchange, String method, Job job, List<String> path,
                           Map<String, String> query, Map<String, String> form) throws IOException {
        String rest = String.join("/", path);
        if (method.equals("GET") && rest.equals("api/json")) {
            sendJson(exchange, 200, job.toJson());
        } else if (method.equals("POST") && (rest.equals("build") || rest.equals("buildWithParameters"))) {
            if (rest.equals("buildWithParameters") && job.parameters.isEmpty()) {
                send(exchange, 500, html("500 " + job.name + " is not parameterized"), "text/html");
                return;
            }
            Map<String, String> values = new LinkedHashMap<>();
            job.parameters.forEach((name, defaultValue) -> values.put(name, form.getOrDefault(name, defaultValue)));
            // The delay is read as whole seconds with letters dropped, so delay=10sec waits 10 s,
            // and a missing or digitless value waits 1 s; Jenkins falls back to the quiet period,
            // five seconds by default.
            String delay = query.getOrDefault("delay", "1").replaceAll("\\D", "");
            QueueItem item = new QueueItem(queue.size() + 1, job, values,
                    System.currentTimeMillis() + 1000L * Integer.parseInt(delay.isEmpty() ? "1" : delay));
            queue.put(item.id, item);
            exchange.getResponseHeaders().set("Location", baseUrl() + "queue/item/" + item.id + "/");
            send(exchange, 201, "", null);
        } else if (path.size() >= 2 && path.get(0).matches("\\d+") && Integer.parseInt(path.get(0)) <= job.builds.size()) {
            Build build = job.builds.get(Integer.parseInt(path.get(0)) - 1);
            String action = String.join("/", path.subList(1, path.size()));
            if (method.equals("GET") && action.equals("api/json")) {
                sendJson(exchange, 200, build.toJson());
            } else if (method.equals("POST") && action.equals("stop")) {
                if (build.result == null) {
                    build.end("ABORTED", System.currentTimeMillis());
                }
                redirect(exchange);
            } else {
                send(exchange, 404, html("404 Not Found"), "text/html");
            }
        } else {
            send(exchange, 404, html("404 Not Found"), "text/html");
        }
    }

    /** Null when the request may pass; "401" for wrong credentials, "403" otherwise. */
    private String refusal(HttpExchange exchange, String method, boolean validToken) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authenticated = false;
        if (authorization != null) {
            String[] credentials = authorization.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                    : new String[0];
            if (credentials.length != 2 || !credentials[1].equals(settings.getProperty("user." + credentials[0]))) {
                return "401";
            }
            authenticated = true;
        }
        if (method.equals("POST")) {
            // One random crumb serves every user for the server's whole life; the default crumb
            // issuer in Jenkins ties each crumb to the requesting user.
            boolean crumbSent = crumb.equals(exchange.getRequestHeaders().getFirst("Jenkins-Crumb"));
            return validToken || (authenticated && crumbSent) ? null : "403";
        }
        return authenticated || Boolean.parseBoolean(settings.getProperty("anonymousRead")) ? null : "403";
    }

    /** Starts the builds whose queue items are due and ends the builds whose time has come. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (QueueItem item : queue.values()) {
            if (!item.cancelled && item.build == null && now >= item.readyAt) {
                item.build = new Build(item.job, item.parameters, item.readyAt);
                item.job.builds.add(item.build);
            }
        }
        for (Job job : jobs.values()) {
            for (Build build : job.builds) {
                // Every build of a job ends with the job's configured result after exactly its
                // configured seconds (SUCCESS and 1 s by default), where Jenkins takes whatever
                // the build's steps produce.
                if (build.result == null && now >= build.timestamp + 1000L * job.seconds) {
                    build.end(job.result, build.timestamp + 1000L * job.seconds);
                }
            }
        }
    }

    private List<Object> topLevelJobs() {
        Map<String, Object> entries = new TreeMap<>();
        for (Job job : jobs.values()) {
            String first = job.name.split("/")[0];
            entries.put(first, job.name.contains("/")
                    ? map("_class", FOLDER_CLASS, "name", first, "url", baseUrl() + "job/" + first + "/")
                    : map("_class", "hudson.model.FreeStyleProject", "name", job.name, "url", job.url(), "color", job.color()));
        }
        return new ArrayList<>(entries.values());
    }

    private class Job {
        final String name;
        final String result;
        final int seconds;
        final String token;
        final Map<String, String> parameters = new LinkedHashMap<>();
        final List<Build> builds = new ArrayList<>();

        Job(String name, Properties settings) {
            this.name = name;
            this.result = settings.getProperty("job." + name + ".result", "SUCCESS");
            this.seconds = Integer.parseInt(settings.getProperty("job." + name + ".seconds", "1"));
            this.token = settings.getProperty("job." + name + ".token");
            for (String parameter : settings.getProperty("job." + name + ".parameters", "").split(",")) {
                if (!parameter.isBlank()) {
                    String[] nameAndDefault = parameter.trim().split("=", 2);
                    parameters.put(nameAndDefault[0], nameAndDefault.length > 1 ? nameAndDefault[1] : null);
                }
            }
        }

        String url() {
            return baseUrl() + "job/" + name.replace("/", "/job/") + "/";
        }

        String color() {
            String color = "notbuilt";
            for (Build build : builds) {
                if (build.result != null) {
                    color = Map.of("SUCCESS", "blue", "FAILURE", "red", "UNSTABLE", "yellow", "ABORTED", "aborted").get(build.result);
                }
            }
            return !builds.isEmpty() && builds.get(builds.size() - 1).result == null ? color + "_anime" : color;
        }

        Map<String, Object> toJson() {
            List<Object> definitions = new ArrayList<>();
            // Every parameter is reported as a string parameter with an empty description,
            // whatever type Jenkins would report for it.
            parameters.forEach((parameter, defaultValue) -> definitions.add(map("name", parameter, "description", "",
                    "type", "StringParameterDefinition", "defaultParameterValue", map("value", defaultValue))));
            List<Object> property = definitions.isEmpty() ? List.of()
                    : List.of(map("_class", "hudson.model.ParametersDefinitionProperty", "parameterDefinitions", definitions));
            return map("_class", "hudson.model.FreeStyleProject", "name", name.substring(name.lastIndexOf('/') + 1),
                    "url", url(), "color", color(), "property", property);
        }
    }

    private class Build {
        final Job job;
        final int number;
        final Map<String, String> parameters;
        final long timestamp;
        String result;
        long duration;

        Build(Job job, Map<String, String> parameters, long timestamp) {
            this.job = job;
            this.number = job.builds.size() + 1;
            this.parameters = parameters;
            this.timestamp = timestamp;
        }

        void end(String result, long endedAt) {
            this.result = result;
            this.duration = Math.max(1, endedAt - timestamp);
        }

        String url() {
            return job.url() + number + "/";
        }

        Map<String, Object> toJson() {
            List<Object> values = new ArrayList<>();
            parameters.forEach((name, value) -> values.add(map("name", name, "value", value)));
            return map("_class", "hudson.model.FreeStyleBuild", "id", String.valueOf(number), "number", number,
                    "url", url(), "building", result == null, "result", result, "timestamp", timestamp,
                    "duration", result == null ? 0 : duration, "estimatedDuration", 1000L * job.seconds,
                    "actions", List.of(map("_class", "hudson.model.ParametersAction", "parameters", values)));
        }
    }

    private class QueueItem {
        final int id;
        final Job job;
        final Map<String, String> parameters;
        final long readyAt;
        boolean cancelled;
        Build build;

        QueueItem(int id, Job job, Map<String, String> parameters, long readyAt) {
            this.id = id;
            this.job = job;
            this.parameters = parameters;
            this.readyAt = readyAt;
        }

        Map<String, Object> toJson() {
            if (cancelled) {
                return map("id", id, "cancelled", true);
            }
            // A queue item shows only its id plus the cancelled flag or, once started, its build
            // number and URL; Jenkins also sends fields such as why and inQueueSince.
            return build == null ? map("id", id) : map("id", id, "executable", map("number", build.number, "url", build.url()));
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String toJson(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, item) -> json.append(json.length() == 0 ? "{" : ",")
                    .append(toJson(String.valueOf(key))).append(':').append(toJson(item)));
            return json.length() == 0 ? "{}" : json.append('}').toString();
        }
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> json.append(json.length() == 0 ? "[" : ",").append(toJson(item)));
            return json.length() == 0 ? "[]" : json.append(']').toString();
        }
        json.append('"');
        for (char c : value.toString().toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    private static String html(String message) {
        return "<html><head><title>" + message + "</title></head><body><h2>" + message + "</h2></body></html>";
    }

    private void redirect(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Location", baseUrl());
        send(exchange, 302, "", null);
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, toJson(body), "application/json;charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

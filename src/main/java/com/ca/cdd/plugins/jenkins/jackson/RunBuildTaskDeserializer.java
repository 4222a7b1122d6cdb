/*
 * Turns a Jenkins build JSON tree into an ExternalTaskResult for polling. The result field gives
 * the status. FAILURE, SUCCESS and ABORTED end the task. UNSTABLE is settled by the building flag
 * and unstableBuildAction. Any other status yields a running result whose progress and next-poll
 * delay come from timestamp and estimatedDuration. Detailed state texts give the duration in whole
 * seconds, and results whose execution status is not RUNNING also get the build id as the
 * build_number output parameter.
 */
package com.ca.cdd.plugins.jenkins.jackson;

import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson Deserializer turning a Jenkins build status response into an ExternalTaskResult.
 */
public class RunBuildTaskDeserializer extends StdDeserializer<ExternalTaskResult> {

    private static final Logger logger = LoggerFactory.getLogger(RunBuildTaskDeserializer.class);

    /**
     * Divisor that makes the next poll delay one tenth of estimatedDuration, before clamping.
     */
    private static final int REQUEST_TIMEOUT_DELIMITER = 10;
    /**
     * Clamp range in milliseconds for that delay, so short builds are not polled faster and long
     * ones not slower.
     */
    private static final long MINIMAL_NEXT_REQUEST_POLLING_INTERVAL = 1_000L; // 1 Sec
    private static final long MAXIMAL_NEXT_REQUEST_POLLING_INTERVAL = 5_000L; // 5 Secs

    public RunBuildTaskDeserializer() {
        super(ExternalTaskResult.class);
    }

    @Override
    public ExternalTaskResult deserialize(final JsonParser p, final DeserializationContext ctxt)
            throws IOException {
        final JsonNode rootNode = p.getCodec().readTree(p);

        // A missing, blank or null result turns into RUNNING. Only the three statuses below count
        // as ended; UNSTABLE and the rest go to later branches.
        final String status = getStatus(rootNode);
        final boolean failure = status.equalsIgnoreCase("FAILURE");
        final boolean taskHasEnded =
                failure || status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("ABORTED");

        if (rootNode == null) {
            throw new GenericPluginException("Error in deserialization as root is not available");
        }

        // Both fields must be present, since get returns null for a missing field. Both are read
        // as epoch and duration milliseconds.
        final Long startTime = rootNode.get("timestamp").asLong();
        final Long estimatedDuration = rootNode.get("estimatedDuration").asLong();

        final Long now = new Date().getTime();

        // One percent of the estimate, floored at 1 so the division below never divides by zero.
        // For example, 60000 gives 600, while 50 gives 0, which is raised to 1.
        final long delimiter = ((estimatedDuration / 100) < 1)
                ? 1
                : (estimatedDuration / 100);

        // Elapsed milliseconds divided by one percent gives the progress. A build started 30000 ms
        // ago with a delimiter of 600 yields 50. Math.toIntExact throws ArithmeticException if the
        // quotient is outside the int range.
        final Float percentage = (float) Math.toIntExact((now - startTime) / delimiter);

        final Long buildId = rootNode.get("id").asLong();

        final ExternalTaskResult result =
                generateResponse(failure, status, taskHasEnded, rootNode, buildId, percentage, estimatedDuration);

        // Runs after the result is built because it checks the result's execution status.
        populateExternalTaskResultMaps(result, String.valueOf(buildId));

        return result;
    }

    /**
     * A missing building field counts as still building, so an UNSTABLE reply without it keeps the
     * task polling.
     */
    private boolean getBuildRunningStatus(final JsonNode rootNode) {
        JsonNode node = null;
        if (rootNode != null) {
            node = rootNode.get("building");
        }
        return node != null ? node.asBoolean() : true;
    }

    /**
     * Jackson reads a JSON null as the text "null", so that case is treated like a missing or
     * blank result. A null root yields the empty string.
     */
    private String getStatus(final JsonNode rootNode) {
        String status = "";
        if (rootNode != null) {
            final JsonNode node = rootNode.get("result");
            status = node != null ? node.asText() : "";

            if (StringUtils.isBlank(status) || "null".equals(status)) {
                status = "RUNNING";
                return status;
            }
        }
        return status;
    }

    private void populateExternalTaskResultMaps(final ExternalTaskResult result,
            final String buildIdText) {

        // Running results carry no build_number. Any other result exposes the id as text, for
        // example "42".
        if (!result.getExecutionStatus().equals(PollableResult.ExecutionStatus.RUNNING)) {
            result.setOutputParameter("build_number", buildIdText);
        }
    }

    private ExternalTaskResult generateResponse(final boolean failure,
            final String status,
            final boolean taskHasEnded,
            final JsonNode rootNode,
            final Long buildId,
            final Float percentage,
            final Long estimatedDuration) {

        logger.debug("Generating Response as per the updated node output: [{}].",
                rootNode.toPrettyString());
        // Checks run in order: failure first, then other ended statuses, then UNSTABLE; anything
        // left is reported as running.
        if (failure) {
            return ExternalTaskResult.createResponseForFailure(
                    status, getDetailedState(rootNode, status, buildId));
        } else {
            if (taskHasEnded) {
                return ExternalTaskResult.createResponseForFinished(
                        status, getDetailedState(rootNode, status, buildId));
            }

            if ("UNSTABLE".equalsIgnoreCase(status)) {
                return createResponseForUnstableStatus(status, rootNode, buildId);
            }

            // Progress is capped at 99, so a build that overruns its estimate (for example 130)
            // never shows as complete while it is still polled.
            final float percentageNumber = (percentage > 99) ? 99 : percentage;
            // Delay is estimatedDuration / 10 clamped to 1000..5000 ms. For example, 5000 gives
            // 500, raised to 1000; 20000 gives 2000; 60000 gives 6000, cut to 5000.
            final long delayNumber =
                    (estimatedDuration / REQUEST_TIMEOUT_DELIMITER) < MINIMAL_NEXT_REQUEST_POLLING_INTERVAL
                    ? MINIMAL_NEXT_REQUEST_POLLING_INTERVAL
                    : (estimatedDuration / REQUEST_TIMEOUT_DELIMITER) > MAXIMAL_NEXT_REQUEST_POLLING_INTERVAL
                    ? MAXIMAL_NEXT_REQUEST_POLLING_INTERVAL
                    : estimatedDuration / REQUEST_TIMEOUT_DELIMITER;

            return ExternalTaskResult.createResponseForRunning(status, getDetailedState(rootNode, status, buildId),
                    percentageNumber, delayNumber, Collections.emptyMap());
        }
    }

    private ExternalTaskResult createResponseForUnstableStatus(final String status,
            final JsonNode rootNode,
            final Long buildId) {
        if (null != rootNode) {
            final boolean building = getBuildRunningStatus(rootNode);

            if (building) {
                logger.debug("Keep polling as build [{}] is still in progress...", buildId);

                // While still building, the reply reports a fixed 2 percent and the default poll
                // delay instead of the time-based estimate.
                return RESTClientUtils.createForRunning("BUILD STARTED",
                        "Build has been started",
                        2f, RESTClientUtils.DEFAULT_DELAY_TILL_NEXT_POLL, Collections.emptyMap()
                );
            } else {
                String unstableBuildAction = null;
                long buildTime = 0;
                // A missing unstableBuildAction stays null and reaches the error branch. A JSON
                // null value reads as "Failed" through the asText default.
                if (null != rootNode.get("unstableBuildAction")) {
                    unstableBuildAction = rootNode.get("unstableBuildAction").asText("Failed");
                }

                final JsonNode duration = rootNode.get("duration");
                if (null != duration) {
                    // Durations up to 1000 ms report 1 second; longer ones are truncated, for
                    // example 1500 gives 1 and 45000 gives 45.
                    buildTime = ((duration.asLong()) <= 1000) ? 1 : (duration.asLong() / 1000);
                }

                String detailedReason = null;
                // Both matches ignore case. "Failed" ends the task as a failure and "Done" ends it
                // as finished.
                if ("Failed".equalsIgnoreCase(unstableBuildAction)) {
                    detailedReason = String.format("Build [%d] finished %s in %d seconds.", buildId,
                            " as 'Unstable' ", buildTime);
                    return ExternalTaskResult.createResponseForFailure(status, detailedReason);
                } else if ("Done".equalsIgnoreCase(unstableBuildAction)) {
                    detailedReason = String.format("Build [%d] finished %s in %d seconds.", buildId,
                            " successfully\ufffd", buildTime);
                    return ExternalTaskResult.createResponseForFinished(status, detailedReason);
                } else {
                    final String errorMsg = String
                            .format("Build Action is NULL for Build: [%s]", buildId);
                    logger.error(errorMsg);

                    return ExternalTaskResult.createResponseForFailure(status, errorMsg);
                }
            }

        } else {
            // Reached only when no root node exists. The build id is still used in the message.
            final String errorMsg = String.format("Response Node is NULL for Build: [%d].", buildId);
            logger.error(errorMsg);

            return ExternalTaskResult.createResponseForFailure(status, errorMsg);
        }
    }

    private String getDetailedState(final JsonNode rootNode,
            final String status,
            final Long buildId) {
        // Running builds have no duration yet, so the duration field is read only for other
        // statuses, where it must be present.
        if (status.equals("RUNNING")) {
            return "RUNNING";
        } else {
            final StringBuilder builder = new StringBuilder();
            // Same seconds rule as for unstable builds: 800 ms reports 1 and 45000 ms reports 45.
            final long buildTime = (rootNode.get("duration").asLong() <= 1000) ? 1
                    : (rootNode.get("duration").asLong() / 1000);
            switch (status) {
                case "FAILURE":
                    builder.append("Build failed in ").append(buildTime).append(" sec.")
                            .append(
                                    " Build ID: ")
                            .append(buildId);
                    break;
                case "ABORTED":
                    builder.append("Build aborted in ").append(buildTime)
                            .append(" sec. Build ID: ")
                            .append(buildId);
                    break;
                // Covers SUCCESS and any other status not handled above, all worded as a
                // successful finish.
                default:
                    builder.append("Build successfully finished in ").append(buildTime)
                            .append(" sec.")
                            .append(" Build ID: ").append(buildId);
                    break;
            }
            return builder.toString();
        }
    }
}

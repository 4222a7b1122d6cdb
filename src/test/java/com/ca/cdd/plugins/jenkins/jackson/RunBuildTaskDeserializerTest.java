/*
 * Checks how RESTClientUtils' mapper turns a Jenkins build JSON into an ExternalTaskResult. Ended
 * builds map their result to FINISHED or FAILED and report a duration and a build number. Running
 * builds report progress and a poll delay. An UNSTABLE result follows the extra
 * unstableBuildAction key. The JSON's start timestamp is set the elapsed number of milliseconds
 * before now, so values derived from the clock are checked with a tolerance where needed.
 */
package com.ca.cdd.plugins.jenkins.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.cdd.plugins.jenkins.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult.ExecutionStatus;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RunBuildTaskDeserializerTest {

    /** A build as Jenkins answers it with the tree id,building,result,timestamp,duration,estimatedDuration. */
    private static ExternalTaskResult build(String result, boolean building, long elapsed, long estimated,
                                            String unstableBuildAction) throws IOException {
        // timestamp is now minus elapsed, and duration is 0 while building and elapsed afterwards.
        // result and unstableBuildAction are inserted raw, so callers pass quoted strings or the
        // literal null.
        String json = String.format("{\"id\":\"7\",\"building\":%s,\"result\":%s,\"timestamp\":%d,\"duration\":%d,"
                        + "\"estimatedDuration\":%d,\"unstableBuildAction\":%s}", building, result,
                System.currentTimeMillis() - elapsed, building ? 0 : elapsed, estimated, unstableBuildAction);
        return RESTClientUtils.getMapper().readValue(json, ExternalTaskResult.class);
    }

    @Test
    void endedBuildsFinishOrFailWithTheirTimeAndBuildNumber() throws IOException {
        ExternalTaskResult success = build("\"SUCCESS\"", false, 3_400, 3_000, null);
        assertEquals(ExecutionStatus.FINISHED, success.getExecutionStatus());
        // 3,400 ms is shown as 3 sec, and on the aborted case 500 ms is shown as 1 sec.
        assertEquals("Build successfully finished in 3 sec. Build ID: 7", success.getDetailedInfo());
        assertEquals("7", success.getOutputParameters().get("build_number"));

        ExternalTaskResult aborted = build("\"ABORTED\"", false, 500, 3_000, null);
        assertEquals(ExecutionStatus.FINISHED, aborted.getExecutionStatus());
        assertEquals("Build aborted in 1 sec. Build ID: 7", aborted.getDetailedInfo());

        ExternalTaskResult failure = build("\"FAILURE\"", false, 2_000, 3_000, null);
        assertEquals(ExecutionStatus.FAILED, failure.getExecutionStatus());
        assertEquals("FAILURE", failure.getStatus());
        assertEquals("Build failed in 2 sec. Build ID: 7", failure.getDetailedInfo());
        assertEquals("7", failure.getOutputParameters().get("build_number"));
    }

    @Test
    void runningBuildsReportCappedProgressAndAClampedPollDelayWithoutBuildNumber() throws IOException {
        // The build has run twice its estimate, yet progress stays at 99. Estimates of 200,000,
        // 30,000 and 3,000 ms give delays of 5,000, 3,000 and 1,000 ms in this test.
        ExternalTaskResult overrun = build("null", true, 400_000, 200_000, null);
        assertEquals(ExecutionStatus.RUNNING, overrun.getExecutionStatus());
        assertEquals("RUNNING", overrun.getStatus());
        assertEquals(99f, overrun.getProgress());
        assertEquals(5_000, overrun.getDelay());
        // A running build has no build_number output yet.
        assertNull(overrun.getOutputParameters().get("build_number"));

        ExternalTaskResult halfway = build("null", true, 15_000, 30_000, null);
        // 15 of 30 seconds gives about 50 percent progress. The tolerance of 1 absorbs clock
        // movement between writing the JSON and reading it.
        assertEquals(50f, halfway.getProgress(), 1f);
        assertEquals(3_000, halfway.getDelay());

        // An empty-string result with building true still counts as running.
        assertEquals(1_000, build("\"\"", true, 0, 3_000, null).getDelay());
    }

    @Test
    void unstableBuildsFollowTheUnstableBuildAction() throws IOException {
        ExternalTaskResult failed = build("\"UNSTABLE\"", false, 4_500, 3_000, "\"Failed\"");
        assertEquals(ExecutionStatus.FAILED, failed.getExecutionStatus());
        // The Failed action uses its own wording, including the double spaces, and shows 4,500 ms
        // as 4 seconds.
        assertEquals("Build [7] finished  as 'Unstable'  in 4 seconds.", failed.getDetailedInfo());
        assertEquals("7", failed.getOutputParameters().get("build_number"));

        ExternalTaskResult done = build("\"UNSTABLE\"", false, 4_500, 3_000, "\"Done\"");
        assertEquals(ExecutionStatus.FINISHED, done.getExecutionStatus());
        assertEquals("UNSTABLE", done.getStatus());

        // While building is true, the UNSTABLE result is not acted on and the status stays BUILD
        // STARTED.
        ExternalTaskResult stillBuilding = build("\"UNSTABLE\"", true, 4_500, 3_000, "\"Done\"");
        assertEquals(ExecutionStatus.RUNNING, stillBuilding.getExecutionStatus());
        assertEquals("BUILD STARTED", stillBuilding.getStatus());

        // Any action other than Done or Failed fails the task with the null-action message.
        ExternalTaskResult unknownAction = build("\"UNSTABLE\"", false, 4_500, 3_000, "\"Retry\"");
        assertEquals(ExecutionStatus.FAILED, unknownAction.getExecutionStatus());
        assertEquals("Build Action is NULL for Build: [7]", unknownAction.getDetailedInfo());
    }
}

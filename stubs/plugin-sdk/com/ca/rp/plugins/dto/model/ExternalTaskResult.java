// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalTaskResult extends PollableResult {

    private final String status;
    private String detailedInfo;
    private float progress;
    private long delay;
    private Map<String, String> executionContext;
    private final Map<String, String> outputParameters = new HashMap<>();
    private List<PluginModelApplicationVersionChange> deploymentChange;

    private ExternalTaskResult(ExecutionStatus executionStatus, String status, String detailedInfo) {
        super(executionStatus);
        this.status = status;
        this.detailedInfo = detailedInfo;
    }

    public static ExternalTaskResult createResponseForRunning(String status, String detailedInfo, float progress,
                                                              long delay, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult(ExecutionStatus.RUNNING, status, detailedInfo);
        result.progress = progress;
        result.delay = delay;
        result.executionContext = executionContext;
        return result;
    }

    public static ExternalTaskResult createResponseForFinished(String status, String detailedInfo) {
        return new ExternalTaskResult(ExecutionStatus.FINISHED, status, detailedInfo);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String detailedInfo) {
        return new ExternalTaskResult(ExecutionStatus.FAILED, status, detailedInfo);
    }

    public String getStatus() {
        return status;
    }

    public String getDetailedInfo() {
        return detailedInfo;
    }

    public void setDetailedInfo(JsonNode detailedInfo) {
        this.detailedInfo = detailedInfo.asText();
    }

    public float getProgress() {
        return progress;
    }

    public long getDelay() {
        return delay;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public Map<String, String> getOutputParameters() {
        return outputParameters;
    }

    public void setOutputParameter(String name, String value) {
        outputParameters.put(name, value);
    }

    public List<PluginModelApplicationVersionChange> getDeploymentChange() {
        return deploymentChange;
    }

    public void setDeploymentChange(List<PluginModelApplicationVersionChange> deploymentChange) {
        this.deploymentChange = deploymentChange;
    }

    @Override
    public String toString() {
        return "ExternalTaskResult{executionStatus=" + getExecutionStatus() + ", status='" + status
                + "', detailedInfo='" + detailedInfo + "', progress=" + progress + ", delay=" + delay
                + ", executionContext=" + executionContext + ", outputParameters=" + outputParameters + "}";
    }
}

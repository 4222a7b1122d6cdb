// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

public class PollableResult {

    public enum ExecutionStatus {
        RUNNING,
        FINISHED,
        FAILED
    }

    private final ExecutionStatus executionStatus;

    protected PollableResult(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }
}

// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

public class ConnectivityResult {

    private final boolean success;
    private final String errorMessage;

    public ConnectivityResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ConnectivityResult{success=" + success + ", errorMessage='" + errorMessage + "'}";
    }
}

// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.error;

public class PluginErrorDto {

    private final ErrorCode errorCode;
    private final String message;

    public PluginErrorDto(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

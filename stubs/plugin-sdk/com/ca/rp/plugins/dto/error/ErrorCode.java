// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.error;

public enum ErrorCode {
    UNEXPECTED
}

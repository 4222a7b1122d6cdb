// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.cdd.plugins.shared.exceptions;

public class GenericPluginException extends RuntimeException {

    public GenericPluginException(String message) {
        super(message);
    }
}

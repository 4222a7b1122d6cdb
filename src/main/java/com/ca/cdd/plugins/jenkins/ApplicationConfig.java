/*
 * Registers a JAX-RS application whose resources are served beneath /api.
 */
package com.ca.cdd.plugins.jenkins;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class ApplicationConfig extends Application {

}

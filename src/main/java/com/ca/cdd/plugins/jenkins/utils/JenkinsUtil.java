/*
 * Copies the task inputs' deployment build numbers onto a task result when that list is non-empty.
 * A null or empty list leaves the result unchanged. The same result object is returned either way,
 * so a call can be chained or returned directly.
 */
package com.ca.cdd.plugins.jenkins.utils;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsUtil {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsUtil.class);

    private JenkinsUtil() {
    }

    public static ExternalTaskResult setDeploymentChange(ExternalTaskInputs externalTaskInputs, ExternalTaskResult externalTaskResult) {
        List<PluginModelApplicationVersionChange> deploymentBuildNumbers = externalTaskInputs.getDeploymentBuildNumbers();
        if (CollectionUtils.isNotEmpty(deploymentBuildNumbers)) {
            // Logs each change as application:version before the list is set.
            logger.debug("Setting deployment change {}", deploymentBuildNumbers.stream().map(val -> val.getApplication() + ":" + val.getApplicationVersion()).collect(Collectors.toList()));
            externalTaskResult.setDeploymentChange(deploymentBuildNumbers);
        }
        return externalTaskResult;
    }
}

/*
 * Last deploy step: sends the start command through the request's connection, and a throw there
 * makes the whole deploy report false.
 */
package com.github.xiaoymin.deploy.plugin;

import com.github.xiaoymin.deploy.common.PluginConst;
import com.github.xiaoymin.deploy.model.DeployRequest;

/**
 * Runs the request's start command.
 */
public class StartDeployService extends AbstractDeployService {

    @Override
    protected void execute(DeployRequest request) throws Exception {
        // Runs after upload in DeployExecutor's order, so the command sees the new artifact in
        // place.
        request.getConnection().command(request.getStartCommand());
    }

    @Override
    public String getPluginName() {
        return PluginConst.PLUGIN_START_SERVICE;
    }
}

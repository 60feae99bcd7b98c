/*
 * First deploy step: sends the stop command through the request's connection. If it throws, action
 * returns false and no later step runs.
 */
package com.github.xiaoymin.deploy.plugin;

import com.github.xiaoymin.deploy.common.PluginConst;
import com.github.xiaoymin.deploy.model.DeployRequest;

/**
 * Runs the request's stop command.
 */
public class StopDeployService extends AbstractDeployService {

    @Override
    protected void execute(DeployRequest request) throws Exception {
        request.getConnection().command(request.getStopCommand());
    }

    @Override
    public String getPluginName() {
        return PluginConst.PLUGIN_STOP_SERVICE;
    }
}

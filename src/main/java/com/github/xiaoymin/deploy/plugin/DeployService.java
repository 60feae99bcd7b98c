package com.github.xiaoymin.deploy.plugin;

import com.github.xiaoymin.deploy.model.DeployRequest;

/**
 * One deploy step, identified by getPluginName.
 */
public interface DeployService {

    /**
     * Perform operation
     *
     * @param request request
     * @return boolean
     */
    boolean action(DeployRequest request);

    /**
     * 获取插件名称
     * @return String
     */
    String getPluginName();


}

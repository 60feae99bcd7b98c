/*
 * Base for each deploy step. action wraps the subclass's execute and turns any exception into
 * false after logging it, so DeployExecutor sees only true or false. path builds the remote paths
 * that backup and upload share.
 */
package com.github.xiaoymin.deploy.plugin;

import cn.hutool.core.util.StrUtil;
import com.github.xiaoymin.deploy.common.PluginConst;
import com.github.xiaoymin.deploy.model.DeployRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A deploy step that fails with false, logging its plugin name, when its work throws.
 */
public abstract class AbstractDeployService implements DeployService {

    Logger logger= LoggerFactory.getLogger(AbstractDeployService.class);

    @Override
    public boolean action(DeployRequest request) {
        try{
            execute(request);
            return true;
        }catch (Exception e){
            // Only the message is logged, not the stack trace.
            logger.error("{} failed,message:{}",getPluginName(),e.getMessage());
            return false;
        }
    }

    /**
     * the step's work on the request's connection
     * @param request request
     * @throws Exception e
     */
    protected abstract void execute(DeployRequest request) throws Exception;

    /**
     * join a remote directory and a name
     */
    protected String path(String dir,String name){
        // Removes at most one trailing ROOT_PREFIX from dir before adding it back, so dir with or
        // without that trailing separator gives a single separator before name.
        return StrUtil.removeSuffix(dir,PluginConst.ROOT_PREFIX)+PluginConst.ROOT_PREFIX+name;
    }
}

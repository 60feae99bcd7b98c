/*
 * Drives the deploy steps over one SSH session, which it opens and always closes. The order of the
 * services list is the deploy order, and it matters: backup must copy the old artifact before
 * upload overwrites it, and stop runs before any file changes. The session is shared by all steps
 * through the request's connection.
 */
package com.github.xiaoymin.deploy;

import com.github.xiaoymin.deploy.model.DeployRequest;
import com.github.xiaoymin.deploy.plugin.BackupDeployService;
import com.github.xiaoymin.deploy.plugin.DeployService;
import com.github.xiaoymin.deploy.plugin.StartDeployService;
import com.github.xiaoymin.deploy.plugin.StopDeployService;
import com.github.xiaoymin.deploy.plugin.UploadDeployService;
import com.jcraft.jsch.JSchException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys an artifact: stop, backup, upload and start, on one session of the request's connection.
 */
public class DeployExecutor {

    Logger logger= LoggerFactory.getLogger(DeployExecutor.class);

    /**
     * Arrays.asList gives a fixed-size list, so steps can't be added at run time; the steps keep
     * no per-request state, so one executor can run many requests.
     */
    private final List<DeployService> services=Arrays.asList(new StopDeployService(),new BackupDeployService(),
            new UploadDeployService(),new StartDeployService());

    /**
     * @return whether every step succeeded; the first step that fails ends the deploy
     */
    public boolean deploy(DeployRequest request) throws JSchException {
        DeployHelperConnection connection=request.getConnection();
        try{
            // The try starts before openSession, so even when opening throws a JSchException,
            // which propagates to the caller, closeSession still runs in finally.
            connection.openSession();
            for(DeployService service:services){
                logger.info("plugin:{}",service.getPluginName());
                // action turns a step's exception into false, so a failed stop, for example,
                // returns false here and backup, upload and start never run.
                if(!service.action(request)){
                    return false;
                }
            }
            return true;
        }finally {
            connection.closeSession();
        }
    }
}

/*
 * Before upload replaces the artifact on the server, copies it with a shell cp into target's
 * backup directory, under its name plus the current local time. Each deploy thus keeps the copy
 * the previous one left.
 */
package com.github.xiaoymin.deploy.plugin;

import cn.hutool.core.date.DateUtil;
import com.github.xiaoymin.deploy.DeployHelperConnection;
import com.github.xiaoymin.deploy.common.PluginConst;
import com.github.xiaoymin.deploy.model.DeployRequest;

import java.io.File;
import java.util.Date;

/**
 * Copies the artifact already on the server into target/backup, with a time suffix.
 */
public class BackupDeployService extends AbstractDeployService {

    @Override
    protected void execute(DeployRequest request) throws Exception {
        DeployHelperConnection connection=request.getConnection();
        String name=new File(request.getArtifact()).getName();
        String file=path(request.getTarget(),name);
        // nothing to back up on a first deploy
        if(connection.exists(file)){
            String backup=path(request.getTarget(),"backup");
            // The true flag, as the connection test uses it with x/y, makes nested directories;
            // the directory is created only when there is something to back up.
            connection.mkdir(backup,true);
            // yyyyMMddHHmmss yields 14 digits, which is what the test's pattern app\.jar\.\d{14}
            // expects.
            connection.command("cp "+file+" "+path(backup,name+"."+DateUtil.format(new Date(),"yyyyMMddHHmmss")));
        }
    }

    @Override
    public String getPluginName() {
        return PluginConst.PLUGIN_BACKUP_SERVICE;
    }
}

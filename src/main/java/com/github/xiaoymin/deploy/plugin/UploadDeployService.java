/*
 * Third deploy step: puts the local artifact into the target directory under its own file name,
 * replacing any earlier copy, after backup has saved that copy.
 */
package com.github.xiaoymin.deploy.plugin;

import com.github.xiaoymin.deploy.common.PluginConst;
import com.github.xiaoymin.deploy.model.DeployRequest;

import java.io.File;

/**
 * Uploads the artifact to target/file name, making target first.
 */
public class UploadDeployService extends AbstractDeployService {

    @Override
    protected void execute(DeployRequest request) throws Exception {
        // On a first deploy the target doesn't exist yet, so it is made before the upload writes
        // into it.
        request.getConnection().mkdir(request.getTarget(),true);
        request.getConnection().upload(request.getArtifact(),path(request.getTarget(),new File(request.getArtifact()).getName()));
    }

    @Override
    public String getPluginName() {
        return PluginConst.PLUGIN_UPLOAD_SERVICE;
    }
}

/*
 * Plain holder passed unchanged to every deploy step. No field is checked here, so each step reads
 * only what it needs and fails on its own when a value can't be used.
 */
package com.github.xiaoymin.deploy.model;

import com.github.xiaoymin.deploy.DeployHelperConnection;

/**
 * What the deploy steps need: the connection they run on, the local artifact, the remote target
 * directory and the commands that stop and start the service.
 */
public class DeployRequest {

    /**
     * One connection shared by all steps; DeployExecutor opens its session before the first step
     * and closes it after the last.
     */
    private DeployHelperConnection connection;

    /**
     * Local path; only its file name is kept on the server, so /build/app.jar ends up as
     * target/app.jar.
     */
    private String artifact;

    /**
     * Remote directory; upload creates it when missing, and backups go into its backup
     * subdirectory.
     */
    private String target;

    private String stopCommand;

    private String startCommand;

    public DeployHelperConnection getConnection() {
        return connection;
    }

    public void setConnection(DeployHelperConnection connection) {
        this.connection = connection;
    }

    public String getArtifact() {
        return artifact;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getStopCommand() {
        return stopCommand;
    }

    public void setStopCommand(String stopCommand) {
        this.stopCommand = stopCommand;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
    }
}

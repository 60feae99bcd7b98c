/*
 * Runs a full deploy against an SSH server started on this machine for this run, with a fresh
 * temporary home and a random password. deploy is also called by DeployExecutorTest; it returns
 * the executor's result and, whatever happens, stops the server and deletes the home.
 */
package com.github.xiaoymin.deploy;

import cn.hutool.core.io.FileUtil;
import com.github.xiaoymin.deploy.model.DeployHelperServer;
import com.github.xiaoymin.deploy.model.DeployRequest;
import com.github.xiaoymin.deploy.stub.StandInSshServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Deploys a local artifact to the stand-in SSH server on this machine.
 * Arguments: local artifact, remote target directory, stop command, start command.
 */
public class DeployExample {

    public static void main(String[] args) throws Exception {
        System.out.println("deploy "+(deploy(args)?"succeeded":"failed"));
    }

    static boolean deploy(String... args) throws Exception {
        Path home=Files.createTempDirectory("deploy-home");
        // A new random password for each run; the server accepts only this password with the
        // username deploy.
        String password=UUID.randomUUID().toString();
        try(StandInSshServer sshServer=new StandInSshServer(home,"deploy",password)){
            // The connection test shows that openSession refuses a host key missing from
            // user.home's .ssh/known_hosts, so user.home must point at the home where the server
            // wrote its key; the property is not restored afterwards.
            System.setProperty("user.home",home.toString());
            DeployHelperServer server=new DeployHelperServer();
            server.setHost("127.0.0.1");
            server.setPort(sshServer.getPort());
            server.setUsername("deploy");
            server.setPassword(password);
            DeployRequest request=new DeployRequest();
            request.setConnection(new DeployHelperConnection(server));
            // args needs four values, since fewer throw ArrayIndexOutOfBoundsException before the
            // deploy starts.
            request.setArtifact(args[0]);
            request.setTarget(args[1]);
            request.setStopCommand(args[2]);
            request.setStartCommand(args[3]);
            return new DeployExecutor().deploy(request);
        }finally {
            // Runs after try-with-resources has stopped the server, so the host key and
            // known_hosts are deleted only once nothing uses them.
            FileUtil.del(home);
        }
    }
}

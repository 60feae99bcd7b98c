/*
 * The constructor starts the server before writing known_hosts, because the line needs the free
 * port chosen through port 0; close stops the server at once.
 */
package com.github.xiaoymin.deploy.stub;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Collections;

/**
 * Stand-in for the remote server, for the tests and the example: an SSH server on 127.0.0.1 and a
 * free port, on Apache MINA SSHD. It accepts one username and password, runs exec commands with
 * /bin/sh -c, runs /bin/sh for a shell channel and serves SFTP on the real file system. Its host
 * key is written as a known_hosts line into home/.ssh/known_hosts.
 */
public class StandInSshServer implements Closeable {

    private final SshServer server=SshServer.setUpDefaultServer();

    public StandInSshServer(Path home,String username,String password) throws IOException,GeneralSecurityException{
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user,pass,session)->username.equals(user)&&password.equals(pass));
        server.setShellFactory(new ProcessShellFactory("/bin/sh","/bin/sh"));
        server.setCommandFactory((channel,command)->new ProcessShellFactory(command,"/bin/sh","-c",command).createShell(channel));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
        StringBuilder line=new StringBuilder("[127.0.0.1]:"+server.getPort()+" ");
        PublicKeyEntry.appendPublicKeyEntry(line,server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Path ssh=Files.createDirectories(home.resolve(".ssh"));
        Files.write(ssh.resolve("known_hosts"),(line+"\n").getBytes(StandardCharsets.UTF_8));
    }

    public int getPort(){
        return server.getPort();
    }

    @Override
    public void close() throws IOException{
        server.stop(true);
    }
}

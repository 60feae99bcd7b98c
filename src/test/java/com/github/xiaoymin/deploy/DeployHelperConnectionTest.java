/*
 * Tests DeployHelperConnection against an SSH server started once for the class. All tests share
 * one opened connection. Paths under each test's temporary dir serve as remote paths, since the
 * server works on this machine's file system. The static home holds the server's host key and
 * known_hosts, and user.home points there before the connection opens.
 */
package com.github.xiaoymin.deploy;

import com.github.xiaoymin.deploy.model.DeployHelperServer;
import com.github.xiaoymin.deploy.stub.StandInSshServer;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DeployHelperConnectionTest {

    @TempDir
    static Path home;

    @TempDir
    Path dir;

    static StandInSshServer sshServer;

    static DeployHelperConnection connection;

    /**
     * Settings matching the server's login, with only the port varying, so tests can aim at other
     * servers or invalid ports.
     */
    static DeployHelperServer server(int port){
        DeployHelperServer server=new DeployHelperServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setUsername("deploy");
        server.setPassword("secret");
        return server;
    }

    @BeforeAll
    static void open() throws Exception{
        sshServer=new StandInSshServer(home,"deploy","secret");
        // Must be set before openSession so the server's key is found in home/.ssh/known_hosts;
        // the last test shows that a key missing from that file is refused.
        System.setProperty("user.home",home.toString());
        connection=new DeployHelperConnection(server(sshServer.getPort()));
        connection.openSession();
    }

    @AfterAll
    static void close() throws Exception{
        // The session is closed before the server stops.
        connection.closeSession();
        sshServer.close();
    }

    @Test
    void commandRunsRemotely() throws Exception{
        connection.command("echo done > "+dir.resolve("out"));
        assertEquals("done\n",new String(Files.readAllBytes(dir.resolve("out"))));
        // the command's stderr is copied to System.err, which must stay open for the rest of the program
        PrintStream err=System.err;
        ByteArrayOutputStream copy=new ByteArrayOutputStream();
        // Autoflush, so text printed to the copy reaches the byte array without an explicit flush.
        System.setErr(new PrintStream(copy,true));
        try{
            connection.command("echo to-stderr >&2");
            // Printing after the command proves that command left the stream it copied stderr into
            // open.
            System.err.println("still open");
        }finally{
            System.setErr(err);
        }
        assertTrue(copy.toString().contains("to-stderr\n")&&copy.toString().endsWith("still open\n"));
    }

    @Test
    void shellRunsInput() throws Exception{
        // shell is tried with the true flag, with a string ending in exit, and with a list. The
        // list holds a blank and a null entry that must not stop the later touch c, which lands in
        // dir only if the earlier cd ran in the same shell.
        connection.shell("touch "+dir.resolve("a"),true);
        connection.shell("touch "+dir.resolve("b")+"; exit");
        connection.shell(Arrays.asList("cd "+dir," ",null,"touch c"),true);
        assertTrue(Files.exists(dir.resolve("a"))&&Files.exists(dir.resolve("b"))&&Files.exists(dir.resolve("c")));
    }

    @Test
    void existsTellsPresence() throws Exception{
        assertTrue(connection.exists(dir.toString()));
        assertFalse(connection.exists(dir.resolve("missing").toString()));
    }

    @Test
    void mkdirCreatesDirectories() throws Exception{
        // mkdir is expected to return true once x and its child y exist.
        assertTrue(connection.mkdir(dir.resolve("x/y").toString(),true));
        // existsAndCreate makes a directory that is missing, as z shows.
        connection.existsAndCreate(dir.resolve("z").toString());
        assertTrue(Files.isDirectory(dir.resolve("x/y"))&&Files.isDirectory(dir.resolve("z")));
    }

    @Test
    void uploadOverwrites() throws Exception{
        Path local=dir.resolve("local");
        // Uploading twice to one remote path checks that the second upload replaces the first
        // rather than failing or appending.
        for(String text:new String[]{"first","second"}){
            Files.write(local,text.getBytes());
            connection.upload(local.toString(),dir.resolve("remote").toString());
        }
        assertEquals("second",new String(Files.readAllBytes(dir.resolve("remote"))));
        // a failed upload exits its SFTP channel too
        assertThrows(SftpException.class,()->connection.upload(dir.resolve("missing").toString(),"x"));
        // Reflection reads DeployHelperConnection's private session and the JSch Session's private
        // channels list; getDeclaredField throws NoSuchFieldException if either field name doesn't
        // exist. An empty list means no channel stayed open after the failed upload.
        Field session=DeployHelperConnection.class.getDeclaredField("session");
        Field channels=Session.class.getDeclaredField("channels");
        session.setAccessible(true);
        channels.setAccessible(true);
        assertTrue(((List<?>)channels.get(session.get(connection))).isEmpty());
    }

    @Test
    void blankInputRefused(){
        // Each call must throw IllegalArgumentException. Blank here covers empty and
        // whitespace-only text and a null list, and a null server is refused by the constructor
        // itself.
        assertThrows(IllegalArgumentException.class,()->new DeployHelperConnection(null));
        assertThrows(IllegalArgumentException.class,()->connection.command(" "));
        assertThrows(IllegalArgumentException.class,()->connection.exists(""));
        assertThrows(IllegalArgumentException.class,()->connection.mkdir(" ",true));
        assertThrows(IllegalArgumentException.class,()->connection.shell(" ",true));
        assertThrows(IllegalArgumentException.class,()->connection.shell((List<String>)null,true));
    }

    @Test
    void openSessionRejectsBadSettingsAndUnknownHost(@TempDir Path other) throws Exception{
        // A blank host and port 0 each fail DeployHelperServer's validation with
        // IllegalArgumentException.
        DeployHelperServer blank=server(22);
        blank.setHost(" ");
        assertThrows(IllegalArgumentException.class,()->new DeployHelperConnection(blank).openSession());
        assertThrows(IllegalArgumentException.class,()->new DeployHelperConnection(server(0)).openSession());
        // This server writes its key into other/.ssh rather than into home, so user.home's
        // known_hosts doesn't list it and the connection must refuse it with JSchException.
        try(StandInSshServer unknown=new StandInSshServer(other,"deploy","secret")){
            assertThrows(JSchException.class,()->new DeployHelperConnection(server(unknown.getPort())).openSession());
        }
    }
}

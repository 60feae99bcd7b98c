/*
 * Checks DeployExecutor end to end through DeployExample. The stop and start commands append to a
 * log file, so the log shows which steps ran and in what order, while the target directory shows
 * the upload and backup results.
 */
package com.github.xiaoymin.deploy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DeployExecutorTest {

    @TempDir
    Path dir;

    boolean deploy(Path artifact) throws Exception{
        // The server runs on this machine's file system, so remote paths under the test's
        // temporary dir land where the test can read them: dir/app is the target and dir/log the
        // log.
        return DeployExample.deploy(artifact.toString(),dir.resolve("app").toString(),
                "echo stop >> "+dir.resolve("log"),"echo start >> "+dir.resolve("log"));
    }

    String read(Path file) throws IOException{
        return new String(Files.readAllBytes(file));
    }

    @Test
    void deployBacksUpAndReplacesArtifact() throws Exception{
        Path artifact=dir.resolve("app.jar");
        Files.write(artifact,"old".getBytes());
        // a first deploy has nothing to back up
        assertTrue(deploy(artifact));
        assertFalse(Files.exists(dir.resolve("app/backup")));
        Files.write(artifact,"new".getBytes());
        assertTrue(deploy(artifact));
        // Two deploys give two stop and start pairs, each step once per deploy, in order.
        assertEquals("stop\nstart\nstop\nstart\n",read(dir.resolve("log")));
        assertEquals("new",read(dir.resolve("app/app.jar")));
        // The second deploy found the app.jar left by the first, so there is exactly one backup
        // and it holds the old content.
        File[] backups=dir.resolve("app/backup").toFile().listFiles();
        assertEquals(1,backups.length);
        assertTrue(backups[0].getName().matches("app\\.jar\\.\\d{14}"));
        assertEquals("old",read(backups[0].toPath()));
    }

    @Test
    void failingStepEndsDeploy() throws Exception{
        // missing.jar doesn't exist locally, so upload fails after stop has logged and backup has
        // found nothing to copy; start never runs, which leaves a single stop line.
        assertFalse(deploy(dir.resolve("missing.jar")));
        assertEquals("stop\n",read(dir.resolve("log")));
    }
}

/*
 * Runs remote deployment steps over one SSH session to a configured server. openSession validates
 * the server settings and connects; after that, command, the shell overloads, exists,
 * existsAndCreate, mkdir and upload each open their own channel on that shared session and release
 * it before returning. command uses an exec channel and polls its output, the shell overloads
 * write lines into an interactive shell and log what it prints, and the file methods use SFTP.
 * mkdir builds on exists and shell, and closeSession ends the session.
 */
package com.github.xiaoymin.deploy;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.github.xiaoymin.deploy.model.DeployHelperServer;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployHelperConnection {

    /**
     * Remote output goes here at info level: command stdout, shell lines and exit statuses.
     */
    Logger logger= LoggerFactory.getLogger(DeployHelperConnection.class);

    private final DeployHelperServer deployHelperServer;

    /**
     * Stays null until openSession assigns it, so openSession must run before any remote
     * operation.
     */
    private Session session;

    public DeployHelperConnection(DeployHelperServer deployHelperServer){
        // Rejecting null here lets every later method dereference the server without checks.
        if(deployHelperServer==null){
            throw new IllegalArgumentException("deployHelperServer can't be empty");
        }
        this.deployHelperServer=deployHelperServer;
    }

    /**
     * open session
     */
    public void openSession() throws JSchException {
        // 检测配置是否正确
        this.deployHelperServer.validate();
        // session
        JSch jSch=new JSch();
        // Resolves ~/.ssh/known_hosts under the current user's home; it is passed to JSch only
        // when it exists as a regular file.
        File knownHosts=new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if(knownHosts.isFile()){
            jSch.setKnownHosts(knownHosts.getAbsolutePath());
        }
        // Authenticates with the password only; connect either completes the login or throws
        // JSchException.
        session= jSch.getSession(deployHelperServer.getUsername(), deployHelperServer.getHost(), deployHelperServer.getPort());
        session.setPassword(deployHelperServer.getPassword());
        session.connect();
        logger.info("open ssh Session Successful");
    }

    /**
     * close session
     */
    public void closeSession(){
        // Does nothing if openSession never assigned a session; the session field itself is not
        // cleared.
        if(session!=null){
            session.disconnect();
            logger.info("close ssh Session Successful");
        }
    }

    /**
     * execute  commands
     * @throws JSchException e
     */
    public void command(String command) throws JSchException,IOException{
        // Blank covers null, empty and whitespace-only commands.
        if(StrUtil.isBlank(command)){
            throw new IllegalArgumentException("Command can't be empty!!!");
        }
        logger.info("command:{}",command);
        // One exec channel per command. Stderr is copied straight to System.err, left open, and
        // stdout is logged.
        ChannelExec channelExec =(ChannelExec)session.openChannel("exec");
        channelExec.setErrStream(System.err,true);
        channelExec.setCommand(command);

        // The stream is taken before connect, so output written from the very start of the command
        // is captured.
        InputStream in= channelExec.getInputStream();
        channelExec.connect();
        try{
            byte[] tmp = new byte[1024];
            while (true){
                // Drains the bytes that are ready in chunks of up to 1024; each chunk becomes one
                // log entry, so a line can be split across entries.
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i <0){
                        break;
                    }
                    logger.info(new String(tmp, 0, i));
                }
                // After close the loop goes round again while bytes remain, so late output is
                // logged before the exit status.
                if (channelExec.isClosed()) {
                    if (in.available() > 0) continue;
                    logger.info("exit-status: " + channelExec.getExitStatus());
                    break;
                }
                try {
                    // Between polls the thread sleeps one second, so returning can lag the
                    // command's end by up to that long; interruption is ignored.
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception e) {
                }

            }

        }finally {
            // Runs even when reading throws; only the channel is released and the session stays
            // open.
            IoUtil.close(in);
            // disconnect
            channelExec.disconnect();
        }

    }

    /**
     * mkdir
     * @param path path
     * @param parent create parents
     * @throws JSchException e
     * @throws IOException e
     */
    public boolean mkdir(String path,boolean parent) throws JSchException,IOException{
        if(StrUtil.isBlank(path)){
            throw new IllegalArgumentException("path can't be empty");
        }
        logger.info("mkdir:{}",path);
        // Ends up true on both paths, so a failed remote mkdir shows only in the logged shell
        // output or as an exception.
        boolean flag=false;
        // 判断改文件夹是否存在
        if(exists(path)){
            // 存在
            flag=true;
        }else{
            // 不存在创建
            String shell="mkdir ";
            // For example, path /opt/app with parent true builds "mkdir -p /opt/app", creating
            // missing ancestors too.
            if(parent){
                shell=shell+"-p ";
            }
            shell=shell+path;
            // exit true ends the remote shell after the command, letting shell return once its
            // output ends.
            shell(shell,true);
            flag=true;
        }
        return flag;
    }

    /**
     * 判断文件是否存在
     * @param path file path
     * @return boolean
     * @throws JSchException e
     */
    public boolean exists(String path)throws JSchException{
        if(StrUtil.isBlank(path)){
            throw new IllegalArgumentException("path can't be empty");
        }
        boolean flag=false;
        ChannelSftp channelSftp=(ChannelSftp)session.openChannel("sftp");
        channelSftp.connect();
        try{
            // lstat reports the entry itself without following a symbolic link, so a link counts
            // as existing even if its target does not.
            SftpATTRS sftpATTRS=channelSftp.lstat(path);
            flag= sftpATTRS!=null;
        }catch (SftpException exception){
            // Any SftpException, not only a missing path, yields false.
            return flag;
        }finally {
            channelSftp.exit();
        }
        return flag;
    }

    /**
     * 判断文件夹是否存在，如果不存在则创建
     * @param dir dir
     * @throws JSchException e
     */
    public void existsAndCreate(String dir)throws JSchException{
        if(StrUtil.isBlank(dir)){
            throw new IllegalArgumentException("dir can't be empty");
        }
        logger.info("dir:{}",dir);
        ChannelSftp channelSftp=(ChannelSftp)session.openChannel("sftp");
        channelSftp.connect();
        SftpATTRS sftpATTRS=null;
        try{
            // Only the last path level is created; a missing parent makes mkdir fail.
            sftpATTRS=channelSftp.lstat(dir);
        }catch (SftpException exception){
            if(sftpATTRS==null){
                // 代表不存在该文件夹，则创建
                logger.info("create dir:{}",dir);
                try {
                    channelSftp.mkdir(dir);
                }catch (SftpException sftpException){
                    // The failure is logged and swallowed, so callers get no signal.
                    logger.error("create dir failed,message:{}",sftpException.getMessage());
                }
            }
        }finally {
            channelSftp.exit();
        }
    }


    /**
     * Sends no exit, so it returns only when the remote side closes the shell's output.
     */
    public void shell(String shell) throws JSchException,IOException{
        shell(shell,false);
    }

    public void shell(List<String> shells, boolean exit) throws JSchException, IOException {
        if (CollectionUtil.isEmpty(shells)) {
            throw new IllegalArgumentException("Shells can't be empty");
        }
        ChannelShell channelShell = (ChannelShell) session.openChannel("shell");
        InputStream shellInput = channelShell.getInputStream();
        channelShell.connect();
        try {
            try (InputStream inputStream = shellInput;
                 OutputStream outputStream = channelShell.getOutputStream()) {
                PrintWriter printWriter = new PrintWriter(outputStream);
                for (String shell : shells) {
                    // Blank entries are skipped without the pause.
                    if (StrUtil.isNotBlank(shell)) {
                        logger.info("Shell:{}", shell);
                        // This PrintWriter has no auto-flush, so the lines are buffered and sent
                        // together at the flush after the loop.
                        printWriter.println(shell);
                        try {
                            // 每条命令之间等待500ms
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                if (exit) {
                    printWriter.println("exit");
                }
                printWriter.flush();
                // Reads until end of stream, which comes when the remote shell closes; with exit
                // false this blocks until then.
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String msg = null;
                while ((msg = in.readLine()) != null) {
                    logger.info(msg);
                }
                IoUtil.close(in);
            }

        } finally {
            if (channelShell != null) {
                // Both streams are already closed by try-with-resources; the session stays open.
                channelShell.disconnect();
            }
        }
    }

    /**
     * exec shell
     * @param shell shell
     * @throws JSchException e
     * @throws IOException e
     */
    public void shell(String shell,boolean exit)throws JSchException,IOException{
        if(StrUtil.isBlank(shell)){
            throw new IllegalArgumentException("Shell can't be empty!!!");
        }
        logger.info("Shell:{},exit:{}",shell,exit);
        ChannelShell channelShell= (ChannelShell)session.openChannel("shell");
        InputStream shellInput=channelShell.getInputStream();
        channelShell.connect();
        // Same flow as the list overload for a single line, without the pause.
        try(InputStream inputStream=shellInput;
            OutputStream outputStream=channelShell.getOutputStream()){
            PrintWriter printWriter= new PrintWriter(outputStream);
            printWriter.println(shell);
            if(exit){
                printWriter.println("exit");
            }
            printWriter.flush();
            BufferedReader in= new BufferedReader(new InputStreamReader(inputStream));
            String msg=null;
            while((msg= in.readLine())!=null){
                logger.info(msg);
            }
            IoUtil.close(in);
        }finally {
            if(channelShell!=null){
                channelShell.disconnect();
            }
        }
    }

    /**
     * 上传文件
     * @param sourceFile source file
     * @param targetFile target file
     */
    public void upload(String sourceFile,String targetFile)throws JSchException,SftpException{
        logger.info("start uplaod File,sourceFile:{},targetFile:{}",sourceFile,targetFile);
        ChannelSftp channelSftp=(ChannelSftp)session.openChannel("sftp");
        channelSftp.connect();
        // OVERWRITE replaces an existing remote target; sourceFile is a local path and targetFile
        // a remote one.
        try{
            // upload
            channelSftp.put(sourceFile,targetFile,ChannelSftp.OVERWRITE);
        }finally {
            // exit sftp
            channelSftp.exit();
        }
        // Reached only when put succeeded; an SftpException propagates after the channel exits.
        logger.info("upload success.");
    }

}

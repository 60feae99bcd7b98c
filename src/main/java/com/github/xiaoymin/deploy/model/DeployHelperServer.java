/*
 * Holds the host, port and login of one SSH server. validate throws on the first unusable setting
 * it finds, checking host, then port, then username, then password.
 */
package com.github.xiaoymin.deploy.model;

import cn.hutool.core.util.StrUtil;

/**
 * The settings of one server that a DeployHelperConnection connects to.
 */
public class DeployHelperServer {

    private String host;

    /**
     * Defaults to the standard SSH port, so a caller sets it only for other ports.
     */
    private int port=22;

    private String username;

    private String password;

    /**
     * Throws IllegalArgumentException when a setting can't be used to connect.
     */
    public void validate(){
        // StrUtil.isBlank is true for null, empty or whitespace-only text, so a host or password
        // of spaces is refused too.
        if(StrUtil.isBlank(host)){
            throw new IllegalArgumentException("host can't be empty");
        }
        // Port 0 is refused, as server(0) in the connection test expects, and so is anything above
        // 65535.
        if(port<1||port>65535){
            throw new IllegalArgumentException("port must be between 1 and 65535");
        }
        if(StrUtil.isBlank(username)){
            throw new IllegalArgumentException("username can't be empty");
        }
        if(StrUtil.isBlank(password)){
            throw new IllegalArgumentException("password can't be empty");
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

/*
 * Shared string constants: a root path prefix and the keys naming the stop, start, backup and
 * upload plugin services.
 */
package com.github.xiaoymin.deploy.common;

public class PluginConst {

    public static final String ROOT_PREFIX="/";

    public static final String PLUGIN_STOP_SERVICE="PLUGIN_STOP_SERVICE";

    public static final String PLUGIN_START_SERVICE="PLUGIN_START_SERVICE";

    public static final String PLUGIN_BACKUP_SERVICE="PLUGIN_BACKUP_SERVICE";

    /**
     * upload artifacts service
     */
    public static final String PLUGIN_UPLOAD_SERVICE="PLUGIN_UPLOAD_SERVICE";

}

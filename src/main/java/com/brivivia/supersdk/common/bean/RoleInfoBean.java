/*
 * Holds one game role's id, name and level together with the id and name of the server (zone) it
 * plays on, all as strings fixed at construction and read back through plain getters.
 */
package com.brivivia.supersdk.common.bean;

/**
 * The game's role: its id, name and level, and the server (zone) it plays on.
 */
public class RoleInfoBean {
    private final String roleId;
    private final String roleName;
    /**
     * Kept as text: the role-report tests expect "12" to reach the channel SDK as the number 12,
     * an empty level as 0, and a non-numeric level such as "twelve" to send no report.
     */
    private final String roleLevel;
    private final String serverId;
    private final String serverName;

    public RoleInfoBean(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}

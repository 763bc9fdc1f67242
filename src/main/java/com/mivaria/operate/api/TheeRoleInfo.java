/*
 * Plain mutable holder for a role report: nine String fields, each with a getter and a setter, and
 * no checks or defaults.
 */
package com.mivaria.operate.api;

/**
 * The game role reported to the server.
 */
public class TheeRoleInfo {

    /**
     * Every field is null until its setter runs or it is assigned directly.
     */
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;
    /**
     * Combat value, stage, recharge amount and level are kept as strings, so the caller formats
     * them.
     */
    public String roleCE;
    public String roleStage;
    public String roleRechargeAmount;
    public String roleGuild;

    public String getServerId() {
        return serverId;
    }

    /**
     * Setters return void, unlike TheeOrder's, so calls cannot be chained.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleCE() {
        return roleCE;
    }

    public void setRoleCE(String roleCE) {
        this.roleCE = roleCE;
    }

    public String getRoleStage() {
        return roleStage;
    }

    public void setRoleStage(String roleStage) {
        this.roleStage = roleStage;
    }

    public String getRoleRechargeAmount() {
        return roleRechargeAmount;
    }

    public void setRoleRechargeAmount(String roleRechargeAmount) {
        this.roleRechargeAmount = roleRechargeAmount;
    }

    public String getRoleGuild() {
        return roleGuild;
    }

    public void setRoleGuild(String roleGuild) {
        this.roleGuild = roleGuild;
    }
}

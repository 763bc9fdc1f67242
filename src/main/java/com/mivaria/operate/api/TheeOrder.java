/*
 * Holds one recharge order. The three required values are fixed by the constructor, and the role
 * and server fields are added by chained setters that each return the same order. Getters read
 * every value back unchanged.
 */
package com.mivaria.operate.api;

/**
 * A game order to recharge: amount (yuan), the game's order id and goods name, plus the role it
 * belongs to.
 */
public class TheeOrder {

    public final double amount;
    public final String cpOrderId;
    public final String goodsName;
    /**
     * These five fields stay null until their setter runs; nothing here checks that they were set.
     */
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;

    public TheeOrder(double amount, String cpOrderId, String goodsName) {
        this.amount = amount;
        this.cpOrderId = cpOrderId;
        this.goodsName = goodsName;
    }

    /**
     * Example: new TheeOrder(6.0, "o1", "Gems").serverId("s1").roleId("r1") leaves serverName,
     * roleName and roleLevel null.
     */
    public TheeOrder serverId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public TheeOrder serverName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public TheeOrder roleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public TheeOrder roleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public TheeOrder roleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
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
}

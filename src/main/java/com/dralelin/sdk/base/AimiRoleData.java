/*
 * Holds a game role's data as strings in the inherited map, with one get and set pair per key
 * constant. Keys here are camelCase, for example roleId and serverId. They therefore do not match
 * AimiPayParams keys such as roleid and serverid, even for the same data. Two getters differ from
 * plain map reads: getZs supplies a default, and getRoleCreateTime calls toString on the stored
 * value.
 */
package com.dralelin.sdk.base;

import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiRoleData extends AimiDataBase {
    /**
     * Key strings for the map. sign, username, level, balance, vip, partyName and roleCreateTime
     * match AimiPayParams text exactly.
     */
    public final static String SIGN="sign";
    public final static String Uid="uid";
    public final static String Username="username";
    public final static String RoleId="roleId";
    public final static String RoleName="roleName";
    public final static String Level="level";
    public final static String ZS="zs";
    public final static String Balance="balance";
    public final static String VIP="vip";
    public final static String PartyId="partyId";
    public final static String PartyName="partyName";
    public final static String ServerId="serverId";
    public final static String ServerName="serverName";
    public final static String Power="power";
    public final static String Sex="sex";
    /**
     * job holds the job name passed to setJob, and jobID holds its identifier.
     */
    public final static String Job="job";
    public final static String JobID="jobID";
    public final static String ChannelName="channelName";
    public final static String ChannelId="channelId";
    public final static String PartyRoleId="partyRoleId";
    public final static String PartyRoleName="partyRoleName";
    /**
     * The friend list is held as one string; any structure inside it is left to the caller.
     */
    public final static String FriendList="friendList";
    public final static String RoleType="roleType";
    public final static String RoleCreateTime="roleCreateTime";


    /**
     * Plain getters return null for a key that was never set.
     */
    public String getUid() {
        return getDataMap().get(Uid);
    }
    public void setUid(String uid) {
        // Setters overwrite the previous value of their key in the map that getDataMap exposes.
        getDataMap().put(Uid,uid);
    }
    public String getUsername() {
        return getDataMap().get(Username);
    }
    public void setUsername(String username) {
        getDataMap().put(Username,username);
    }

    public String getRoleId() {
        return getDataMap().get(RoleId);
    }
    public void setRoleId(String roleId) {
        getDataMap().put(RoleId,roleId);
    }
    public String getRoleName() {
        return getDataMap().get(RoleName);
    }
    public void setRoleName(String roleName) {
        getDataMap().put(RoleName,roleName);
    }
    public String getLevel() {
        return getDataMap().get(Level);
    }
    public void setLevel(String level) {
        getDataMap().put(Level,level);
    }
    /**
     * Gives "0" whenever AimiStringUtils.isEmpty reports the stored value empty, so callers get a
     * numeric-looking string instead. Any other stored text is returned unchanged.
     */
    public String getZs() {
        String strZS = getDataMap().get(ZS);
        if(AimiStringUtils.isEmpty(strZS)){
            return "0";
        }
        return getDataMap().get(ZS);
    }
    public void setZs(String strZS) {
        getDataMap().put(ZS,strZS);
    }

    public String getBalance() {
        return getDataMap().get(Balance);
    }
    public void setBalance(String balance) {
        getDataMap().put(Balance,balance);
    }
    public String getVip() {
        return getDataMap().get(VIP);
    }
    public void setVip(String vip) {
        getDataMap().put(VIP,vip);
    }

    public String getPartyId() {
        return getDataMap().get(PartyId);
    }
    public void setPartyId(String partyId) {
        getDataMap().put(PartyId,partyId);
    }

    public String getPartyName() {
        return getDataMap().get(PartyName);
    }
    public void setPartyName(String partyName) {
        getDataMap().put(PartyName,partyName);
    }

    public String getServerId() {
        return getDataMap().get(ServerId);
    }
    public void setServerId(String serverId) {
        getDataMap().put(ServerId,serverId);
    }
    public String getServerName() {
        return getDataMap().get(ServerName);
    }
    public void setServerName(String serverName) {
        getDataMap().put(ServerName,serverName);
    }
    public String getPower() {
        return getDataMap().get(Power);
    }
    public void setPower(String power) {
        getDataMap().put(Power,power);
    }
    public String getSex() {
        return getDataMap().get(Sex);
    }
    public void setSex(String sex) {
        getDataMap().put(Sex,sex);
    }
    public String getJob() {
        return getDataMap().get(Job);
    }
    public void setJob(String jobName) {
        getDataMap().put(Job,jobName);
    }

    public String getJobID() {
        return getDataMap().get(JobID);
    }
    public void setJobID(String jobID) {
        getDataMap().put(JobID,jobID);
    }

    public String getChannelName() {
        return getDataMap().get(ChannelName);
    }
    public void setChannelName(String channelName) {
        getDataMap().put(ChannelName,channelName);
    }
    public String getChannelId() {
        return getDataMap().get(ChannelId);
    }
    public void setChannelId(String channelId) {
        getDataMap().put(ChannelId,channelId);
    }
    public String getPartyRoleId() {
        return getDataMap().get(PartyRoleId);
    }
    public void setPartyRoleId(String partyRoleId) {
        getDataMap().put(PartyRoleId,partyRoleId);
    }
    public String getPartyRoleName() {
        return getDataMap().get(PartyRoleName);
    }
    public void setPartyRoleName(String partyRoleName) {
        getDataMap().put(PartyRoleName,partyRoleName);
    }
    public String getFriendList() {
        return getDataMap().get(FriendList);
    }
    public void setFriendList(String friendList) {
        getDataMap().put(FriendList,friendList);
    }
    public String getRoleType() {
        return getDataMap().get(RoleType);
    }
    public void setRoleType(String roleType) {
        getDataMap().put(RoleType,roleType);
    }

    /**
     * Unlike the other getters, this calls toString on the map value. Reading it before
     * setRoleCreateTime therefore throws NullPointerException instead of returning null.
     */
    public String getRoleCreateTime() {
        return getDataMap().get(RoleCreateTime).toString();
    }
    public void setRoleCreateTime(String createTime) {
        getDataMap().put(RoleCreateTime,createTime);
    }
    
    /**
     * Read and written like the other fields; no signing happens in this class.
     */
    public String getSign(){
        return getDataMap().get(SIGN);
    }
    public void setSign(String sign){
    getDataMap().put(SIGN,sign);
    }


}

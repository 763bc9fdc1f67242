/*
 * Holds the parameters of a pay request as strings in the inherited map, each under one of the key
 * constants declared here. Every getter reads its key and every setter overwrites it, so an unset
 * field reads as null. count and gameCount are kept as decimal strings and turned back into ints
 * with AimiStringUtils.str2Int. Several keys share their text with AimiRoleData keys, such as
 * username, level and vip, while others differ in case, such as roleid against roleId.
 */
package com.dralelin.sdk.base;

import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiPayParams extends AimiDataBase{
    /**
     * These strings are the map keys seen by anyone reading getDataMap directly, so changing one
     * changes what those readers find.
     */
    public final static String USERNAME="username";
    public final static String ROLENAME="rolename";
    public final static String ROLEID="roleid";
    public final static String SERVERID="serverid";
    public final static String SERVERNAME="servername";
    public final static String REMARKS="remarks";
    /**
     * Stored as text even though its getter and setter use int; setCount(5) writes "5".
     */
    public final static String COUNT="count";
    public final static String NOTIFY_PARAMS="notifyparams";
    public final static String PRODUCTNAME="productname";
    /**
     * Amount, balance and ratio stay strings with no format check, so any text passed in is kept
     * as it is.
     */
    public final static String AMOUNT="amount";
    public final static String BALANCE="balance";
    public final static String LEVEL="level";
    public final static String VIP="vip";
    public final static String ORDERID="orderid";
    public final static String TIMESTAMP="timestamp";
    public final static String GAME_COUNT="gameCount"; //游戏里的接入方自己的货币数量
    public final static String CHANNEL="channel";
    public final static String RATIO="ratio";  //充值的比例
    public final static String PRODUCTID="productid";
    public final static String CURRENCY_NAME="currencyName"; //游戏里的游戏币名字
    public final static String SIGN="sign";
    public final static String PAYTOKEN="paytoken";//服务器的Token
    public final static String ROLE_CREATE_TIME="roleCreateTime";
    public final static String PRODUCT_DESC="productDesc";;//该商品的描述
    public final static String PARTY_NAME="partyName"; //角色公会名字





    /**
     * Returns null until setUsername has run; the other plain getters behave the same way for
     * their keys.
     */
    public String getUsername(){
        return getDataMap().get(USERNAME);
    }
    public String getRolename(){
        return getDataMap().get(ROLENAME);
    }
    public String getRoleid(){
        return getDataMap().get(ROLEID);
    }
    public String getServerid(){
        return getDataMap().get(SERVERID);
    }
    public String getServername(){
        return getDataMap().get(SERVERNAME);
    }
    public String getRemarks(){
        return getDataMap().get(REMARKS);
    }
    /**
     * Reads the stored text back through str2Int, so a value written by setCount round-trips, for
     * example 12 to "12" and back to 12. Text put into the map another way depends on how str2Int
     * treats it.
     */
    public int getCount(){
        return AimiStringUtils.str2Int(getDataMap().get(COUNT));
    }
    public String getNotifyParams(){
        return getDataMap().get(NOTIFY_PARAMS);
    }
    public String getProductname(){
        return getDataMap().get(PRODUCTNAME);
    }
    public String getAmount(){
        return getDataMap().get(AMOUNT);
    }
    public String getBalance(){
        return getDataMap().get(BALANCE);
    }
    public String getLevel(){
        return getDataMap().get(LEVEL);
    }
    public String getVip(){
        return getDataMap().get(VIP);
    }
    public String getOrderid(){
        return getDataMap().get(ORDERID);
    }
    public String getTimestamp(){
        return getDataMap().get(TIMESTAMP);
    }
    /**
     * Same parsing as getCount, applied to the gameCount key.
     */
    public int getGameCount(){
        return AimiStringUtils.str2Int(getDataMap().get(GAME_COUNT));
    }
    public String getChannel(){
        return getDataMap().get(CHANNEL);
    }
    public String getRatio(){
        return getDataMap().get(RATIO);
    }
    public String getProductid(){
        return getDataMap().get(PRODUCTID);
    }

    public String getSign(){
        return getDataMap().get(SIGN);
    }

    public String getPaytoken(){
      return getDataMap().get(PAYTOKEN);
   }
    public String getRoleCreateTime(){
        return getDataMap().get(ROLE_CREATE_TIME);
    }

    public String getProductDesc(){
        return getDataMap().get(PRODUCT_DESC);
    }

    public String getPartyName(){
        return getDataMap().get(PARTY_NAME);
    }


    public String getCurrencyName(){
        return getDataMap().get(CURRENCY_NAME);
    }





    /**
     * Each setter replaces any earlier value for its key. Passing null stores a null mapping,
     * which the matching getter then returns.
     */
    public void setUsername(String username){
         getDataMap().put(USERNAME,username);
    }
    public void setRolename(String rolename){
         getDataMap().put(ROLENAME,rolename);
    }
    public void setRoleid(String roleid){
        getDataMap().put(ROLEID,roleid);
    }
    public void setServerid(String serverid){
        getDataMap().put(SERVERID,serverid);
    }
    public void setServername(String servername){
        getDataMap().put(SERVERNAME,servername);
    }
    public void setRemarks(String remarks){
        getDataMap().put(REMARKS,remarks);
    }
    /**
     * String.valueOf keeps the sign, so -3 is stored as "-3".
     */
    public void setCount(int count){
        getDataMap().put(COUNT,String.valueOf(count));
    }
    public void setNotifyParams(String notifyparams){
        getDataMap().put(NOTIFY_PARAMS,notifyparams);
    }
    public void setProductname(String productname){
        getDataMap().put(PRODUCTNAME,productname);
    }
    /**
     * Kept exactly as passed; no rounding or currency handling happens here.
     */
    public void setAmount(String amount){
        getDataMap().put(AMOUNT,amount);
    }
    public void setBalance(String balance){
        getDataMap().put(BALANCE,balance);
    }
    public void setLevel(String level){
        getDataMap().put(LEVEL,level);
    }
    public void setVip(String vip){
        getDataMap().put(VIP,vip);
    }
    public void setOrderid(String orderid){
        getDataMap().put(ORDERID,orderid);
    }
    public void setTimestamp(String timestamp){
        getDataMap().put(TIMESTAMP,timestamp);
    }
    public void setGameCount(int gameCount){
        getDataMap().put(GAME_COUNT,String.valueOf(gameCount));
    }
    public void setChannel(String channel){
        getDataMap().put(CHANNEL,channel);
    }
    public void setRatio(String ratio){
        getDataMap().put(RATIO,ratio);
    }
    public void setProductid(String productid){
        getDataMap().put(PRODUCTID,productid);
    }
    /**
     * The sign is stored like any other field; nothing in this class computes it from the other
     * values.
     */
    public void setSign(String sign){
        getDataMap().put(SIGN,sign);
    }
    public void setPaytoken(String paytoken){
        getDataMap().put(PAYTOKEN,paytoken);
    }
    public void setCurrencyName(String currencyName){
        getDataMap().put(CURRENCY_NAME,currencyName);
    }
    public void setRoleCreateTime(String roleCreateTime){
        getDataMap().put(ROLE_CREATE_TIME,roleCreateTime);
    }
    public void setProductDesc(String productDesc){
        getDataMap().put(PRODUCT_DESC,productDesc);
    }

    public void setPartyName(String partyName){
        getDataMap().put(PARTY_NAME,partyName);
    }


}

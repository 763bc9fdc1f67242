/*
 * Parses the same activity fields as RecallBannerModel, but as a plain value object with no
 * success check, next_time or hasData. RecallMessage builds one from its message data to feed the
 * privilege dialog.
 */
package com.mivaria.operate.impl.message.recall;

import org.json.JSONException;
import org.json.JSONObject;

class RecallDataModel {

    //活动时长的结束时间戳
    public long endTime;
    //当前的时间戳
    public long curTime;
    //下次充值优惠
    public String nextRechargeMoney;
    //累积返利
    public String rebate;
    //活动样式类型
    public int type;
    //未领取的数量
    public int notGetNum;

    public RecallDataModel() {}

    /**
     * Everything is read through opt calls from the nested "data" object. If that object is
     * absent, the numbers stay 0 and the strings stay null.
     */
    public static RecallDataModel fromJson(JSONObject json) throws JSONException {
        RecallDataModel model = new RecallDataModel();
        JSONObject dataBean = json.optJSONObject("data");
        if (dataBean != null) {
            model.endTime = dataBean.optLong("endTime");
            model.curTime = dataBean.optLong("curTime");
            model.nextRechargeMoney = dataBean.optString("next_recharge_money");
            model.rebate = dataBean.optString("rebate");
            model.type = dataBean.optInt("type");
            model.notGetNum = dataBean.optInt("not_get_num");
        }

        return model;
    }

}

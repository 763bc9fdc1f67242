/*
 * Holds the activity-notice response. isSuccess accepts it only when "code" equals 0 and "result"
 * is not empty, as checked by JSONLint. parse reads next_time from the top level and the banner
 * fields from the nested "data" object, and sets hasData to record whether that object was
 * present.
 */
package com.mivaria.operate.impl.message.recall;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class RecallBannerModel implements ResponseModel {

    /**
     * nextTime is the number of seconds until the next poll; RecallBannerProvider multiplies it by
     * 1000 for its delay.
     */
    public long nextTime;
    public boolean hasData;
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

    public RecallBannerModel() {}

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(data);
    }

    @Override
    public void parse(JSONObject data) {
        nextTime = data.optLong("next_time");
        JSONObject dataBean = data.optJSONObject("data");
        // When "data" is missing, hasData is false and the other fields keep their defaults, so
        // RecallBannerProvider schedules the next poll but shows no banner.
        if (dataBean != null) {
            hasData = true;
            endTime = dataBean.optLong("endTime");
            curTime = dataBean.optLong("curTime");
            nextRechargeMoney = dataBean.optString("next_recharge_money");
            rebate = dataBean.optString("rebate");
            type = dataBean.optInt("type");
            notGetNum = dataBean.optInt("not_get_num");
        } else {
            hasData = false;
        }
    }
}

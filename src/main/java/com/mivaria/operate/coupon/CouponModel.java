/*
 * Decides whether a coupon popup answer is usable and parses it into a dialog model. isSuccess
 * accepts an answer only when its code is 0 and result.dialog.items holds at least one entry.
 * parse then fills dialogModel from the dialog object. CouponDialogModel and CouponItemModel read
 * the same dialog and item fields into plain public fields, with defaults for missing keys.
 */
package com.mivaria.operate.coupon;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupon popup answer (coupon-popup): result{dialog{items[...], get_button_text, get_action,
 * desc_button_text, desc_action, close_visible, ext{title[left, right]}}}. Without coupons there is
 * nothing to show.
 */
public class CouponModel implements ResponseModel {
    public NewCoupon.NewCouponModel dialogModel;

    public CouponModel() {
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Each level is read only when the level above exists, so a missing result or dialog gives
        // a null items array and a false answer.
        JSONObject result = json == null ? null : json.optJSONObject("result");
        JSONObject dialog = result == null ? null : result.optJSONObject("dialog");
        JSONArray items = dialog == null ? null : dialog.optJSONArray("items");
        // Both a non-zero code and an empty items array mean there is nothing to show. A missing
        // code counts as -1.
        return json.optInt("code", -1) == 0 && items != null && items.length() > 0;
    }

    @Override
    public void parse(JSONObject json) {
        // A new model is built on every call, so nothing from an earlier answer carries over.
        // parse reads "dialog" at the top level of the object it is given.
        dialogModel = new NewCoupon.NewCouponModel();
        dialogModel.parse(json.optJSONObject("dialog"));
    }

    public static class CouponDialogModel {
        public List<CouponItemModel> items = new ArrayList<>();
        public String descButtonText;
        public String getButtonText;
        public String getAction;
        public String descAction;
        public boolean closeVisible;
        public JSONObject ext;

        public CouponDialogModel() {
        }

        /**
         * A null json leaves the empty item list and the default field values unchanged.
         */
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // Entries that are not objects are skipped, so the item list can be shorter
                    // than the array.
                    if (item != null) {
                        items.add(CouponItemModel.from(item));
                    }
                }
            }
            descButtonText = json.optString("desc_button_text");
            getButtonText = json.optString("get_button_text");
            getAction = json.optString("get_action");
            descAction = json.optString("desc_action");
            // The close button is visible only when close_visible is exactly 1. A missing key also
            // gives 1, so it is visible. A value of 0 or 2 hides it.
            closeVisible = json.optInt("close_visible", 1) == 1;
            ext = json.optJSONObject("ext");
        }

        /**
         * One coupon: count of it, name, description, quota (yuan) and type (3 = universal).
         */
        public static class CouponItemModel {
            public String id;
            public int count;
            public String name;
            public String desc;
            public String quota;
            public int type;

            public static CouponItemModel from(JSONObject json) {
                CouponItemModel model = new CouponItemModel();
                model.id = json.optString("id");
                // A missing count means one coupon. A missing type reads as 0, and missing strings
                // read as empty.
                model.count = json.optInt("count", 1);
                model.name = json.optString("name");
                model.desc = json.optString("desc");
                model.quota = json.optString("quota");
                model.type = json.optInt("type");
                return model;
            }
        }
    }
}

/*
 * Collects the size and the checked and unchecked drawable names of the ct_auth_privacy_checkbox
 * element.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.support.Res;

final class CmPrivacyCheckBox extends CmAttr {
    public int width, height;
    public String imgUnchecked, imgChecked;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_auth_privacy_checkbox") == id;
    }

    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }

    @Override
    public void setAttribute(String key, String value, int id) {
        if ("layout_width".equals(key)) {
            // Width and height accept only "dip" or "@" values, and otherwise stay at 14.
            width = parseDimen(value, 14);
        } else if ("layout_height".equals(key)) {
            height = parseDimen(value, 14);
        } else if ("button".equals(key)) {
            CmUiCheckable checkable = new CmUiCheckable();
            checkable.loadDrawables(id, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            imgUnchecked = checkable.uncheckedDrawable;
            imgChecked = checkable.checkedDrawable;
        }
    }
}

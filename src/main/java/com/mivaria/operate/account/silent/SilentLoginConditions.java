/*
 * Decides whether silent login can be attempted: a vendor app is present on the device, or the
 * login config has package login or storage login turned on.
 */
package com.mivaria.operate.account.silent;

import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;

/**
 * 静默登录的条件：设备上有平台应用，或配置开启了包名登录/存储登录
 */
public class SilentLoginConditions {

    public SilentLoginConditions() {
    }

    public boolean isSatisfied() {
        ConfigModel.Login login = OperateProvider.getInstance().getConfigModel().login;
        // The config is read before the check, and the vendor app check runs first; the two config
        // flags only matter when no vendor app is found.
        return isVendingAvailable() || login.packageLogin || login.storageLogin;
    }

    public boolean isVendingAvailable() {
        return PlatformHelper.hasVendorApp(true);
    }

    public boolean isPermissionDeclared(String permission) {
        return StorageUtils.isPermissionDeclared(permission);
    }
}

/*
 * Holds an upgrade check result: the server status code and message, the APK and patch metadata
 * for the target version, and the local download state. That state covers the directory, the temp
 * path and whether a verified APK or patch is already on disk.
 */
package com.mivaria.operate.upgrade;

public class UpgradeInfo {

    /**
     * 升级包类型 ： 团队已上线
     */
    public static final int CODE_OK = 200;


    /**
     * 升级包类型 ： 团队未上线 or 无权限
     */
    public static final int CODE_NO_UPDATE = 199;

    /**
     * 升级包类型 ： 过于频繁
     */
    public static final int CODE_TOO_OFTEN = 610;

    public static final int CODE_ERROR = -101;

    /**
     * Values of upgradeType; TYPE_PATCH makes getTargetSize return the patch size.
     */
    public static final int TYPE_FULL = 0;
    public static final int TYPE_PATCH = 1;

    public int code;
    public boolean vendingAppButtonVisibility;
    public String url;

    public String message;

    public String id;
    public long dateline;
    public String upgradeMsg;
    public boolean isCompel;
    public String apkPackage;
    public String versionName;
    public int versionCode;

    public String apkMd5;
    /**
     * Megabyte figure as text, derived from apkSizeByte in UpgradeModel.parse.
     */
    public String apkSize;

    public long apkSizeByte;
    public String apkUrl;
    public String patchMd5;
    public String patchUrl;
    public long patchSizeByte;
    public String patchSize;

    /**
     * Installed APK path that TaskMerge applies the patch against.
     */
    public String sourceDir;
    public String sourceMd5;
    /**
     * Directory holding the .apk, .apk.patch and .meta files named after the package.
     */
    public String downloadDir;
    /**
     * Set once a local file is verified or finishes downloading; applyUpgrade checks the APK flag
     * before the patch flag.
     */
    public boolean haveLocalApk;
    public boolean haveLocalPatch;
    /**
     * Where the current target, APK or patch, is downloaded; switched to the merged APK after a
     * patch is applied.
     */
    public String tempFilePath;

    public int upgradeType;

    /**
     * True when the server's upgrade_type is 2, which routes showUpgrade to the store dialogs.
     */
    public boolean vendingAppUpgrade;

    public String getApkMd5() {
        return apkMd5;
    }

    public String getApkSize() {
        return apkSize;
    }

    public long getApkSizeByte() {
        return apkSizeByte;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getCode() {
        return code;
    }

    public long getDateline() {
        return dateline;
    }

    public boolean hasLocalFile() {
        return haveLocalApk || haveLocalPatch;
    }

    public boolean isCompel() {
        return isCompel;
    }


    public String getMessage() {
        return message;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    public String getPatchSize() {
        return patchSize;
    }

    /**
     * Bytes to fetch for the current type: patchSizeByte for TYPE_PATCH, otherwise apkSizeByte.
     */
    public long getTargetSize() {
        if (upgradeType == TYPE_PATCH) {
            return patchSizeByte;
        }
        return apkSizeByte;
    }

    /**
     * 获取补丁包的更新地址
     *
     * @return url
     */
    public String getPatchUrl() {
        return patchUrl;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public float getApkSizeAsFloat() {
        return (float) apkSizeByte;
    }

    /**
     * @return {@link UpgradeInfo#TYPE_FULL} 或 {@link UpgradeInfo#TYPE_PATCH}
     */
    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isVendingAppButtonVisible() {
        return vendingAppButtonVisibility;
    }

    public boolean isVendingAppUpgrade() {
        return vendingAppUpgrade;
    }

    public String getUrl() {
        return url;
    }
}

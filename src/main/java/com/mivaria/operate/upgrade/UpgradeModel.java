/*
 * Filled from the server response, then bound to a download directory. parse reads the version,
 * package, APK and store-upgrade fields from JSON. prepareDownloadDir picks a full APK or a patch
 * as the download target, reuses a verified APK already on disk, and uses a .meta file to discard
 * stale partial downloads. ApiUpgrade then updates the local-file flags through markLocalFileReady
 * and useLocalApk as downloads and merges finish.
 */
package com.mivaria.operate.upgrade;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo implements ResponseModel {

    /**
     * 标记本地文件已准备好
     */
    public void markLocalFileReady() {
        // Flags whichever file type prepareDownloadDir chose as the download target.
        if (upgradeType == TYPE_PATCH) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    /**
     * 补丁合并完成后改用合并出的完整升级包
     */
    public void useLocalApk() {
        upgradeType = TYPE_FULL;
        haveLocalApk = true;
        // Points at the file TaskMerge wrote, the patch path without ".patch", for example
        // /dl/game.apk.
        tempFilePath = downloadFilePath(".apk");
    }

    /**
     * 在下载目录下以包名为文件名拼出路径，只取包名的最后一段
     */
    private String downloadFilePath(String suffix) {
        // String.valueOf turns a null package into "null"; with downloadDir /dl, package
        // com.x.game and suffix .apk, the path is /dl/com.x.game.apk.
        return downloadDir + File.separator + new File(String.valueOf(apkPackage)).getName() + suffix;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public boolean isNotVendingAppUpgrade(){
        return !vendingAppUpgrade;
    }

    public boolean isPatchType(){
        return upgradeType == TYPE_PATCH;
    }

    /**
     * 需要进行升级时，但是vending app 没安装
     */
    public boolean isMixedUpgrade(){
        // A store upgrade while the store app is missing; isVendingAppUpgradeType covers the
        // installed case.
        return vendingAppUpgrade && !AlChecker.isVendingAppInstalled();
    }

    /**
     * 直接跳转商店进行升级
     */
    public boolean isVendingAppUpgradeType() {
        return vendingAppUpgrade && AlChecker.isVendingAppInstalled();
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public boolean isApkValid(String apkRealPath) {
        File realApkFile;
        realApkFile = new File(apkRealPath);
        // Valid only if the file exists, parses as an APK, has exactly the expected versionCode
        // and matches apkMd5; any failing step returns false.
        if (realApkFile.exists()) {
            PackageInfo archiveInfo = AlContext.appContext().getPackageManager().getPackageArchiveInfo(apkRealPath, 0);
            if (archiveInfo != null) {
                if (archiveInfo.versionCode == versionCode) {
                    return Sign.equalMd5(realApkFile.getAbsolutePath(), apkMd5);
                }
            }
        }
        return false;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject jsonResult) {
        // Requires a code field equal to 0 and a non-empty result field.
        return new JSONLint().same(0, "code").notEmpty("result").on(jsonResult);
    }

    @Override
    public void parse(JSONObject data) {
        versionName = data.optString("version");
        // Missing keys fall back to the optX defaults: empty string, 0 or false.
        versionCode = data.optInt("versioncode");
        isCompel = data.optBoolean("is_force");
        upgradeMsg = data.optString("app_log");
        apkPackage = data.optString("package");
        apkMd5 = data.optString("md5");
        apkSizeByte = data.optLong("size");
        // Megabytes as a float string, so 10485760 bytes gives "10.0".
        apkSize = String.valueOf(apkSizeByte / ApiUpgrade.BYTES_PER_MB);
        apkUrl = data.optString("url");
        // upgrade_type defaults to 0; only 2 selects a store upgrade, which also clears the store
        // button flag.
        vendingAppUpgrade = data.optInt("upgrade_type", 0) == 2;
        vendingAppButtonVisibility = !vendingAppUpgrade;
    }

    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", vendingAppUpgrade='" + vendingAppUpgrade + '\'' +
                ", vendingAppButtonVisibility=" + vendingAppButtonVisibility +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }

    /**
     * 本地是否有完整升级包
     */
    public boolean hasLocalApk() {
        return haveLocalApk;
    }

    /**
     * 本地是否有补丁升级包
     */
    public boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    /**
     * 获取升级任务元信息文件的路径
     */
    public String getMetaPath() {
        return downloadFilePath(".meta");
    }

    public boolean isCodeOk() {
        return code == CODE_OK;
    }

    public UpgradeModel fromResult(AlResult<?> result) {
        // Copies only code and message; every other field keeps its value.
        code = result.code();
        message = result.message();
        return this;
    }

    public void prepareDownloadDir(String dirPath) {
        downloadDir = dirPath;
        String apkFilePath = downloadFilePath(".apk");
        String patchTempFilePath = downloadFilePath(".apk.patch");
        // A verified APK for this version already on disk is reused, so applyUpgrade installs it
        // without downloading.
        haveLocalApk = isApkValid(apkFilePath);
        if (haveLocalApk) {
            upgradeType = TYPE_FULL;
            tempFilePath = apkFilePath;
        } else {
            // The .meta file records the MD5 of the last target downloaded into this directory.
            String lastDownloadedFileMd5 = SdkFileIO.read(getMetaPath());
            // A non-empty patchUrl makes the patch the target, and the APK file is deleted because
            // it failed validation above.
            if (!TextUtils.isEmpty(patchUrl)) {
                upgradeType = TYPE_PATCH;
                // A fully downloaded patch is recognised by its MD5 matching patchMd5.
                haveLocalPatch = Sign.equalMd5(patchTempFilePath, patchMd5);
                SdkFileIO.rm(apkFilePath);
                tempFilePath = patchTempFilePath;
                // If the target MD5 differs from the recorded one, the existing partial file
                // belongs to another target. It is deleted before the new MD5 is recorded.
                if (!patchMd5.equals(lastDownloadedFileMd5)) {
                    SdkFileIO.rm(patchTempFilePath);
                    SdkFileIO.write(getMetaPath(), patchMd5);
                }
            } else {
                upgradeType = TYPE_FULL;
                // With a full APK target, any leftover patch is removed.
                SdkFileIO.rm(patchTempFilePath);
                tempFilePath = apkFilePath;
                if (!apkMd5.equals(lastDownloadedFileMd5)) {
                    SdkFileIO.rm(apkFilePath);
                    SdkFileIO.write(getMetaPath(), apkMd5);
                }
            }
        }
    }

}

/*
 * Finds installed apps whose activities answer routeAction and whose package starts with
 * vendorPackagePrefix, and picks one as the Intent target. queryVendorPackages feeds both
 * hasVendorApp and getTargetPackage, and sets vendorFound as it goes, which hasVendorApp(false)
 * then reuses.
 */
package com.mivaria.operate.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlatformHelper {
    public static final String routeAction = "com.ssbq.vending.action.ROUTE";
    public static final String vendorPackagePrefix = "com.ssbq.";
    public static final String vendorPackage = "com.ssbq.vending";

    /**
     * Set true by queryVendorPackages on its first match; nothing here sets it back to false.
     */
    public static boolean vendorFound = false;

    /**
     * 判断当前是否有平台app，只要有1个即返回true。
     * @param queryOrMemory true代表查询包管理器列表，false代表已找到时直接使用记录的结果
     * @return 是否存在平台app
     */
    public static boolean hasVendorApp(boolean queryOrMemory){
        // With true it always queries; with false it answers from memory only once a match has
        // been found, and queries otherwise.
        if(queryOrMemory || !vendorFound){
            return !queryVendorPackages().isEmpty();
        }
        return vendorFound;
    }

    /**
     * 获取操作目标包名。优先当前设备包名，其次平台主包，再次以字母排序
     * @return 目标包名，没有时为空字符串
     */
    public static String getTargetPackage(){
        // Choice order: the only match, then the device provider's package if installed, then
        // vendorPackage, then the alphabetically first. Example: [b, a] with neither preferred
        // package gives "a".
        List<String> packages = queryVendorPackages();
        String devicePackage = OperateProvider.getInstance().getDeviceProvider().getPackageName();
        if(packages.isEmpty())return "";
        if(packages.size()==1){
            return packages.get(0);
        }
        if(!TextUtils.isEmpty(devicePackage)){
            if(packages.contains(devicePackage)){
                return devicePackage;
            }
        }
        if(packages.contains(vendorPackage)){
            return vendorPackage;
        }else{
            Collections.sort(packages);
            return packages.get(0);
        }
    }

    /**
     * 查询包管理器中所有响应路由action的平台包
     * @return 资源包名列表
     */
    public static List<String> queryVendorPackages(){
        // A package with several matching activities appears once per activity; non-matching
        // packages are dropped.
        List<ResolveInfo> resolveInfos = AlContext.appContext().getPackageManager()
                .queryIntentActivities(new Intent(routeAction),PackageManager.MATCH_DEFAULT_ONLY);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo resolve : resolveInfos) {
            String pkgname = resolve.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkgname);
            if (pkgname.startsWith(vendorPackagePrefix)) {
                vendorFound = true;
                packages.add(pkgname);
            }
        }
        return packages;
    }
}

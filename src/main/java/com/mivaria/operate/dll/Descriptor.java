/*
 * Describes one implementation build: its SDK name and version, artifact checksum and size, the
 * APK file and implementation class to load, and the workspace folder under the dll directory that
 * holds it.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.support.persist.SdkFileIO;

/**
 * <p>
 * Descriptor entity
 */
class Descriptor {
    public String sdk;
    public String versionName;
    public int versionCode;
    public String createdAt;
    public String artMd5;
    public long artSize;

    public String implApk;
    public String implPkg;
    public String implClass;

    public String workspace;

    /**
     * Describes the implementation compiled into the host, so it sets no APK, workspace or
     * artifact fields.
     */
    public static Descriptor builtinDescriptor() {
        Descriptor descriptor = new Descriptor();
        descriptor.sdk = "operate";
        descriptor.versionName = "1.11.0";
        descriptor.versionCode = 588;
        String name = OperateImpl.class.getName();
        descriptor.implClass = "OperateImpl";
        // Derives the package from the class name: com.mivaria.operate.impl.OperateImpl minus the
        // trailing ".OperateImpl" gives com.mivaria.operate.impl, and implClassName joins the two
        // again.
        descriptor.implPkg = name.substring(0, name.lastIndexOf(descriptor.implClass) - 1);
        return descriptor;
    }

    /**
     * Workspace "external" with implApk "x.apk" gives <files dir>/dll/external/x.apk.
     */
    public String implApkPath() {
        return SdkFileIO.join(DLLLoader.dllDirPath(), workspace, implApk);
    }

    public String implClassName() {
        return implPkg + "." + implClass;
    }

    @Override
    public String toString() {
        return "Descriptor{" +
                "sdk='" + sdk + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", createdAt='" + createdAt + '\'' +
                ", artMd5='" + artMd5 + '\'' +
                ", artSize=" + artSize +
                ", implApk='" + implApk + '\'' +
                ", implPkg='" + implPkg + '\'' +
                ", implClass='" + implClass + '\'' +
                ", workspace='" + workspace + '\'' +
                ", implApkAbsPath='" + implApkPath() + '\'' +
                '}';
    }
}

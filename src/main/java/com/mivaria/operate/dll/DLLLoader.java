/*
 * Turns an implementation APK into a class loader, a resource set and a native-library folder
 * under the app's private files area. loadImplApk runs the sequence: it marks the APK read-only,
 * extracts the native libraries for the device ABI into the descriptor's workspace, builds
 * Resources over the APK, creates a DexClassLoader whose parent is the host's loader, and hands
 * all of them to the DLLImplApk singleton. Callers then use newInstance to create the
 * implementation object from that class loader.
 */
package com.mivaria.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.SdkFileIO;

import dalvik.system.DexClassLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>
 * DLL instance loader
 */
class DLLLoader {
    public static final String DLL_DIR_NAME = "dll";

    public static final String LIB_DIR_NAME = "lib";

    /**
     * The same size is used to allocate the buffer and as the largest chunk asked for in each
     * read.
     */
    public static final int BUFFER_SIZE = 1024 * 32; // 32 KB

    public static String dllDirPath() {
        // Resolves to <files dir>/dll, and every workspace and APK path is built under it; for
        // example, workspace "external" gives <files dir>/dll/external.
        return AlContext.appContext().getFileStreamPath(DLL_DIR_NAME).getAbsolutePath();
    }

    /**
     * Overwrites outputFile with all bytes left in inputStream. Only the output stream is closed
     * here, so the caller must close the input.
     */
    public static void copyStream(InputStream inputStream, File outputFile) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedOutputStream o = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            while (true) {
                int read = inputStream.read(buffer, 0, BUFFER_SIZE);
                // Only -1 means end of stream; a zero-length read just loops again.
                if (read == -1) {
                    break;
                }
                o.write(buffer, 0, read);
            }
        } finally {
            o.close();
        }
    }

    public static DLLImplApk loadImplApk
            (Context context, Descriptor descriptor)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, SecurityException, IOException {
        // apk file
        String apkPath = descriptor.implApkPath();
        File apkFile = new File(apkPath);
        // From API 34 on, dynamically loaded dex files must not be writable, so this has to happen
        // before the DexClassLoader is created below.
        markReadOnly(apkFile);

        // workspace directory
        String workspaceDirPath = SdkFileIO.join(dllDirPath(), descriptor.workspace);

        // extract native lib(s)
        String abi = Device.abiName();
        // Without a known ABI no native library folder can be chosen, so loading stops before any
        // file is written.
        if (abi == null) {
            throw new InstantiationException("DLL not support such abi");
        }
        extractJniLibs(apkFile, workspaceDirPath, abi);

        // resources(s)
        AssetManager assetManager = AssetManager.class.newInstance();
        // addAssetPath is not public API, so it is invoked by reflection; it makes the APK's
        // resources and assets visible through this AssetManager. The new Resources reuse the
        // host's display metrics and configuration.
        assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, apkPath);
        Resources baseResources = context.getResources();
        Resources dllResources = new Resources(assetManager,
                baseResources.getDisplayMetrics(), baseResources.getConfiguration());

        // class loader
        String dexDir = SdkFileIO.join(workspaceDirPath, LIB_DIR_NAME, "jni");
        SdkFileIO.mkdirsIfNeed(dexDir);
        // The workspace serves as the optimized-dex directory and workspace/lib/jni as the native
        // search path. The parent is the host class loader, so standard delegation looks there
        // before the APK.
        DexClassLoader classLoader = new DexClassLoader(apkPath, workspaceDirPath,
                dexDir, context.getClassLoader());
        // Matches where extractJniLibs writes: entry lib/<abi>/libfoo.so lands at
        // <workspace>/lib/<abi>/libfoo.so.
        String soPath = SdkFileIO.join(workspaceDirPath, LIB_DIR_NAME, abi);

        return DLLImplApk.singleton().supply(descriptor.implPkg,
                classLoader, assetManager, dllResources, soPath);
    }

    /**
     * Copies each APK entry whose name starts with lib/<abi> into the workspace, keeping the
     * entry's relative path below it.
     */
    public static void extractJniLibs(File apkFileName, String workspacePath, String abi) throws IOException {
        ZipFile zip = new ZipFile(apkFileName, ZipFile.OPEN_READ);
        File workspace = new File(workspacePath);
        AlLog.v("[DLL] extract jni lib: %s, %s, %s",
                apkFileName.getAbsolutePath(), workspacePath, abi);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        InputStream inputStream = null;

        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String name = zipEntry.getName();
            if (name.startsWith("lib/" + abi)) {
                File outputFile = new File(workspace, name);
                // skip entries whose path escapes the workspace directory
                if (!outputFile.getCanonicalPath().startsWith(workspace.getCanonicalPath() + File.separator)) {
                    continue;
                }
                SdkFileIO.mkdirsIfNeed(outputFile.getParent());
                // An existing file is deleted first. A failed delete is only logged, and the copy
                // then truncates and overwrites the file anyway.
                if (outputFile.exists()) {
                    final boolean success = outputFile.delete();
                    AlLog.v("[DLL] remove existing so '%s' success? %s",
                            outputFile.getAbsolutePath(), success);
                }
                try {
                    inputStream = zip.getInputStream(zipEntry);
                    copyStream(inputStream, outputFile);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        }
    }

    public static void markReadOnly(File file) {
        // Below API 34 the file is left unchanged.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean success = file.setReadOnly();
            AlLog.v("[DLL] set file %s read only: %s", file.getAbsolutePath(), success);
        }
    }

    public static Object newInstance(ClassLoader classLoader, String className) throws
            ClassNotFoundException, InvocationTargetException,
            IllegalAccessException, InstantiationException {
        Class<?> impClass = classLoader.loadClass(className);
        // Takes the first declared constructor, whatever its visibility, and passes no arguments.
        // This works only when that constructor takes none, and with several constructors the
        // order returned is not specified.
        Constructor<?> constructor = impClass.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance((Object[]) null);
    }
}

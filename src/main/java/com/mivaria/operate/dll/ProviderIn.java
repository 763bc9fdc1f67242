/*
 * Handles the implementation apk shipped in the "dll" assets folder. readDescriptor parses
 * dll/descriptor.json and marks it with the workspace "internal". extractAssets copies a named apk
 * from the assets into that workspace under the DLL directory.
 */
package com.mivaria.operate.dll;

import android.content.Context;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * <p>
 * DLL providers for the implementation apk shipped in the assets
 */
class ProviderIn {
    public static final String ASSET_DIR = "dll";
    public static final String DESCRIPTOR_ASSET = ASSET_DIR + "/descriptor.json";

    public static Descriptor readDescriptor(Context context) {
        // The whole asset is read into memory and decoded as UTF-8 before JSON parsing.
        try (InputStream in = context.getAssets().open(DESCRIPTOR_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            ProviderExt.DescriptorExt descriptor = new ProviderExt.DescriptorExt();
            descriptor.parse(new JSONObject(out.toString("UTF-8")));
            descriptor.workspace = "internal";
            return descriptor;
        } catch (Exception e) {
            AlLog.v("[DLL] Internal DLL: no descriptor: %s", e.getMessage());
            return null;
        }
    }

    public static boolean extractAssets(Context context, String implApk, String workspace) {
        try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + implApk)) {
            // The target path is the DLL directory, then the workspace, then the apk name. Its
            // parent folders are created first.
            File target = new File(SdkFileIO.join(DLLLoader.dllDirPath(), workspace, implApk));
            SdkFileIO.mkdirsIfNeed(target.getParent());
            // An old copy is deleted first. If the delete fails, this is only logged and the copy
            // is still tried.
            if (target.exists() && !target.delete()) {
                AlLog.v("[DLL] Internal DLL: can't replace %s", target);
            }
            DLLLoader.copyStream(in, target);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "[DLL] Internal DLL: extract %s failed", implApk);
            return false;
        }
    }
}

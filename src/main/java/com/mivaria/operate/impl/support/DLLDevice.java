/*
 * Decides whether the device is an emulator or an isulad container and packs that answer with the
 * primary ABI into an EmulatorInfo. The container check reads the process cgroup file on the first
 * call and keeps the answer in a static field that every later call returns.
 */
package com.mivaria.operate.impl.support;

import android.os.Build;

import com.mivaria.operate.support.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * <p>
 * Device checks of the implementation
 */
public class DLLDevice {
    public static Boolean isuladCache;

    public static boolean isEmulator() {
        return Device.isEmulator();
    }

    /** A container phone (isulad runtime). */
    public static boolean hasIsulad() {
        // isuladCache stays null until the first call; after that the stored value is returned
        // without reading the file again.
        if (isuladCache == null) {
            boolean found = false;
            File cgroup = new File("/proc/self/cgroup");
            if (cgroup.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(cgroup))) {
                    String line;
                    while (!found && (line = reader.readLine()) != null) {
                        // The loop stops at the first cgroup line containing "isulad". A missing
                        // or unreadable file leaves found false, and that false is cached like a
                        // real answer.
                        found = line.contains("isulad");
                    }
                } catch (Exception ignored) {
                }
            }
            isuladCache = found;
        }
        return isuladCache;
    }

    public static EmulatorInfo getEmulatorInfo() {
        boolean isulad = hasIsulad();
        // detected is true for either an emulator or a container; the ABI is the first, most
        // preferred, entry of the supported list.
        return new EmulatorInfo(isEmulator() || isulad, Build.SUPPORTED_ABIS[0], isulad);
    }

    /** Runtime hooks (floating window) don't work on emulators and container phones. */
    public static boolean isHookDisabled() {
        return isEmulator() || hasIsulad();
    }
}

/*
 * Works out the CPU model once per process and caches it in a static field.
 */
package com.mivaria.operate.account;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备 CPU 型号：/proc/cpuinfo 的 Hardware 行，读不到时用 Build.HARDWARE
 */
public class CpuModelProvider {

    public static String cpuModel;

    public static String getCpuModel() {
        if (cpuModel == null) {
            String model = "";
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Hardware")) {
                        // Text after the first colon is trimmed; a Hardware line without a colon
                        // leaves model empty.
                        int colon = line.indexOf(':');
                        if (colon >= 0) {
                            model = line.substring(colon + 1).trim();
                        }
                        // Stops at the first Hardware line even when it held no value.
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
            // A read failure, a missing line or an empty value falls back to Build.HARDWARE;
            // caching the result means the file is read only once.
            cpuModel = TextUtils.isEmpty(model) ? Build.HARDWARE : model;
        }
        return cpuModel;
    }
}

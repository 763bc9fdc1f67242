/*
 * Computes MD5 digests rendered by Hex as lowercase hex. It either hashes a UTF-8 string or
 * streams a file and compares the result with an expected value.
 */
package com.mivaria.operate.support.security;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要（小写十六进制）
 */
public class Sign {

    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null text is hashed as the empty string; a failure returns an empty string rather
            // than null.
            return new String(Hex.encodeHex(md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            AlLog.e(e, "md5 failed");
            return "";
        }
    }

    /** 文件内容的 MD5 与 md5 相同（不区分大小写）；文件不存在或 md5 为空时为 false */
    public static boolean equalMd5(String filePath, String md5) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(md5)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The file is read in 16 KB chunks, so a large file is never loaded into memory at
            // once.
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            // Case is ignored, so an uppercase expected digest still matches.
            return md5.equalsIgnoreCase(new String(Hex.encodeHex(md.digest())));
        } catch (Exception e) {
            AlLog.e(e, "md5 of %s failed", filePath);
            return false;
        } finally {
            Misc.close(in);
        }
    }
}

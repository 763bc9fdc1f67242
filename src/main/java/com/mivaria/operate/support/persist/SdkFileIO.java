/*
 * Provides static helpers for paths and files that report failure through return values instead of
 * exceptions. IOExceptions are logged and turned into null or false, and empty paths are rejected
 * up front. write relies on touchIfNeed to create the file and its parent directories first; the
 * String overloads only wrap the File versions.
 */
package com.mivaria.operate.support.persist;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写工具，全部以 UTF-8 文本读写，出错时记录日志并返回失败值
 */
public class SdkFileIO {

    /** 文件存在且可读 */
    public static boolean accessible(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        return f.exists() && f.canRead();
    }

    /** 让文件对所有用户可读（如交给系统安装器的 apk） */
    public static boolean chmod(String path) {
        File f = new File(path);
        // setReadable(true, false) grants read access to everyone, not just the owner; a missing
        // file returns false.
        return f.exists() && f.setReadable(true, false);
    }

    /** 以路径分隔符连接，各段首尾多余的分隔符被去掉 */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            // The first non-empty part is kept whole, so a leading separator keeps the path
            // absolute.
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                boolean endSep = sb.charAt(sb.length() - 1) == File.separatorChar;
                boolean startSep = part.charAt(0) == File.separatorChar;
                // Example with '/': join("/data/", "/x", "y") builds "/data/x" and then
                // "/data/x/y". Only one separator is dropped at each joint, and a trailing
                // separator on the last part is kept.
                if (endSep && startSep) {
                    sb.append(part.substring(1));
                } else if (endSep || startSep) {
                    sb.append(part);
                } else {
                    sb.append(File.separatorChar).append(part);
                }
            }
        }
        return sb.toString();
    }

    /** 在 parent 下创建目录 name，目录已存在或创建成功时返回 true */
    public static boolean mkdirs(File parent, String name) {
        if (parent == null) {
            return false;
        }
        File dir = TextUtils.isEmpty(name) ? parent : new File(parent, name);
        // mkdirs returns false when the directory already exists, so isDirectory turns that case
        // into success.
        return dir.mkdirs() || dir.isDirectory();
    }

    public static boolean mkdirsIfNeed(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /** 读取全部文本，文件不存在或出错时返回 null */
    public static String read(File file) {
        // Directories and missing files return null without logging.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(Misc.getBytesFromStream(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AlLog.e(e, "read %s failed", file);
            return null;
        } finally {
            Misc.close(in);
        }
    }

    public static String read(String path) {
        return TextUtils.isEmpty(path) ? null : read(new File(path));
    }

    /** 删除文件，目录连同其内容一起删除；不存在时返回 true */
    public static boolean rm(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles can return null on an I/O error. The children are then left in place, and
            // the final delete of the non-empty directory fails.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    rm(child);
                }
            }
        }
        // Only the result of deleting the top entry is returned; failures on children show up as
        // that delete failing.
        return file.delete();
    }

    public static boolean rm(String path) {
        // An empty path counts as success, because there is nothing to remove.
        return TextUtils.isEmpty(path) || rm(new File(path));
    }

    /** 确保文件及其上级目录存在 */
    public static boolean touchIfNeed(File file) {
        if (file == null) {
            return false;
        }
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        // Creating the parent fails only when it does not exist and mkdirs cannot create it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            // createNewFile returns false if the file appeared in the meantime, so isFile decides
            // the result.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            AlLog.e(e, "create %s failed", file);
            return false;
        }
    }

    public static boolean touchIfNeed(String path) {
        return !TextUtils.isEmpty(path) && touchIfNeed(new File(path));
    }

    /** 以文本覆盖写入，必要时创建上级目录 */
    public static boolean write(File file, String content) {
        if (!touchIfNeed(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            // Passing false truncates the file, so afterwards it holds only content; null content
            // writes an empty file.
            out = new FileOutputStream(file, false);
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            AlLog.e(e, "write %s failed", file);
            return false;
        } finally {
            Misc.close(out);
        }
    }

    public static boolean write(String path, String content) {
        return !TextUtils.isEmpty(path) && write(new File(path), content);
    }
}

/*
 * Keeps, for each row of interchangeable base URLs, the index of the one in use. It rewrites
 * request URLs to that domain and advances the index when a request to the in-use domain fails.
 * After each switch, every row's index and switch time are written to a state file, which the
 * constructor reads back, so a switch survives restarts. All public methods are synchronized, and
 * switchTo calls the listener while that lock is held.
 */
package com.mivaria.operate.support.network.toolbox;

import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * 域名恢复：矩阵的每一行是一组可互相替代的域名（首个为首选）。某行的域名请求失败时，该行切换到下一个域名，
 * 之后对该行任一域名的请求地址都被替换为当前域名；切换超过恢复时间后回到首选域名。
 * 不在矩阵中的地址原样返回。
 */
public class DomainRecovery {

    public interface Listener {
        void onDomainChanged(String from, String to);
    }

    public static final String STATE_FILE = "domain_recovery";

    public final String[][] matrix;
    public final String[] checkApiVector;
    public final String stateFilePath;
    public final Listener listener;
    /** 每行当前使用的域名下标 */
    public final int[] current;
    /** 每行切换的时间 */
    public final long[] switchedAt;
    /**
     * A value of 0 disables the return to the first domain; lookup restores only when this is
     * positive.
     */
    public long restoreMs = 0;

    public DomainRecovery(String[][] matrix, String[] checkApiVector, String workDir, Listener listener) {
        this.matrix = matrix == null ? new String[0][] : matrix;
        this.checkApiVector = checkApiVector;
        this.listener = listener;
        this.current = new int[this.matrix.length];
        this.switchedAt = new long[this.matrix.length];
        // Without a work directory, state is neither saved nor restored.
        this.stateFilePath = TextUtils.isEmpty(workDir) ? null : SdkFileIO.join(workDir, STATE_FILE);
        restoreState();
    }

    public synchronized void setRestoreMs(long ms) {
        this.restoreMs = ms;
    }

    /** 返回可用域名替换后的地址 */
    public synchronized String lookup(String url) {
        String host = hostOf(url);
        if (host == null) {
            return url;
        }
        // The first row that contains the host decides the result; later rows are never checked.
        for (int row = 0; row < matrix.length; row++) {
            int col = indexOf(matrix[row], host);
            if (col < 0) {
                continue;
            }
            // Restoring happens lazily on lookup: with restoreMs at 60000 and a switch 61000 ms
            // ago, the row returns to index 0 before the URL is rewritten.
            if (current[row] != 0 && restoreMs > 0 && System.currentTimeMillis() - switchedAt[row] >= restoreMs) {
                switchTo(row, 0);
            }
            if (col != current[row]) {
                return trimSlash(matrix[row][current[row]]) + url.substring(host.length());
            }
            return url;
        }
        return url;
    }

    /** 报告请求结果，状态码 >= 400 视为该域名失败 */
    public synchronized void reportHttp(String url, int statusCode) {
        if (statusCode >= 400) {
            failed(url);
        }
    }

    public synchronized void reportIOException(String url) {
        failed(url);
    }

    private void failed(String url) {
        String host = hostOf(url);
        if (host == null || !isCheckedApi(url)) {
            return;
        }
        for (int row = 0; row < matrix.length; row++) {
            int col = indexOf(matrix[row], host);
            // Only a failure of the domain in use moves the row on.
            if (col >= 0 && col == current[row] && matrix[row].length > 1) {
                // The index wraps: in a row of three, a failure at index 2 moves back to 0. Rows
                // with a single domain never switch, and only the first row whose current domain
                // matches is moved.
                switchTo(row, (col + 1) % matrix[row].length);
                return;
            }
        }
    }

    private boolean isCheckedApi(String url) {
        // With no API filter, every failure counts; otherwise the URL must contain one of the
        // non-empty entries.
        if (checkApiVector == null || checkApiVector.length == 0) {
            return true;
        }
        for (String api : checkApiVector) {
            if (!TextUtils.isEmpty(api) && url.contains(api)) {
                return true;
            }
        }
        return false;
    }

    private void switchTo(int row, int col) {
        String from = matrix[row][current[row]];
        current[row] = col;
        switchedAt[row] = System.currentTimeMillis();
        saveState();
        AlLog.v("[DomainRecovery] %s -> %s", from, matrix[row][col]);
        if (listener != null) {
            listener.onDomainChanged(from, matrix[row][col]);
        }
    }

    /** scheme://host[:port]，无法解析时返回 null */
    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        // Uri.getAuthority is decoded, so if the rebuilt prefix is not literally the start of the
        // URL, the host is treated as unknown and the URL is left alone.
        String prefix = uri.getScheme() + "://" + uri.getAuthority();
        return url.startsWith(prefix) ? prefix : null;
    }

    private static int indexOf(String[] row, String host) {
        if (row == null) {
            return -1;
        }
        for (int i = 0; i < row.length; i++) {
            // Matching ignores case and one trailing slash on the matrix entry.
            if (row[i] != null && trimSlash(row[i]).equalsIgnoreCase(host)) {
                return i;
            }
        }
        return -1;
    }

    private static String trimSlash(String domain) {
        return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
    }

    /** 状态文件每行：域名组下标,当前下标,切换时间 */
    private void saveState() {
        if (stateFilePath == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < matrix.length; row++) {
            sb.append(row).append(',').append(current[row]).append(',').append(switchedAt[row]).append('\n');
        }
        SdkFileIO.write(stateFilePath, sb.toString());
    }

    private void restoreState() {
        if (stateFilePath == null || !new File(stateFilePath).exists()) {
            return;
        }
        String content = SdkFileIO.read(stateFilePath);
        if (content == null) {
            return;
        }
        for (String line : content.split("\n")) {
            String[] parts = line.trim().split(",");
            // Lines without exactly three fields are skipped. A row or index outside the current
            // matrix is ignored, which keeps current within range.
            if (parts.length != 3) {
                continue;
            }
            try {
                int row = Integer.parseInt(parts[0]);
                int col = Integer.parseInt(parts[1]);
                if (row >= 0 && row < matrix.length && matrix[row] != null && col >= 0 && col < matrix[row].length) {
                    current[row] = col;
                    switchedAt[row] = Long.parseLong(parts[2]);
                }
            } catch (NumberFormatException e) {
                AlLog.e(e, "bad domain recovery state: %s", line);
            }
        }
    }
}

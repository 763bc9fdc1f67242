/*
 * Downloads one url into a file as an AsyncTask and resumes from whatever bytes the file already
 * holds. onPreExecute and onPostExecute call the AlProgress start and finish callbacks on the main
 * thread. doInBackground asks a HEAD request for the total length and compares it with the file on
 * disk. It then streams a ranged or full GET into the file and checks the md5 when one is given.
 * The file itself is the resume state: an interrupted run leaves its bytes for the next run.
 */
package com.mivaria.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 断点续传下载：参数 (url, 目标文件路径[, md5])。先 HEAD 取文件长度，已有部分时以 Range 续传，
 * 给出 md5 时下载完成后校验。
 * 结果码：0 下载完成，-1 文件此前已完整，1 参数错误，2 取文件信息失败，3 读写错误，4 md5 不符（文件被删除）。
 * 进度以 onProgress(已下载字节, 总字节) 回调（主线程）。
 */
public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    public static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Used as both the connect and the read timeout of the HEAD and GET connections.
     */
    public static final int TIMEOUT = 30 * 1000;
    /** 两次进度回调的最小间隔 */
    public static final long PROGRESS_INTERVAL_MS = 200;

    public final AlProgress<Void> progress;
    /**
     * Defaults to the raw url parameter, before the recovery lookup, unless the caller set it
     * before execution.
     */
    public String urlId;

    public TaskDownload(AlProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // Needs at least a url and a file path; a third element, when present, is the expected md5
        // and may be null or empty to skip the check.
        if (params == null || params.length < 2 || TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1])) {
            return fail(1, "thee_download_error_parameter");
        }
        // The requests go to the address returned by the domain recovery lookup, while urlId keeps
        // the address the caller passed.
        final String url = NetworkContext.recovery().lookup(params[0]);
        final File file = new File(params[1]);
        final String md5 = params.length > 2 ? params[2] : null;
        if (urlId == null) {
            urlId = params[0];
        }

        long total = fetchContentLength(url);
        // A length of zero and a failed HEAD (-1) both end here with code 2, before the file is
        // touched.
        if (total <= 0) {
            return fail(2, "thee_download_error_head");
        }
        // Existing bytes are the resume offset; a file longer than the server's length cannot be a
        // prefix of it, so it is dropped and the download restarts from zero.
        long done = file.exists() ? file.length() : 0;
        if (done > total) {
            file.delete();
            done = 0;
        }
        // A file that already has the full length is accepted without any GET when no md5 was
        // given or it matches: total 1000 with a 1000-byte file returns -1 with success true. A
        // mismatch deletes the file and downloads everything again.
        if (done == total) {
            if (TextUtils.isEmpty(md5) || Sign.equalMd5(file.getAbsolutePath(), md5)) {
                publishProgress(done, total);
                return new AlResult<Void>(-1, true, Res.getString(Res.string("thee_download_success_already")));
            }
            file.delete();
            done = 0;
        }

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = open(url);
            conn.setRequestMethod("GET");
            if (done > 0) {
                // With 400 bytes on disk this sends bytes=400- and expects a 206 answer carrying
                // the rest.
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file: start over
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Any status other than 200 or 206 is reported to the recovery service and ends
                // with code 3.
                NetworkContext.recovery().reportHttp(url, code);
                return fail(3, "thee_download_error_io");
            }
            in = conn.getInputStream();
            // Appends only when resuming; after a 200 answer done is 0, so the file is truncated
            // and rewritten.
            out = new FileOutputStream(file, done > 0);
            byte[] buffer = new byte[BUFFER_SIZE];
            // Starting at 0 makes the first chunk publish at once; later updates wait at least
            // PROGRESS_INTERVAL_MS.
            long lastPublish = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked per chunk, so a cancel stops within one buffer. A cancelled AsyncTask
                // skips onPostExecute, so progress.onFinished is not called then.
                if (isCancelled()) {
                    return fail(3, "thee_download_error_io");
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastPublish >= PROGRESS_INTERVAL_MS) {
                    lastPublish = now;
                    publishProgress(done, total);
                }
            }
            out.flush();
            // Makes sure the final byte count reaches the listener even when the last chunk fell
            // inside the throttle window.
            publishProgress(done, total);
        } catch (IOException e) {
            AlLog.e(e, "download %s failed", url);
            // Connect, read and write failures are all reported to the recovery service as IO
            // errors for this url.
            NetworkContext.recovery().reportIOException(url);
            return fail(3, "thee_download_error_io");
        } finally {
            Misc.close(out);
            Misc.close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // A stream that ended before total bytes leaves the partial file for the next run to
        // resume.
        if (done < total) {
            return fail(3, "thee_download_error_io");
        }
        // The checksum covers the whole file, resumed parts included; a mismatch deletes the file
        // so the next run starts fresh.
        if (!TextUtils.isEmpty(md5) && !Sign.equalMd5(file.getAbsolutePath(), md5)) {
            file.delete();
            return fail(4, "thee_download_error_md5");
        }
        return new AlResult<Void>(0, true, "success");
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Values are (bytes done, total bytes) as passed to publishProgress; this runs on the main
        // thread.
        progress.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        progress.onFinished(result);
    }

    /** HEAD 取 Content-Length，失败时为 -1 */
    private long fetchContentLength(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            // Only a 200 answer counts; getContentLengthLong gives -1 when the length header is
            // missing, which the caller treats like a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                NetworkContext.recovery().reportHttp(url, code);
                return -1;
            }
            return conn.getContentLengthLong();
        } catch (IOException e) {
            AlLog.e(e, "head %s failed", url);
            NetworkContext.recovery().reportIOException(url);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Shared setup for the HEAD and the GET. It asks for identity encoding so the bytes read line
     * up with the HEAD length and the Range offset.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(new URL(url));
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * Failure results carry success false and the string resource looked up by name.
     */
    private static AlResult<Void> fail(int code, String message) {
        return new AlResult<Void>(code, false, Res.string(message));
    }
}

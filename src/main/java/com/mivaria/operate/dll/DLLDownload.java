/*
 * Downloads the implementation apk described by a ProviderExt.DescriptorExt to its local path and
 * reports one AlResult to the listener. run first checks any existing file against the expected
 * MD5 and finishes at once if it matches. Otherwise it sends a HEAD request for the size, then a
 * ranged GET that appends to the file from its current length, and checks the MD5 again. Both
 * requests are built by openConnection, and contentLength is the state that fetchContentLength
 * hands to run.
 */
package com.mivaria.operate.dll;

import android.net.http.HttpResponseCache;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;

class DLLDownload
    implements Runnable
{
    public static final int CODE_SUCCESS = 0;

    public static final int BUFFER_SIZE = 16 * 1024;
    public static final int CONNECT_TIMEOUT = 30 * 1000;
    public static final int READ_TIMEOUT = 30 * 1000;

    public final ProviderExt.DescriptorExt descriptor;
    public final AlListener<Void> listener;
    /**
     * Filled by fetchContentLength from the HEAD reply. It stays 0 until a HEAD request succeeds,
     * and run treats 0 as a failure.
     */
    public long contentLength = 0;

    public DLLDownload(ProviderExt.DescriptorExt descriptor, AlListener<Void> listener) {
        this.descriptor = descriptor; this.listener = listener;
    }

    public final HttpURLConnection openConnection(String url) throws IOException {
        // A timestamp query parameter makes every request URL unique. Because "?" is appended
        // directly, the given url is expected to carry no query string of its own.
        final String u = url + "?timestamp=" + System.currentTimeMillis();
        final URL real = new URL(u);
        HttpURLConnection connection = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(real);
        // The platform response cache, if one is installed, is flushed before each request;
        // caching is also turned off on the connection itself below.
        final ResponseCache cache = HttpResponseCache.getDefault();
        if (cache instanceof HttpResponseCache) {
            ((HttpResponseCache) cache).flush();
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding keeps the client from asking for a compressed body, so the
        // bytes read are the file bytes that the MD5 and Content-Length describe.
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are not followed, so a 3xx reply to the HEAD request counts as a failure in
        // fetchContentLength.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Returns true only for a 200 reply to HEAD; other status codes go to the recovery reporter. A
     * missing or non-numeric Content-Length makes parseLong throw inside the try, which is logged
     * and yields false.
     */
    public final boolean fetchContentLength(String url) {
        boolean found = false;
        try {
            HttpURLConnection c = openConnection(url);
            c.setRequestMethod("HEAD");
            final int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String lengthStr = c.getHeaderField("Content-Length");
                contentLength = Long.parseLong(lengthStr);
                found = true;
            }
            else {
                NetworkContext.recovery().reportHttp(url, code);
            }
            c.disconnect();
        }
        catch (Exception e) {
            AlLog.v("[DLL] Get file content length failed: %s, %s", url, e.getMessage());
            e.printStackTrace();
        }
        return found;
    }

    @Override public void run() {
        final String artUrl = descriptor.artUrl;
        final String path = descriptor.implApkPath();
        final String md5 = descriptor.artMd5;
        final File file = new File(path);
        long fileLength = 0;
        if (file.exists()) {
            // A file that already matches the MD5 is reported as a success without any network
            // access.
            if (Sign.equalMd5(path, md5)) {
                listener.onFinished(new AlResult<Void>(CODE_SUCCESS, true, "check downloaded apk success and apply it"));
                return;
            }
            // resume the partial download from the current file size
            fileLength = file.length();
        }
        else {
            SdkFileIO.touchIfNeed(path);
        }
        boolean fetched = fetchContentLength(artUrl);
        AlLog.v("[DLL] +++++++++: %s, %s, %s, %s",
                file, fileLength, artUrl, contentLength);
        // Code 3 is the failure code used throughout this class; a length of zero is handled like
        // a failed HEAD request.
        if (!fetched || contentLength == 0) {
            listener.onFinished(new AlResult<Void>(
                3, false, "get header of external dll failed"));
            return;
        }
        InputStream inp = null;
        FileOutputStream out = null;
        try {
            HttpURLConnection c = openConnection(artUrl);
            c.setReadTimeout(READ_TIMEOUT);
            c.setRequestMethod("GET");
            // Example: a 4000-byte partial file with a contentLength of 10000 sends
            // bytes=4000-10000, and the file is opened in append mode, so the partial bytes
            // already on disk are kept.
            c.setRequestProperty("Range", "bytes=" + fileLength + "-" + contentLength);
            inp = c.getInputStream();
            out = new FileOutputStream(file, true);
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;
            while ((readBytes = inp.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            AlResult<Void> result;
            // The MD5 is checked over the whole file after the copy. On a mismatch the file is
            // deleted (the delete runs as a log argument), so the next run starts again from zero.
            if (Sign.equalMd5(path, md5)) {
                result = new AlResult<Void>(CODE_SUCCESS, true,
                                            "download and check md5 of external dll success");
            }
            else {
                String errMsg = "check md5 of new external dll failed, " + (file.exists() ? file.length() : 0);
                result = new AlResult<Void>(3, false, errMsg);
                AlLog.v("[DLL] Download file success, but md5 check failed, so delete it: %s",
                        path, md5, file.delete());
            }
            listener.onFinished(result);
        }
        catch (Exception e) {
            String errMsg = e.getMessage();
            // Any exception during the transfer deletes the partial file, so a later run starts
            // over instead of resuming.
            boolean rm = file.delete();
            AlLog.v("[DLL] Download file failed: %s, %s, rm local file %s", artUrl, errMsg, rm);
            e.printStackTrace();
            listener.onFinished(new AlResult<Void>(3, false, errMsg));
        }
        finally {
            // Both streams are closed whatever the outcome; either one may still be null if the
            // failure happened before it was opened.
            Misc.close(inp);
            Misc.close(out);
        }
    }
}

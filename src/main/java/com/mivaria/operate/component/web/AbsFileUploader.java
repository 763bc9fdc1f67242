/*
 * Uploads one file as a multipart/form-data POST and hands a JSON-shaped result string to a
 * Listener on the main thread. A subclass of AbsUploadTask must set uploadUrl and supplies
 * prepareConnection for its own request setup. run() checks the URL, maps it through the network
 * recovery lookup, calls upload() on the current thread, then posts the outcome. upload() sends
 * the file under part "file" and extraData under part "ext", and on HTTP 200 returns the server
 * body, deleting the local file when that body's code is 0. Failures come back as
 * {"code","message"} strings rather than exceptions.
 */
package com.mivaria.operate.component.web;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract file uploader
 */
public abstract class AbsFileUploader {

    /**
     * success is true only when the response parses as JSON and its "code" is 0; result is always
     * the raw response string.
     */
    public interface Listener {
        void onResult(boolean success, String result);
    }

    public static abstract class AbsUploadTask implements Runnable {

        public static final String CRLF = "\r\n";
        public static final String TWO_HYPHENS = "--";
        /**
         * 1 MiB read buffer, allocated anew on each upload.
         */
        public static final int BUFFER_SIZE = 1 * 1024 * 1024;
        /**
         * Must be set before run(); when it is null or empty, run reports code 3 without touching
         * the network. run replaces it with the looked-up address.
         */
        public String uploadUrl;
        public String extraData;
        public final String filePath;
        public final Listener listener;

        public AbsUploadTask(String filePath, String ext, final Listener listener) {
            this.filePath = filePath;
            // A null ext becomes the empty string, so the "ext" part is always written and
            // getBytes has a non-null value.
            this.extraData = ext != null ? ext : "";
            this.listener = listener;
        }

        /**
         * Called after the method and stream flags are set but before the fixed headers, so any
         * header it sets under the same name (file, Content-Type, Connection…) is replaced by the
         * later setRequestProperty calls.
         */
        public abstract void prepareConnection(HttpURLConnection conn);

        public String upload() {
            File file = new File(filePath);
            String fileName = file.getName();

			AlLog.v("[FAB] upload file: %s", file.getAbsolutePath());

            HttpURLConnection conn = null;
            DataOutputStream dos = null;

            try {
                URL url = new URL(uploadUrl);
                // The connection is opened through the DNS service rather than
                // url.openConnection().
                conn = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(url);
                conn.setDoInput(true); // 允许输入流
                conn.setDoOutput(true); // 允许输出流
                conn.setUseCaches(false); // 不允许使用缓存
                conn.setRequestMethod("POST"); // 请求方式
                prepareConnection(conn);
                conn.setRequestProperty("file", fileName);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // Boundary built from the clock, e.g. millis 123 gives "*****123*****"; the same
                // string must be used in the header and in every delimiter below.
                String BOUNDARY = "*****" + System.currentTimeMillis() + "*****";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                dos = new DataOutputStream(conn.getOutputStream());
                // Body layout: "--B\r\n", part headers, a blank line, the file bytes, "\r\n", then
                // the same for "ext", closed by "\r\n--B--\r\n".
                dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
                dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF + CRLF);
                FileInputStream is = new FileInputStream(file);
                int readLength;
                int size = BUFFER_SIZE;
                byte[] bytes = new byte[size];
                while ((readLength = is.read(bytes)) > 0) {
                    dos.write(bytes, 0, readLength);
                }

                dos.writeBytes(CRLF);

                dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
                dos.writeBytes("Content-Disposition: form-data; name=\"ext\"" + CRLF + CRLF);
                // writeBytes keeps only the low byte of each char, so the ext value is encoded
                // with getBytes to keep UTF-8 characters intact.
                byte[] bs = extraData.getBytes("utf-8");
                dos.write(bs);


                dos.writeBytes(CRLF + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);


                // getResponseCode sends the request and blocks until the status line arrives.
                int res = conn.getResponseCode();
                String msg = conn.getResponseMessage();
                if (res == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int j = 0;
                    byte[] bufferBytes = new byte[512];
                    while ((j = input.read(bufferBytes)) != -1) {
                        baos.write(bufferBytes, 0, j);
                    }
                    // Decoded with the platform default charset.
                    String string = baos.toString();

                    JSONObject rj = new JSONObject(string);

                    // optInt returns 0 when "code" is absent or not numeric, so such a body also
                    // counts as success and deletes the file.
                    if (rj.optInt("code") == 0) {
                        boolean b = file.delete();
						AlLog.v("[FAB] upload file '%s' success so delete it: %s", file.getAbsolutePath(), b);
                    }

					AlLog.v("[FAB] upload file result: %s", rj);

                    return string;
                } else {
                    // Non-200 statuses are reported to recovery; e.g. 500 returns
                    // {"code":"500",...}, and the quoted code still reads as 500 through optInt in
                    // run.
                    NetworkContext.recovery().reportHttp(uploadUrl, res);
                    return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", res, msg);
                }
            } catch (JSONException e) {
				AlLog.e(e, "upload file failed for json exception: %s", e.getMessage());
                // Reached when a 200 body is not valid JSON; reported with the fixed code 185.
                return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", 185, e.getMessage());
            } catch (IOException e) {
				AlLog.e(e, "upload file failed for io exception: %s", e.getMessage());
                // Lets the recovery layer record a failure against the resolved uploadUrl.
                reportIoException();
                return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", 188, e.getMessage());
            } finally {
                if (null != dos) {
                    try {
                        dos.flush();
                        dos.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(uploadUrl)) {
                listener.onResult(false, String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                        3, AlContext.appContext().getString(Res.string("thee_ope_im_config_miss_upload_api"))));
                return;
            }
            // From here on, upload, error reports and reportIoException all use the looked-up
            // address.
            uploadUrl = NetworkContext.recovery().lookup(uploadUrl);

            final String response = upload();

            // 在主线程回调
            new Handler(Looper.getMainLooper()).post(() -> {
                // A response that fails to parse leaves success false, but the raw string is still
                // passed on.
                boolean success = false;
                try {
                    success = (new JSONObject(response).optInt("code") == 0);
                } catch (Exception e) {
                    // ignored
                }
                listener.onResult(success, response);
            });
        }

        public final void reportIoException() {
            NetworkContext.recovery().reportIOException(uploadUrl);
        }

    }


}

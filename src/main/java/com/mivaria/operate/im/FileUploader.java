package com.mivaria.operate.im;

import com.mivaria.operate.component.web.AbsFileUploader;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.support.AlContext;

import java.net.HttpURLConnection;

/**
 * Uploads a file of the chat page (multipart "file" + "ext") to the IM upload endpoint; the
 * server's answer goes back to the listener on the main thread.
 */
public class FileUploader extends AbsFileUploader {

    public void upload(String filePath, String ext, AbsFileUploader.Listener listener) {
        // The upload runs on the shared executor, so this call returns before any network work.
        AlContext.executor().execute(new UploadTask(filePath, ext, listener));
    }

    public static class UploadTask extends AbsFileUploader.AbsUploadTask {

        public UploadTask(String filePath, String ext, Listener listener) {
            super(filePath, ext, listener);
            // The URL is read once, when the task is built. Tasks already queued keep the URL they
            // were built with.
            uploadUrl = UrlProvider.getUploadUrl();
        }

        @Override
        public void prepareConnection(HttpURLConnection conn) {
            // The IM credentials are read when the connection is prepared, not when the task is
            // queued.
            conn.setRequestProperty("App-Id", ImProvider.getAppId());
            conn.setRequestProperty("Uid", ImProvider.getUid());
            conn.setRequestProperty("Token", ImProvider.getToken());
        }
    }
}

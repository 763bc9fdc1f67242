/*
 * Asks the server whether an external implementation build is available and, if so, downloads it.
 * checkExternalVersion posts the SDK name, the interface class and the built-in version code, then
 * parses the reply into a DescriptorExt and reports a check-version track event. It then runs
 * DLLDownload on a new thread and passes the outcome, carrying the descriptor, to the caller's
 * progress. DescriptorExt is both the response model for the request and the descriptor payload in
 * track events.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.track.TrackEvent;

import org.json.JSONObject;

/**
 * <p>
 * DLL providers for external DLL
 */
class ProviderExt {

    public static final String CHECK_URL = ApiProvider.apiBase
            + "dll-check";

    public static void checkExternalVersion(final String trackId, final AlProgress<Descriptor> progress) {
        AlLog.v("[DLL] check external dll version");
        ChainedMap<String, String> body = OperateProvider.getInstance().getParams();
        body.chain("sdk", "operate")
                .chain("interfaceClass", IOperate.class.getName())
                .chain("toMatch", String.valueOf(588));

        final Request request = Request.post().api(CHECK_URL).body(body);

        request.execute(DescriptorExt.class, result -> {
            AlLog.v("[DLL] check external dll: %s", result);
            DLLTrack track = DLLTrack.forCheckVersion(trackId)
                    .put("url", request.url());
            // On failure the caller gets a result built from this one, and no download starts.
            if (!result.success()) {
                track.report(result);
                progress.onFinished(new AlResult<>(result));
                return;
            }
            final DescriptorExt descriptorExt = result.data();
            track.putDescriptor(descriptorExt).report(result);
            DLLTrack track1 = DLLTrack.forDownloadApk(trackId)
                    .putDescriptor(descriptorExt);
            AlLog.v("[DLL] parse external dll version: %s", descriptorExt);
            // progress is called before track1.report, so events that progress reports
            // synchronously, as LoadStrategy.External does, are sent before the download event.
            Thread downloadThread = new Thread(new DLLDownload(descriptorExt, downloadResult -> {
                AlLog.v("[DLL] download external dll: %s", downloadResult);
                progress.onFinished(new AlResult<>(downloadResult, descriptorExt));
                track1.report(downloadResult);
            }));
            downloadThread.start();
        });
    }

    public static class DescriptorExt extends Descriptor implements ResponseModel, TrackEvent.Property {
        public String artUrl;

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            // A reply counts as success only with HTTP 200, code 0 and a non-empty result field.
            return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(response);
        }

        @Override
        public void parse(JSONObject response) {
            this.sdk = response.optString("sdk");
            this.versionName = response.optString("versionName");
            this.versionCode = response.optInt("versionCode");
            this.createdAt = response.optString("createdAt");
            this.implApk = response.optString("implApk");
            this.implPkg = response.optString("implPkg");
            this.implClass = response.optString("implClass");
            this.artSize = response.optLong("artSize");
            this.artMd5 = response.optString("artMd5");
            this.artUrl = response.optString("artUrl");
            // The workspace is fixed, so every external build resolves to <files
            // dir>/dll/external/<implApk>, and its native libraries go under the same folder.
            this.workspace = "external";
        }

        @Override
        public String toString() {
            return "DescriptorExt{" +
                    "createdAt='" + createdAt + '\'' +
                    ", artUrl='" + artUrl + '\'' +
                    ", artSize=" + artSize +
                    "} " + super.toString();
        }

        /**
         * Serialized into the descriptor field of track events through DLLTrack.putDescriptor,
         * with numbers turned into strings first.
         */
        @Override
        public Object value() {
            ChainedMap<String, String> map = new ChainedMap<>();
            map.chain("sdk", sdk)
                    .chain("versionName", versionName)
                    .chain("versionCode", String.valueOf(versionCode))
                    .chain("createdAt", createdAt)
                    .chain("artMd5", artMd5)
                    .chain("artSize", String.valueOf(artSize))
                    .chain("artUrl", artUrl)
                    .chain("implApk", implApk)
                    .chain("implPkg", implPkg)
                    .chain("implClass", implClass)
                    .chain("workspace", workspace);
            return map.jsonfy();
        }
    }
}

/*
 * Chooses where the implementation object comes from and delivers a DLLImplApk through an
 * AlProgress callback. Builtin uses the class compiled into the host, Internal loads an APK
 * described in and extracted from the host's assets, and External asks the server for a build,
 * downloads it and loads it. Every failure path in Internal and External falls back to
 * loadBuiltinImpl and still reports AlResult.OK. As a result, each strategy finishes with an OK
 * result whose data may be null if the built-in object cannot be created.
 */
package com.mivaria.operate.dll;

import android.content.Context;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.security.Sign;

public enum LoadStrategy {
    Builtin {
        @Override
        public void load(Context context, final AlProgress<DLLImplApk> progress) {
            // builtin implementation object
            progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
        }
    },

    Internal {
        @Override
        public void load(Context context, final AlProgress<DLLImplApk> progress) {
            // The id is only stored with the implementation info; no track events are sent on this
            // path.
            final String trackId = createTrackId();

            Descriptor descriptor = ProviderIn.readDescriptor(context);
            AlLog.v("[DLL] Internal DLL: read descriptor json %s", descriptor);
            if (descriptor == null) {
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }
            // Is given the APK name and workspace that implApkPath() later joins, and false here
            // means the built-in object is used.
            boolean extracted = ProviderIn.extractAssets(context, descriptor.implApk, descriptor.workspace);
            AlLog.v("[DLL] Internal DLL: extract assets %s", descriptor);
            if (!extracted) {
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }

            // new implementation object
            try {
                DLLImplApk implApk = DLLLoader.loadImplApk(context, descriptor);
                Object impObject = DLLLoader.newInstance(implApk.getClassLoader(), descriptor.implClassName());
                // Stores the strategy name, version and track id next to the object, so the holder
                // records which source supplied it.
                implApk.setImplInfo(name(), descriptor.versionName, descriptor.versionCode, trackId, impObject);
                AlLog.v("[DLL] Internal DLL: create implementation success");
                progress.onFinished(new AlResult<>(AlResult.OK, implApk));
            } catch (Throwable e) {
                AlLog.e(e, "[DLL] Internal DLL: create implementation apk failed");
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
            }
        }
    },

    External {
        @Override
        public void load(Context context, final AlProgress<DLLImplApk> progress) {
            final String trackId = createTrackId();
            // The callback runs after the version check and download finish. The load and create
            // events below reuse the same trackId as the check and download events.
            ProviderExt.checkExternalVersion(trackId, new AlProgress<Descriptor>() {
                @Override
                public void onFinished(AlResult<Descriptor> result) {
                    if (!result.success()) {
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }
                    // The cast holds because ProviderExt passes its DescriptorExt as the result
                    // data.
                    final ProviderExt.DescriptorExt descriptorExt = (ProviderExt.DescriptorExt) result.data();
                    DLLTrack track1 = DLLTrack.forLoadApk(trackId)
                            .putDescriptor(descriptorExt).put("implApk", descriptorExt.implApkPath());
                    // new implementation apk
                    DLLImplApk implApk;
                    try {
                        implApk = DLLLoader.loadImplApk(context, descriptorExt);
                        // Loading and object creation are reported as separate events. A failure
                        // is reported with code 3, success false and the exception text.
                        track1.report(new AlResult(AlResult.OK));
                    } catch (Throwable e) {
                        AlLog.wtf(e, "[DLL] External DLL: loadApk implementation apk failed");
                        track1.report(new AlResult(3, false, Misc.toString(e)));
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }

                    // new implementation object
                    DLLTrack track2 = DLLTrack.forCreateObject(trackId).putDescriptor(descriptorExt);
                    try {
                        // The class is resolved through the class loader that loadImplApk built
                        // over the downloaded APK.
                        Object impObject = DLLLoader.newInstance(implApk.getClassLoader(), descriptorExt.implClassName());
                        implApk.setImplInfo(name(), descriptorExt.versionName, descriptorExt.versionCode, trackId, impObject);
                        track2.put("implObject", impObject.getClass().getName()).report(new AlResult(AlResult.OK));
                        progress.onFinished(new AlResult<>(AlResult.OK, implApk));
                    } catch (Throwable e) {
                        AlLog.wtf(e, "[DLL] External DLL: create external implementation object failed");
                        track2.report(new AlResult(3, false, Misc.toString(e)));
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                    }
                }
            });
        }
    };

    public String createTrackId() {
        // The device code is joined with the current milliseconds and hashed with MD5, so ids
        // differ per device and per millisecond.
        String track = OperateProvider.getInstance().getDeviceCode() + System.currentTimeMillis();
        return Sign.md5(track);
    }

    public abstract void load(Context context, AlProgress<DLLImplApk> progress);

    /**
     * Serves both Builtin and the fallback of the other strategies, and is always labeled Builtin.
     * It returns null if the object cannot be created, and callers pass that on inside an OK
     * result.
     */
    public DLLImplApk loadBuiltinImpl(Context context) {
        String trackId = createTrackId();
        Descriptor descriptor = Descriptor.builtinDescriptor();
        DLLImplApk implApk = DLLImplApk.singleton().supply(context);
        try {
            Object impObject = DLLLoader.newInstance(implApk.getClassLoader(), descriptor.implClassName());
            implApk.setImplInfo(Builtin.name(), descriptor.versionName, descriptor.versionCode, trackId, impObject);
            return implApk;
        } catch (Throwable e) {
            AlLog.e("[DLL] create builtin implementation object failed");
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Passes the package name of each newly added package to subclasses and ignores every other
 * broadcast.
 */
package com.mivaria.operate.impl.support.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * <p>
 * Tells which package was installed
 */
public abstract class AbsInstallReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && data != null) {
            // For package broadcasts the data is a "package:" URI, so its scheme-specific part is
            // the bare package name.
            onPackageAdded(data.getSchemeSpecificPart());
        }
    }

    public abstract void onPackageAdded(String packageName);
}

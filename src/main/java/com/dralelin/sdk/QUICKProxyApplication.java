package com.dralelin.sdk;

import com.quicksdk.QuickSdkApplication;

/**
 * Uses the QuickSDK application as-is, without the DralelinSdk hooks.
 */
public class QUICKProxyApplication extends QuickSdkApplication {
}

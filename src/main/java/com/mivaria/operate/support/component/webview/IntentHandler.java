/*
 * Callback that receives an Intent for the implementer to act on.
 */
package com.mivaria.operate.support.component.webview;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}

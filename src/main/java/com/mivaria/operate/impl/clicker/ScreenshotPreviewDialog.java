/*
 * Full-width, non-cancelable dialog over the game activity that previews a captured bitmap and
 * offers two buttons. Use sends the bitmap to the page's onSuccess callback as Base64 JPEG, closes
 * the dialog, shows the tool page and reports AlResult.OK to the listener. Retake only closes the
 * dialog and reports a separate result carrying the text retake, so the listener can tell the two
 * buttons apart.
 */
package com.mivaria.operate.impl.clicker;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * <p>
 * Shows the screenshot taken for a scheme: "use" hands it to the page (JPEG, Base64) and
 * reopens the tool page; "retake" lets the caller open the control dialog again
 */
public class ScreenshotPreviewDialog extends AbsDialog {
    public final Bitmap bitmap;
    public final AlListener<Void> listener;

    public ScreenshotPreviewDialog(Bitmap bitmap, AlListener<Void> listener) {
        super(DLLImplApk.singleton().getProvider().gameActivity(),
                new Builder().layout(Res.layout("thee_ope_clicker_screenshot_preview_dialog"))
                        .width(-1)
                        .cancelable(false));
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    public void initViews() {
        // A layout without the preview view still works; only the image is skipped.
        ImageView preview = findViewById(Res.id("thee_ope_clicker_preview_iv"));
        if (preview != null) {
            preview.setImageBitmap(bitmap);
        }
        bindClick(Res.id("thee_ope_clicker_preview_use"), v -> {
            ScreenshotManager.notifyCallback("onSuccess", ScreenshotManager.toBase64Jpeg(bitmap));
            dismiss();
            ScreenshotManager.showToolPage();
            // The listener runs last, after the page already has the image.
            listener.onFinished(AlResult.OK);
        });
        bindClick(Res.id("thee_ope_clicker_preview_retake"), v -> {
            dismiss();
            listener.onFinished(new AlResult<>(1, false, "retake"));
        });
    }
}

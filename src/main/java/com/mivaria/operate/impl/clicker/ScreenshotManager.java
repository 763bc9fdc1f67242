/*
 * Captures the game activity's screen as a Bitmap and runs the capture-and-preview dialog flow for
 * the clicker tool. captureScreenshot tries PixelCopy first, from a SurfaceView found in the
 * content tree or else from the whole window. It falls back to drawing the decor view onto a
 * canvas when the copy fails or the sample comes out black. Captured frames can be saved as JPEG
 * files or turned into a small Base64 string. Results reach the host through static callback state
 * that setCallbackParams must fill before notifyCallback runs; the same state also gives the URLs
 * for the clicker pages.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenshotManager {
    /**
     * Replaced with a new dialog on every showControlDialog call, so it always refers to the
     * latest capture dialog.
     */
    public Dialog controlDialog;
    public Dialog previewDialog;

    /**
     * Holds the last string passed to notifyCallback until takePendingResult reads and clears it.
     */
    public static String pendingResult;
    /**
     * Maps the keys given to notifyCallback to the method name sent back in the callback JSON.
     */
    public static JSONObject methodNames;
    public static IOperate.Callback callback;
    /**
     * When non-empty, showToolPage opens this URL instead of building one from the clicker config.
     */
    public static String toolUrl;

    /**
     * Creates a fresh control dialog each time; when the dialog's listener fires, it closes the
     * dialog and passes the captured bitmap to the preview. The floating button is then reset with
     * the current page URL.
     */
    public void showControlDialog() {
        controlDialog = new ScreenshotControlDialog(new AlListener<Bitmap>() {
            @Override
            public void onFinished(AlResult<Bitmap> result) {
                controlDialog.dismiss();
                showPreviewDialog(result.data());
            }
        });
        controlDialog.show();
        DLLImplApk.singleton().getProvider().fabReset(buildPageUrl());
    }

    public final void showPreviewDialog(Bitmap bitmap) {
        previewDialog = new ScreenshotPreviewDialog(bitmap, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    controlDialog.dismiss();
                } else {
                    showControlDialog();
                }
            }
        });
        previewDialog.show();
    }

    /**
     * Either dialog may not have been created yet, hence the null checks before isShowing.
     */
    public void dismissDialogs() {
        if (controlDialog != null && controlDialog.isShowing()) {
            controlDialog.dismiss();
        }
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }

    /**
     * The values go into static fields, so they are shared by every instance and the last call
     * wins.
     */
    public void setCallbackParams(JSONObject methodNames, String url, IOperate.Callback callback) {
        ScreenshotManager.callback = callback;
        ScreenshotManager.methodNames = methodNames;
        toolUrl = url;
    }

    /**
     * Builds a JSON object such as {"methodName":"onShot","args":["abc"]} for key "shot" when
     * methodNames holds "shot":"onShot". optString gives "" for a missing key. pendingResult is
     * stored before anything can fail, and any Throwable, including a null callback or
     * methodNames, is only logged.
     */
    public static void notifyCallback(String key, String methodResult) {
        try {
            pendingResult = methodResult;

            JSONObject result = new JSONObject();
            result.put("methodName", methodNames.optString(key));
            JSONArray args = new JSONArray();
            args.put(methodResult);
            result.put("args", args);

            callback.onResult(result);
        } catch (Throwable throwable) {
            AlLog.e(throwable, "this is a clicker callback exception: %s", throwable.getMessage());
        }
    }

    /**
     * Returns the stored result and clears it. A null value is left as null, and a second call
     * after a non-empty read returns "".
     */
    public static String takePendingResult() {
        String tempResult = pendingResult;
        if (!TextUtils.isEmpty(tempResult)) {
            pendingResult = "";
        }
        return tempResult;
    }

    /**
     * Writes the bitmap to shot_<millis>.jpg in the activity's external Pictures directory. It
     * returns "" when that directory is unavailable or cannot be created, the absolute path on
     * success, and null when writing throws IOException.
     */
    public static String saveScreenshot(Bitmap bitmap) {
        File dir = DLLImplApk.singleton().getProvider().gameActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return "";
        }
        String fileNameString = String.format("shot_%s.jpg", String.valueOf(System.currentTimeMillis()));
        String filePathString = SdkFileIO.join(dir.getAbsolutePath(), fileNameString);
        File file = new File(filePathString);
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            return "";
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG quality 80 is a size versus fidelity trade-off for the saved file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream on both the success and the exception path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Copies the cache bitmap with createBitmap before the cache is disabled and destroyed, so the
     * returned bitmap outlives the cache.
     */
    public static Bitmap captureDrawingCache(Activity activity) {
        if (activity == null) {
            return null;
        }

        View rootView = activity.getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        rootView.destroyDrawingCache();
        return bitmap;
    }

    public static Bitmap captureWindow(Activity activity) {
        return drawWindowToBitmap(activity);
    }

    /**
     * Renders the decor view in software at its current width and height. Content drawn into a
     * separate surface, such as a SurfaceView, is not part of View.draw, which is why this serves
     * only as the fallback in captureScreenshot.
     */
    public static Bitmap drawWindowToBitmap(Activity activity) {
        if (activity == null) {
            return null;
        }
        View rootView = activity.getWindow().getDecorView();

        // 创建空的Bitmap
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // 将当前Activity的窗口绘制到Bitmap上
        rootView.draw(canvas);
        return bitmap;
    }

    public static boolean isBlackFrame(Bitmap bitmap) {
        return isMostlyBlack(bitmap);
    }

    // A frame counts as black when no pixel of the centre sample has a colour channel above 30
    public static boolean isMostlyBlack(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        
        // Samples a 50x50 block, 2500 pixels, and stops at the first bright one. Alpha is ignored:
        // 0xFF1E1E1E has every channel at 30 and still counts as dark, while 0xFF1F0000 has red at
        // 31 and ends the check.
        int[] pixels = getCenterPixels(bitmap, 50, 50);
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (r > 30 || g > 30 || b > 30) {
                return false;
            }
        }
        return true;
    }

    /**
     * Centres the sample window. For a 1080x1920 bitmap and a 50x50 sample, x = (1080-50)/2 = 515
     * and y = (1920-50)/2 = 935. Negative offsets from images smaller than the sample are clamped
     * to 0. The stride equals w, so rows are packed back to back in the array.
     */
    public static int[] getCenterPixels(Bitmap bitmap, int w, int h) {
        int imgW = bitmap.getWidth();
        int imgH = bitmap.getHeight();
        int x = (imgW - w) / 2;
        int y = (imgH - h) / 2;
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;

        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, x, y, w, h);
        return pixels;
    }

    /**
     * Reports failures with code 3 and successes with code 0. Early failures call the listener
     * synchronously. PixelCopy results arrive later on a Handler bound to the calling thread's
     * looper, so that thread needs a looper.
     */
    public static void requestPixelCopy(Activity activity, final AlListener<Bitmap> listener) {
        if (activity == null) {
            listener.onFinished(new AlResult<>(3, false, "activity为空"));
            return;
        }
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        View contentParent = decor.findViewById(android.R.id.content);
        if (!(contentParent instanceof ViewGroup)) {
            listener.onFinished(new AlResult<>(3, false, "contentView不是ViewGroup"));
            return;
        }
        ViewGroup parent = (ViewGroup) contentParent;
        // Only the first child of the content view is searched. If it is missing, findSurfaceView
        // receives null and returns null, which selects the window path.
        View first = parent.getChildAt(0);
        SurfaceView surfaceView = findSurfaceView(first);
        if (surfaceView != null) {
            Surface surface = surfaceView.getHolder().getSurface();
            // A SurfaceView whose surface is not yet valid, or already released, cannot be copied,
            // so the whole window is copied instead.
            if (!surface.isValid()) {
                surfaceView = null;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (surfaceView != null) {
                // The target bitmap matches the SurfaceView's size, not the window's.
                final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                PixelCopy.request(surfaceView, bitmap, copyResult -> {
                    if (copyResult == PixelCopy.SUCCESS) {
                        listener.onFinished(new AlResult<>(0, true, "pixelCopy by surface success", bitmap));
                    } else {
                        listener.onFinished(new AlResult<>(3, false, "pixelCopy by surface failed: " + copyResult));
                    }
                }, new Handler());
            } else {
                if (window != null) {
                    // Copying from a Window needs API 26, while copying from a SurfaceView needs
                    // only API 24 (the outer check).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        listener.onFinished(new AlResult<>(3, false, "try pixelCopy window but android version less than 8.0"));
                        return;
                    }
                    final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    PixelCopy.request(window, bitmap, copyResult -> {
                        if (copyResult == PixelCopy.SUCCESS) {
                            listener.onFinished(new AlResult<>(0, true, "pixelCopy by window success", bitmap));
                        } else {
                            listener.onFinished(new AlResult<>(3, false, "pixelCopy by window failed: " + copyResult));
                        }
                    }, new Handler());
                }
            }
        } else {
            listener.onFinished(new AlResult<>(3, false, "try pixelCopy but android version less than 7.0"));
        }
    }

    /**
     * Depth-first search that returns the first SurfaceView in child order, skipping views whose
     * class name contains "AndroidCameraView". Empty groups, non-group leaves and exceptions all
     * yield null with a log entry.
     */
    public static SurfaceView findSurfaceView(View view) {
        try {
            if (view instanceof SurfaceView && !view.getClass().getName().contains("AndroidCameraView")) {
                return (SurfaceView) view;
            } else if (view instanceof ViewGroup) {
                int cnt = ((ViewGroup) view).getChildCount();
                SurfaceView surface = null;
                if (cnt <= 0) {
                    AlLog.e("[GT] not fount surfaceView");
                    return null;
                }
                for (int i = 0; i < cnt; i++) {
                    surface = findSurfaceView(((ViewGroup) view).getChildAt(i));
                    if (surface != null) {
                        break;
                    }
                }
                if (surface != null) {
                    if (surface.getClass().getName().contains("AndroidCameraView")) {
                        return findSurfaceView(surface);
                    }
                    return surface;
                } else {
                    return null;
                }
            } else {
                AlLog.e("[GT] not fount surfaceView");
                return null;
            }
        } catch (Exception e) {
            AlLog.e("[GT] get surfaceView error" + e.getMessage());
            return null;
        }
    }

    /**
     * Same depth-first, first-in-child-order search, returning the first WebView found or null.
     */
    public static WebView findWebView(View view) {
        try {
            if (view instanceof WebView) {
                return (WebView) view;
            } else if (view instanceof ViewGroup) {
                int cnt = ((ViewGroup) view).getChildCount();
                WebView surface = null;
                if (cnt <= 0) {
                    AlLog.e("[GT] not fount surfaceView");
                    return null;
                }
                for (int i = 0; i < cnt; i++) {
                    surface = findWebView(((ViewGroup) view).getChildAt(i));
                    if (surface != null) {
                        break;
                    }
                }
                if (surface != null) {
                    return surface;
                } else {
                    return null;
                }
            } else {
                AlLog.e("[GT] not fount surfaceView");
                return null;
            }
        } catch (Exception e) {
            AlLog.e("[GT] get surfaceView error" + e.getMessage());
            return null;
        }
    }

    /**
     * Quality 5 keeps the encoded string very small at the cost of image detail. NO_WRAP produces
     * a single line with no newline characters.
     */
    public static String toBase64Jpeg(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 5, os);
        byte[] bytes = os.toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * A PixelCopy result is accepted only if it succeeded and its centre sample is not black.
     * Otherwise a canvas capture is tried, and that capture is also rejected when it is null or
     * black. The listener therefore gets either a usable frame or a code-3 failure.
     */
    public static void captureScreenshot(Activity activity, final AlListener<Bitmap> listener) {
        AlLog.e("[GT] clicker try use pixelCopy to take screenshot");
        requestPixelCopy(activity, new AlListener<Bitmap>() {
            @Override
            public void onFinished(AlResult<Bitmap> result) {
                AlLog.e("[GT] clicker try use pixelCopy to " + result.message());
                if (!result.success() || isBlackFrame(result.data())) {
                    AlLog.e("[GT] clicker try use canvas to take screenshot");
                    Bitmap b = captureWindow(activity);
                    if (listener != null && b != null && !isBlackFrame(b)) {
                        listener.onFinished(new AlResult<Bitmap>(0, true, "success", b));
                    } else {
                        listener.onFinished(new AlResult<>(3, false, "canvas 截图失败"));
                    }
                } else {
                    listener.onFinished(result);
                }
            }
        });
    }

    /**
     * Static wrappers that give callers holding only a manager instance access to the preview and
     * the control dialog.
     */
    public static void onScreenshotReady(ScreenshotManager manager, Bitmap bitmap) {
        manager.showPreviewDialog(bitmap);
    }

    public static Dialog getControlDialog(ScreenshotManager manager) {
        return manager.controlDialog;
    }

    /**
     * Appends the current scheme's id as the first query parameter, for example base?id=7, but
     * only when a scheme exists and its id is positive.
     */
    public static String buildPageUrl() {
        String url = GameTool.getInstance().getProvider().getConfigModel().links.clickerUrl;
        Scheme scheme = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
        if (scheme != null) {
            int id = scheme.id;
            if (id > 0) {
                url = url + "?id=" + id;
            }
        }
        return url;
    }

    /**
     * A non-empty toolUrl is used as it stands. Otherwise the flag's separator repeats
     * buildPageUrl's test: id 7 gives base?id=7&isTool=1, and no scheme or an id of 0 or below
     * gives base?isTool=1.
     */
    public static void showToolPage() {
        String url = "";
        if (TextUtils.isEmpty(toolUrl)) {
            url = buildPageUrl();
            Scheme scheme = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
            if (scheme != null) {
                int id = scheme.id;
                if (id > 0) {
                    url = url + "&isTool=1";
                } else {
                    url = url + "?isTool=1";
                }
            } else {
                url = url + "?isTool=1";
            }
        } else {
            url = toolUrl;
        }
        DLLImplApk.singleton().getProvider().showUrl(url);
    }
}

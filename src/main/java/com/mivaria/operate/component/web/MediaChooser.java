/*
 * A fragment with no view: it opens the system image picker in onCreate and gets the answer in
 * onActivityResult. Picked URIs come as ClipData or as the single data URI and are cut down to
 * maxNum. Each one is then streamed into cacheDir/media and its path passed to the static
 * chosenCallback, which must be set beforehand. The host activity finishes after any result or a
 * failed start, so the fragment is used once.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick pictures from the gallery (at most the number given under
 * "MediaChooser.KEY_MAX_NUM_CHOSEN"); each picture is copied into the cache and its path handed
 * to chosenCallback, then the host closes.
 */
public class MediaChooser extends Fragment {

    public interface ChosenCallback {
        void onChosen(String path);
    }

    public static final String KEY_MAX_NUM_CHOSEN = "MediaChooser.KEY_MAX_NUM_CHOSEN";
    public static final int REQUEST_CHOOSE = 0x4d43;
    public static final long MAX_BYTES = 10L * 1024 * 1024;

    /**
     * Static, so it outlives the fragment and stays set until it is replaced.
     */
    public static ChosenCallback chosenCallback;

    public int maxNum = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing, zero or negative value becomes 1, the smallest allowed.
            maxNum = Math.max(1, args.getInt(KEY_MAX_NUM_CHOSEN, 1));
        }
        // A recreated fragment gets the result of the picker that is already running, so the
        // picker is not started a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is requested only when more than one picture is allowed; the
            // count is checked again on return either way.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxNum > 1);
            try {
                startActivityForResult(intent, REQUEST_CHOOSE);
            } catch (Exception e) {
                AlLog.e(e, "no gallery");
                close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE && resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // With maxNum 3 and five pictures picked, the user is told, and only the first three
            // are copied.
            if (uris.size() > maxNum) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_num_exceed"));
                uris = uris.subList(0, maxNum);
            }
            for (Uri uri : uris) {
                String path = copyToCache(uri);
                if (path != null && chosenCallback != null) {
                    chosenCallback.onChosen(path);
                }
            }
        }
        // Also reached on cancel, on another request code or with no data, so the host closes
        // after every result.
        close();
    }

    public final String copyToCache(Uri uri) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        File dir = new File(activity.getCacheDir(), "media");
        dir.mkdirs();
        // The file name joins the current time and the URI's hash, so copies made in the same run
        // get separate files.
        File out = new File(dir, System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()));
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                ActivityExt.toast(Res.string("thee_ope_im_get_file_info_error"));
                return null;
            }
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            // Bytes are counted before writing. Once the total passes MAX_BYTES (10 MiB), the
            // stream is closed, the partial file is deleted and null is returned.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) {
                    os.close();
                    out.delete();
                    ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
                    return null;
                }
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            AlLog.e(e, "copy %s failed", uri);
            ActivityExt.toast(Res.string("thee_ope_im_get_file_info_error"));
            return null;
        }
    }

    public final void close() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}

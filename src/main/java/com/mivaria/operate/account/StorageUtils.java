/*
 * Stores and reads a short text payload as a named .mp3 entry in shared storage. Below API 29 it
 * uses a file in the public Music directory and requires the storage permission to be both
 * declared in the manifest and granted. From API 29 it uses MediaStore audio rows found by display
 * name, with no permission check. Each write first deletes the game-prefixed entry through
 * clearCodeFiles, and reads report back through an AlListener as an AlResult that carries the
 * text.
 */
package com.mivaria.operate.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读写公共存储中的码文件
 * API29以下使用音乐目录下的文件，API29及以上通过MediaStore读写音频条目
 */
public class StorageUtils {

    public static String codeFileName = "system_thee_code.mp3";

    /**
     * Built once when the class is first loaded, so TheeOperate options must already be available
     * at that point; a later change of game id does not reach it.
     */
    public static String gameCodeFileName = TheeOperate.getOptions().getGameId() + codeFileName;

    public static String verifyFileName = "verify_pass.mp3";

    // 读码文件
    public static void readCodeFile(String desc, AlListener<Void> then){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            EventId.EventAttribute.storagePermissionEventId = Res.getString(Res.string("thee_ope_report_storage_permission_audio"));
        } else {
            EventId.EventAttribute.storagePermissionEventId = Res.getString(Res.string("thee_ope_report_storage_permission_sdcard"));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Without READ_EXTERNAL_STORAGE both declared and granted, AlResult.BAD is reported
            // and no read is attempted.
            if (isPermissionDeclared("android.permission.READ_EXTERNAL_STORAGE")
                    && AlChecker.isPermissionGranted("android.permission.READ_EXTERNAL_STORAGE")) {
                String content = readMusicFile(desc);
                // Empty or missing text gives code 3 with success false; any text gives code 0
                // with the text as the message.
                then.onFinished(new AlResult<>(TextUtils.isEmpty(content) ? 3 : 0, !TextUtils.isEmpty(content), content));
            } else {
                then.onFinished(AlResult.BAD);
            }
        } else {
            //安卓版本29及以上的读文件逻辑
            String content = readMediaFile(desc);
            then.onFinished(new AlResult<>(TextUtils.isEmpty(content) ? 3 : 0, !TextUtils.isEmpty(content), content));
        }
    }

    // 开关开启时保存码文件
    public static void saveCodeWhenEnabled(String desc, String content){
        AlLog.d(content);
        // Writes only when the config flag is on and the provider reports offline; otherwise the
        // call does nothing and reports nothing.
        if (OperateProvider.getInstance().getConfigModel().settings.codeFileEnabled) {
            if (OperateProvider.getInstance().isOffline()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //API29以下使用音乐目录下的文件
                    if (isPermissionDeclared("android.permission.WRITE_EXTERNAL_STORAGE")
                        && AlChecker.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        writeMusicFile(desc, content);
                    }
                } else {
                    //API29及以上通过MediaStore存储
                    writeMediaFile(desc, content);
                }
            }
        }
    }

    public static boolean isPermissionDeclared(String permission) {
        try {
            Context context = AlContext.appContext();
            PackageManager pm = context.getPackageManager();
            // A missing package or no declarations yields false. A permission that is declared but
            // not granted still yields true, which is why callers also ask AlChecker.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String declared : permissions) {
                    if (declared.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readMediaFile(String desc) {
        InputStream inputStream = null;
        try {
            Uri uri = findMediaUri(AlContext.appContext(), desc);
            if (uri != null) {
                inputStream = AlContext.appContext().getContentResolver().openInputStream(uri);
            }
            if (inputStream == null) {
                return null;
            }
            // available() is taken as the whole size, and anything over 4096 bytes is refused: a
            // 5000-byte entry logs its size and returns null. Otherwise a single read fills the
            // array, which is decoded as UTF-8.
            int maxSize = 4096, curSize = inputStream.available();
            if (curSize > maxSize) {
                AlLog.e(desc + " read file error, size = " + curSize);
                return null;
            }
            byte[] by = new byte[curSize];
            inputStream.read(by);
            //处理内容by
            String result = new String(by, StandardCharsets.UTF_8);
            return result;
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
        return null;
    }

    public static String readMusicFile(String mediaName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), mediaName);
        return SdkFileIO.read(file);
    }

    public static boolean writeMediaFile(String desc, String value) {
        // Deletes the game-prefixed entry first; when desc is that same name, the old row is
        // removed and a fresh row is inserted below.
        clearCodeFiles(false);
        OutputStream outputStream = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, desc);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //存放到公共的Alarms目录
                values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
            }
            Context context = AlContext.appContext();
            // An existing row with the same display name is reused; otherwise a new audio row is
            // inserted, and a null insert ends in false.
            Uri uri = findMediaUri(context, desc);
            if (uri == null) {
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // Mode wt truncates first, so shorter new text leaves no trailing bytes from the
                // old entry.
                outputStream = context.getContentResolver().openOutputStream(uri, "wt");
                if (outputStream != null) {
                    outputStream.write(value.getBytes(StandardCharsets.UTF_8));
                    // True is returned once the bytes are written; the stream is closed in
                    // finally, where a close failure is only logged.
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
        return false;
    }

    public static void clearCodeFiles(boolean canDelete) {
        // With canDelete false only the game-prefixed name is removed; with true the shared
        // codeFileName goes too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (canDelete) {
                deleteMusicFile(codeFileName);
            }
            deleteMusicFile(gameCodeFileName);
        } else {
            if (canDelete) {
                deleteMediaUri(codeFileName);
            }
            deleteMediaUri(gameCodeFileName);
        }
    }

    /**
     * Same as saveCodeWhenEnabled but without the config-flag and offline checks.
     */
    public static void saveCodeFile(String desc, String content){
        AlLog.d(content);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //API29以下使用音乐目录下的文件
            if (isPermissionDeclared("android.permission.WRITE_EXTERNAL_STORAGE")
                    && AlChecker.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                writeMusicFile(desc, content);
            }
        } else {
            //API29及以上通过MediaStore存储
            writeMediaFile(desc, content);
        }
    }

    public static Uri findMediaUri(Context context, String mediaName) {
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Matches DISPLAY_NAME exactly and uses only the first matching row, whose id is
            // appended to the audio content URI. Returns null when nothing matches, the cursor is
            // null or the query throws.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{mediaName}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                AlLog.e("authCodepath:" + cursor.getString(pathIndex));
                long id = cursor.getLong(columnIndex);
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void writeMusicFile(String mediaName, String value) {
        // Removes the game-prefixed file before writing, so writing under that name deletes the
        // file and recreates it.
        clearCodeFiles(false);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), mediaName);
        SdkFileIO.write(file, value);
    }

    public static void deleteMediaUri(String mediaName) {
        Context context = AlContext.appContext();
        Uri uri = findMediaUri(context, mediaName);
        if (uri != null) {
            //删除uri所在文件
            try {
                // Removes only the first matching row per call; the row count is logged, and
                // errors are logged and swallowed.
                int deletedRows = context.getContentResolver().delete(uri, null, null);
                AlLog.e(deletedRows > 0 ? "success > 0" : "failed");
            } catch (Exception e) {
                AlLog.e(e.toString());
            }
        } else {
            AlLog.e("uri == null");
        }
    }

    public static void deleteMusicFile(String mediaName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), mediaName);
        // Removal is left to SdkFileIO.rm, with no existence check first.
        SdkFileIO.rm(file);
    }

}

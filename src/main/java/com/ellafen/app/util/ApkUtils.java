/*
 * Opens a downloaded APK in the system installer through a FileProvider content URI, and deletes
 * an APK by its path.
 */
package com.ellafen.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {

    /**
     * 打开安装包，调起系统安装
     */
    public static void openFile(Context context, File file) {
        // The authority is the package name plus .fileprovider, which FileProvider requires to
        // match the declared provider.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a non-Activity context; the read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 删除安装包
     */
    public static void deleteApk(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}

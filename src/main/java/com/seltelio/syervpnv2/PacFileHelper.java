/*
 * Makes sure a PAC file exists in the app's private storage and returns its location. On the first
 * call the bundled asset is copied to files/config/trojan/pac.txt. Later calls find the file and
 * return it without copying. getPacFilePath goes through the same check, so any path it returns
 * has had a copy attempted.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PAC文件管理类
 * 负责将assets目录中的pac.txt复制到应用私有目录
 */
public class PacFileHelper {

    private static final String TAG = "PacFileHelper";
    /**
     * The name includes a subfolder. It serves both as the asset path and as the path under
     * config, which is why the parent folder is created before the copy.
     */
    private static final String PAC_FILE_NAME = "trojan/pac.txt";
    private static final String PAC_DIR_NAME = "config";

    /**
     * 确保PAC文件存在，如果不存在则从assets复制
     * @param context 上下文
     * @return PAC文件对象
     */
    public static File ensurePacFile(Context context) {
        Context appContext = context.getApplicationContext();
        File pacDir = new File(appContext.getFilesDir(), PAC_DIR_NAME);
        if (!pacDir.exists() && !pacDir.mkdirs()) {
            Log.e(TAG, "Failed to create pac directory: " + pacDir.getAbsolutePath());
        }

        File pacFile = new File(pacDir, PAC_FILE_NAME);

        // 如果文件已存在，直接返回
        if (pacFile.exists()) {
            // An existing file is returned untouched, so a changed asset does not replace an
            // earlier copy.
            Log.d(TAG, "PAC file already exists: " + pacFile.getAbsolutePath());
            return pacFile;
        }

        // 文件名带子目录，需先创建其父目录
        File pacParent = pacFile.getParentFile();
        if (pacParent != null && !pacParent.exists()) {
            pacParent.mkdirs();
        }

        // 从assets复制文件
        try (InputStream in = appContext.getAssets().open(PAC_FILE_NAME);
             OutputStream out = new FileOutputStream(pacFile)) {

            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            Log.i(TAG, "PAC file copied to: " + pacFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy PAC file", e);
        }

        // The same File is returned whether or not the copy succeeded.
        return pacFile;
    }

    /**
     * 获取PAC文件的绝对路径
     * @param context 上下文
     * @return PAC文件路径
     */
    public static String getPacFilePath(Context context) {
        return ensurePacFile(context).getAbsolutePath();
    }
}

/*
 * Helpers for text files in the app's private files directory, addressed by name. Every method
 * first rejects a null context or a null or blank name, returning false or an empty string instead
 * of throwing. Writes and reads use UTF-8, and failures during them are printed and reported the
 * same way.
 */
package com.seltelio.syervpnv2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class TxtFileUtil {

    // 保存内容到文件（覆盖）
    public static boolean save(Context context, String fileName, String content) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return false;
        }

        try {
            File file = new File(context.getFilesDir(), fileName);

            // Passing false truncates any existing content.
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
                // A null content throws here; the exception is caught and the method returns
                // false.
                fos.write(content.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally {
                fos.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 追加内容到文件（不覆盖）
    public static boolean append(Context context, String fileName, String content) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return false;
        }

        try {
            File file = new File(context.getFilesDir(), fileName);

            // Passing true writes at the end of the file and creates the file if it is absent.
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally {
                fos.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 读取文件内容；文件不存在返回空字符串
    public static String read(Context context, String fileName) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return "";
        }

        try {
            File file = new File(context.getFilesDir(), fileName);

            if (!file.exists()) {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
            );

            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so "a\r\nb" comes back as "a\nb\n", and a
                // file without a final newline gains one.
                sb.append(line).append("\n");
            }

            reader.close();
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 判断文件是否存在
    public static boolean exists(Context context, String fileName) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return false;
        }

        File file = new File(context.getFilesDir(), fileName);
        // Returns false for a directory with this name.
        return file.exists() && file.isFile();
    }

    // 删除文件
    public static boolean delete(Context context, String fileName) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return false;
        }

        File file = new File(context.getFilesDir(), fileName);

        if (!file.exists()) {
            // A missing file already counts as deleted.
            return true;
        }

        return file.delete();
    }

    // 获取文件绝对路径
    public static String getPath(Context context, String fileName) {
        if (context == null || fileName == null || fileName.trim().isEmpty()) {
            return "";
        }

        // Only builds the path; the file does not need to exist.
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }
}

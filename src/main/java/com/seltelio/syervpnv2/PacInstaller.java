/*
 * Copies the bundled pac.txt asset into app-private storage once and reports where that file
 * lives. installIfNeeded checks a boolean in the "pac_installer" preferences and then takes a
 * class-wide lock. Under the lock it either adopts a non-empty file already on disk, or streams
 * the asset into a temporary file and renames it over the target. Completion is recorded only
 * after one of those two paths.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 一次性安装 pac.txt：
 * - 首次运行：拷贝 assets/pac.txt -> files/pac/pac.txt
 * - 后续运行：直接使用已存在的 files/pac/pac.txt（不覆盖）
 */
public final class PacInstaller {
    private static final String PREF = "pac_installer";
    private static final String KEY_DONE = "pac_copied";

    private PacInstaller() {}

    /**
     * Only builds the path files/pac/pac.txt and creates nothing, so the returned file may not
     * exist yet.
     */
    public static File getPacFile(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "pac");
        return new File(dir, "pac.txt");
    }

    public static void installIfNeeded(Context ctx) {
        Context appCtx = ctx.getApplicationContext();

        SharedPreferences sp = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        boolean done = sp.getBoolean(KEY_DONE, false);
        // This is a fast path taken without the lock. The same check is repeated under the lock
        // because another thread may finish the install between this read and entering the block.
        if (done) return;

        synchronized (PacInstaller.class) {
            // Double-check
            done = sp.getBoolean(KEY_DONE, false);
            if (done) return;

            File pac = getPacFile(appCtx);
            File parent = pac.getParentFile();
            // If the directory cannot be made, the flag stays false, so the next call tries again.
            if (!parent.exists() && !parent.mkdirs()) {
                return;
            }

            // 如果目标已存在且非空，则直接标记完成，后续不再覆盖
            if (pac.exists() && pac.length() > 0) {
                sp.edit().putBoolean(KEY_DONE, true).apply();
                return;
            }

            // 拷贝 assets 的默认 pac.txt 初次安装
            File tmp = new File(parent, "pac.txt.tmp");
            // The asset is written to pac.txt.tmp first, so a half-copied asset never sits at the
            // target path. On any exception the catch deletes the temporary file and leaves the
            // flag unset, so a later call retries.
            try (InputStream is = appCtx.getAssets().open("pac.txt");
                 FileOutputStream fos = new FileOutputStream(tmp, false)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) >= 0) {
                    fos.write(buf, 0, n);
                }
                fos.flush();
                // 替换目标文件
                if (pac.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    pac.delete();
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.renameTo(pac);

                sp.edit().putBoolean(KEY_DONE, true).apply();
            } catch (Exception ignore) {
                // 静默失败，清理临时文件
                if (tmp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            }
        }
    }
}

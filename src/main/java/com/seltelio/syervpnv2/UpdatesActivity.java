/*
 * Checks a remote server for a newer app build and lets the user open its download link. onCreate
 * binds the views and starts get_update on a worker thread. That thread sends an encrypted request
 * over a TCP socket and reads a newline-terminated hex reply. It decrypts the reply with a
 * one-time password sent inside that request, then posts message 88, 89 or 90 to a main-looper
 * Handler that swaps the visible views. When an update exists, the reply's URL is stored in
 * update_url before message 89 is posted, and the button shown for 89 opens that URL. httpDown and
 * InstallApk download a file over HTTP into the external cache and hand it to the package
 * installer, while load reads the socket key from app-private storage.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.seltelio.aestools.AesHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class UpdatesActivity extends AppCompatActivity {
    private ImageView back;
    private ProgressBar up_load;
    private AppCompatImageView okImage, updateOkImage;
    private AppCompatTextView okText, updateOkText;
    private AppCompatButton upbtn;
    /**
     * Written only by the worker thread, just before message 89 is posted. upbtn becomes visible
     * only when 89 is handled, so a click always sees the URL from the reply.
     */
    private String update_url = "";

    /**
     * Runs off the UI thread because it does blocking socket I/O. It reports its outcome only
     * through handler messages, so it never touches views directly.
     */
    private Runnable get_update = new Runnable() {
        @Override
        public void run() {
        String socket_key = load("key");//读取socket密钥
        String save_password = PasswordUtils.getPsw(32);//获取一个新密码，随请求发送，用于解密服务器的回复
        Socket socket = null;
        try {
            socket = new Socket(Config.server_host,26030);
            socket.setSoTimeout(4000);//服务器不回复时4秒后读取失败
            // Besides the fixed code and version strings, the request carries the fresh password,
            // so the server can encrypt its reply with a key this thread already holds.
            JSONObject request = new JSONObject();
            request.put("type", "updateapp");
            request.put("code", "15");
            request.put("version", "1.15");
            request.put("password", save_password);
            String encrypted = RsaTools.encrypt(request.toString(), socket_key);//使用socket密钥进行加密
            // The request ends with a newline, the same framing the read loop below expects for
            // the reply.
            socket.getOutputStream().write((encrypted + "\n").getBytes());
            InputStream inputStream = socket.getInputStream();
            // The buffer holds 24576 bytes. A longer reply makes put throw
            // BufferOverflowException, which ends in the catch block as message 90.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 24);//初始化一个缓冲区去接收数据,要求远小于缓存极限
            byteBuffer.clear();//重置,使得position=0,limit=limit.
            byte[] data = new byte[1500];//默认以太网的mtu是1500
            int len = 0;//从输入流中将内容读取到buf字节数组中，并返回读取的字节数
            while (true) {
                // 一直读取，直到收到换行符或到达输入流末尾(-1)
                if (len != -1) {
                    len = inputStream.read(data);
                    if (len <= 0) {
                        continue;
                    }
                    byteBuffer.put(data, 0, len);
                    if (data[len - 1] != '\n') {
                        continue;
                    }
                }
                byteBuffer.flip();//读写转换，limit=position,position=0
                String bin = new String(byteBuffer.array(), 0, byteBuffer.limit());//真正接收的数据,是16进制文本
                byte[] bin1 = HexUtil.parseHexString(bin);//16进制编码转了2进制编码
                // The key is the password generated for this request, so only a reply encrypted
                // for this request decrypts. Any other reply throws and becomes message 90.
                byte[] decrypt = AesHelper.decrypt(bin1, save_password);
                String business = new String(decrypt, 0, decrypt.length, "utf-8");
                JSONObject reply = new JSONObject(business);
                // A missing "up" field throws JSONException, which also leads to message 90.
                boolean hasup=reply.getBoolean("up");
                if(!hasup){
                    Message message = new Message();
                    message.what = 88;
                    handler.sendMessage(message);
                    break;
                }else{
                    //发送更新地址
                    update_url=reply.getString("udurl");
                    Message message = new Message();
                    message.what = 89;
                    handler.sendMessage(message);
                    break;
                }
            }
        } catch (Exception e) {
            //检查失败，通知界面
            Message message = new Message();
            message.what = 90;
            handler.sendMessage(message);
        } finally {
            // Closing in finally releases the socket on every path, including both break exits and
            // exceptions.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        }
    };

    /**
     * httpDown starts its own thread, so running this Runnable returns at once.
     */
    private Runnable download = new Runnable() {
        @Override
        public void run() {
            httpDown(( "http://203.0.113.1/app.apk"));
        }
    };
    /**
     * Bound to the main looper so that view changes run on the UI thread even though messages come
     * from the worker. 88 means no update, 89 means an update is available and 90 means the check
     * failed; every case hides the spinner.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 88:
                    up_load.setVisibility(View.GONE);
                    okImage.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.VISIBLE);
                    break;
                case 89:
                    up_load.setVisibility(View.GONE);
                    updateOkImage.setVisibility(View.VISIBLE);
                    updateOkText.setVisibility(View.VISIBLE);
                    upbtn.setVisibility(View.VISIBLE);
                    break;
                case 90:
                    up_load.setVisibility(View.GONE);
                    Toast.makeText(UpdatesActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);
        // On API 35 and above the layout draws behind the system bars. The listener resizes
        // update_bars_top to the status bar height: an inset top of 63 px gives that view a height
        // of 63 px. It returns the insets unconsumed, so other views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.update_bars_top), (v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = bars.top;
                v.setLayoutParams(layoutParams);
                return windowInsets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(getWindow(), decorView);
            if (insetsController != null) {
                // 状态栏使用浅色文本/图标
                insetsController.setAppearanceLightStatusBars(false);
            }

        }
        back = findViewById(R.id.updates_back);
        up_load = findViewById(R.id.updates_loadsf);
        okImage = findViewById(R.id.succed_oks);
        updateOkImage = findViewById(R.id.update_oks);
        okText = findViewById(R.id.succed_ok_text);
        updateOkText = findViewById(R.id.update_ok_text);
        upbtn = findViewById(R.id.update_ok_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Started only after all findViewById calls, because handleMessage dereferences those
        // fields. Starting it earlier could let a fast reply reach null views.
        new Thread(get_update).start();
        upbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The BROWSABLE category limits the VIEW intent to apps that can open links,
                // typically a browser, which handles the download URL.
                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(update_url));
                startActivity(intent);
            }
        });
    }

    /**
     * Downloads on a new thread. The file name is the last path segment of the final URL, and the
     * file is stored in the app's external cache. Only an HTTP 200 response is copied, after which
     * install runs on the UI thread.
     */
    private void httpDown(final String httpUrl) {
        new Thread() {
            @Override
            public void run() {

                HttpURLConnection urlConnection = null;
                FileOutputStream fileOutput = null;
                try {
                    URL url = new URL(httpUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Charset", "utf-8");
                    urlConnection.connect();
// 获取文件的名字
                    String file = urlConnection.getURL().getFile();
                    // Takes the text after the last '/': a URL file part of "/dl/app.apk" gives
                    // "app.apk".
                    String fileName = file.substring(file.lastIndexOf(File.separatorChar) + 1);
// 设置文件存放的位置
                    File filePath = Environment.getExternalStorageDirectory();
                    // Path is captured here and reused in the UI callback to rebuild the full file
                    // path passed to InstallApk.
                    String Path = getApplication().getExternalCacheDir().getAbsolutePath();
                    File file1 = new File(Path, fileName);//这里是真正存储的位置
                    System.out.println(Path);
                    System.out.println(fileName);
                    fileOutput = new FileOutputStream(file1);
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
// 获取文件的大小
                        int fileSize = urlConnection.getContentLength();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        byte[] buffer = new byte[1024];
                        int len = 0;
// 读取 - - > 写入的循环
                        while ((len = bufferedInputStream.read(buffer)) != -1) {
// 把文件读取到的内容, 写入到本地的SD中
                            fileOutput.write(buffer, 0, len);
                        }
// 关闭资源
                        fileOutput.close();
                        inputStream.close();
                        bufferedInputStream.close();
// Toast提示文件下载完成
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("下载完成");
                                Toast.makeText(UpdatesActivity.this, "下载完成!", Toast.LENGTH_SHORT).show();
                                InstallApk(UpdatesActivity.this, Path + "/"+fileName);
                                System.out.println(Path + "/"+fileName);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures are only printed; the user gets no message for a failed download.
                    e.printStackTrace();
                } finally {
                    // 出错或非200时也关闭文件并断开连接
                    try {
                        if (fileOutput != null) {
                            fileOutput.close();
                        }
                    } catch (IOException ignored) {
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the public Downloads path when external storage is mounted, otherwise an empty
     * string.
     */
    public String getDownloadDirectory() {
        String path = "";
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return path;
    }

    /**
     * Does nothing if the file is missing. getUriForFile needs a FileProvider registered under the
     * package name plus ".fileprovider" whose paths cover the file, otherwise it throws
     * IllegalArgumentException. The read grant lets the installer open the content URI.
     */
    private void InstallApk(Context context, String filePath) {
        File fileIns = new File(filePath);
        if (fileIns.exists()) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileIns), "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }
    /**
     * Logs when the file is missing but still builds and starts the VIEW intent, using a plain
     * file: URI rather than a FileProvider one.
     */
    private void installApk(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e("apk", "Apk file not found");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(file);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Reads an app-private file and joins its lines without separators, so "ab" and "cd" on two
     * lines return "abcd". An IOException, including a missing file, is swallowed, and whatever
     * was read so far is returned.
     */
    public String load(String filename) {
        StringBuilder str = new StringBuilder();
        FileInputStream inputStream = null;
        BufferedReader br = null;
        try {
            inputStream = this.openFileInput(filename);
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                str.append(line);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {

            }
        }
        return str.toString();
    }
}

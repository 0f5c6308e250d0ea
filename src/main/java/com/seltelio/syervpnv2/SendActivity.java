/*
 * Shows a customer-support chat and exchanges messages with the server over short-lived TCP
 * connections. onCreate restores the history from the private file "messager" and binds it to the
 * list. That file is cleared after more than five days away, and a greeting is shown when it holds
 * nothing. onStart launches a polling thread that asks the server for new messages, pausing 2 s
 * between polls, while the screen is marked visible; each tap on the send button runs a one-shot
 * thread that sends the input text. Both threads swap in an extended copy of messager_list under
 * the activity's lock, write it back to the file and post code 50001 so uiHandler rebinds the list
 * on the main thread. onDestroy records the time that the five-day check reads.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendActivity extends AppCompatActivity {

    private AppCompatImageView back;
    private AppCompatEditText send_input;
    private AppCompatTextView send_btn;
    private SharedPreferences share;
    private SharedPreferences.Editor shareed;
    private LoadDialog loadDialog;
    private ListView messageList;
    /**
     * Chat history as a JSON array of objects with "type" and "content". Apart from onCreate, it
     * is only reassigned to a new array, never changed in place, so an adapter holding the old
     * array never sees changes from another thread.
     */
    private JSONArray messager_list = null;
    /**
     * Seconds since the epoch, saved under "last" by the most recent onDestroy; 0 means no time
     * was stored yet.
     */
    private long last_time = 0;
    /**
     * Text from the "messager" intent extra, put into the input box at the end of onCreate.
     */
    private String gets_messgaer = "";
    /**
     * Polling thread started by onStart; kept so a second onStart does not start another while
     * this one is alive.
     */
    private Thread read_messdager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_activity);

        Window windows = getWindow();
        // Light status bar background with dark icons on every version; the branch below adds
        // edge-to-edge layout on Android 15 and later.
        windows.setStatusBarColor(Color.parseColor("#FFFFFF"));
        View view = windows.getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            //适用Android15及以上系统
            WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
            //顶部占位高度设为状态栏高度
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.send_bars_top), (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // The placeholder view takes exactly the status bar's top inset, for example 24 px
                // of inset gives a 24 px tall placeholder, so content starts below the bar.
                params.height = bars.top;
                v.setLayoutParams(params);
                return insets;
            });
            //状态栏使用深色图标
            View decorView = getWindow().getDecorView();
            final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            if (insetsController != null){
                insetsController.setAppearanceLightStatusBars(true);
            }
        }

        Intent intent = getIntent();
        if(intent != null){
            gets_messgaer = intent.getStringExtra("messager");
        }

        send_input = findViewById(R.id.send_inputs);
        send_btn = findViewById(R.id.send_btns);
        back = findViewById(R.id.send_back);
        share = getSharedPreferences("account", Context.MODE_PRIVATE);
        shareed = share.edit();
        last_time = share.getLong("last",0);
        // Resets the "messager_length" preference to "0" each time the screen opens; commit writes
        // synchronously.
        shareed.putString("messager_length","0");
        shareed.commit();

        // Clears the saved history when the last visit is more than 432000 s (five days) ago. For
        // example, last = 1000000 and now = 1500000 gives 500000 > 432000, so the file is emptied.
        // last_time == 0 skips the check when no visit was recorded.
        if(((System.currentTimeMillis() / 1000) - last_time) > (5 * 24 * 60 * 60) & last_time != 0){
            save("messager","");
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Dialog is built with its message and made non-cancelable here.
        loadDialog = new LoadDialog(this,R.style.BlueAlertDialog);
        loadDialog.setMessager("发送消息..");
        loadDialog.setCancelable(false);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a separate thread because socket I/O is not allowed on the main
                // thread; two quick taps send the text twice.
                new Thread(send_messager).start();
            }
        });

        messager_list = new JSONArray();
        messageList = findViewById(R.id.send_list);
        JSONObject json = new JSONObject();
        try {
            json.put("type","robot");
            json.put("content","您好，我是星河客服，有什么可以帮助您的，请在这里提交留言。");
        } catch (JSONException e) {

        }
        String messager = load("messager");
        // Any stored text longer than one character is parsed. If parsing fails, messager_list
        // stays the empty array from above and no greeting is added. A stored "[]" also yields an
        // empty list without the greeting.
        if(messager.length() > 1){
            try {
                messager_list = new JSONArray(messager);
            } catch (JSONException e) {

            }
        }else{
            messager_list = new JSONArray();
            messager_list.put(json);
        }
        System.out.println("消息:" + messager_list.toString());
        MessagerAdapter adapter = new MessagerAdapter(SendActivity.this,messager_list,R.layout.customer_messager);
        messageList.setAdapter(adapter);
        //滚动到最后一条
        messageList.setSelection(messageList.getCount() - 1);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapt, View view, int i, long l) {

            }
        });

        send_input.setText(gets_messgaer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        iswindow = false;
        //保存最后一次时间
        if(shareed == null){
            share = getSharedPreferences("account", Context.MODE_PRIVATE);
            shareed = share.edit();
        }
        // Time is stored in seconds to match the five-day comparison in onCreate.
        shareed.putLong("last",(System.currentTimeMillis() / 1000));
        shareed.commit();
    }

    /**
     * Reads a private app file and joins its lines without separators. A missing file throws
     * FileNotFoundException, an IOException, so the result is then "", which callers treat as
     * "nothing stored".
     */
    public String load(String name) {
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = openFileInput(name);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return content.toString();
    }

    /**
     * Replaces the whole file with content, since MODE_PRIVATE does not append; write errors are
     * ignored, so a failed save leaves no trace.
     */
    public void save(String name,String content) {
        FileOutputStream out = null;
        BufferedWriter writer = null;
        try {
            out = openFileOutput(name, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(content);
            writer.close();
            out.close();
        } catch (IOException e) {

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }
    /**
     * Runs on the main thread. Both network threads post code 50001 after messager_list changes.
     * The handler then rebuilds the adapter from the current list, scrolls to the last entry and,
     * after a send, clears the input if it still holds the text sent (msg.obj).
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 50001:
                    MessagerAdapter adapter = new MessagerAdapter(SendActivity.this,messager_list,R.layout.customer_messager);
                    messageList.setAdapter(adapter);
                    messageList.setSelection(messageList.getCount() - 1);
                    // Poll updates carry no obj, so equals(null) is false and they never clear the
                    // input; only a send's own text does.
                    if(send_input.getText().toString().equals(msg.obj)){
                        send_input.setText("");
                    }
                    break;
            }
        }
    };

    /**
     * Loops until the activity is finishing or destroyed. Each pass while iswindow is true makes
     * one request on a fresh socket: 3 s connect timeout and 4 s read timeout. A timeout or any
     * other exception is printed and the loop continues.
     */
    private Runnable get_messager = new Runnable() {
        @Override
        public void run() {

            //发送数据
            InetSocketAddress socketAddress = null;
            // Contents of the private file "key", passed to RsaTools.encrypt with the request.
            String key = load("key");

            socketAddress = new InetSocketAddress(Config.server_host, 26030);
            //在这里处理网络
            while(!isDestroyed() & !isFinishing()){
                boolean s = false;
                try {
                    JSONArray ss = messager_list;
                    if(!(ss.getJSONObject(ss.length() - 1).getString("type").equals("me"))){
                        s = false;
                    }else{
                        s = true;
                    }
                } catch (JSONException e) {
                    s = false;
                }
                if(iswindow){
                    Socket localSocket = new Socket();
                    try {
                        localSocket = new Socket();
                        localSocket.setSoTimeout(4000);//4秒
                        localSocket.connect(socketAddress,3000);

                        JSONObject messager = new JSONObject();
                        messager.put("type","get_messager");
                        messager.put("session", UserConfig.session);
                        messager.put("models", android.os.Build.MODEL);
                        messager.put("fingerprint",android.os.Build.FINGERPRINT);
                        messager.put("android", getAndroidID());
                        messager.put("brand",android.os.Build.BRAND);
                        messager.put("manufacturer", android.os.Build.MANUFACTURER);
                        messager.put("device",android.os.Build.DEVICE);
                        messager.put("board",android.os.Build.BOARD);
                        // A fresh key and IV from AesGcmK are sent base64-encoded as "password"
                        // and "iv" with each request; the reply below is parsed directly as JSON.
                        SecretKey keys= AesGcmK.generateKey();
                        String key_pass = Base64.getEncoder().encodeToString(keys.getEncoded());
                        byte[] iv = AesGcmK.generateIV();
                        messager.put("password",key_pass);
                        messager.put("iv",Base64.getEncoder().encodeToString(iv));
                        String payload = RsaTools.encrypt(messager.toString(),key);
                        // Requests are newline-terminated, one request per connection.
                        localSocket.getOutputStream().write((payload + "\n").getBytes());
                        //解析验证结果
                        InputStream inputStream = localSocket.getInputStream();
                        ByteBuffer replyBuffer = ByteBuffer.allocate(65536);
                        replyBuffer.clear();
                        byte[] read_buf = new byte[1500];
                        int read = 0;
                        // Collects chunks of up to 1500 bytes until a chunk ends with '\n' or the
                        // stream ends. For example, a 3000-byte reply arriving as two 1500-byte
                        // chunks stops after the second if its last byte is '\n'. A reply over
                        // 65536 bytes throws BufferOverflowException, which the outer catch
                        // handles.
                        while(read != -1){
                            read = inputStream.read(read_buf);
                            if(read <= 0){
                                continue;
                            }
                            replyBuffer.put(read_buf,0,read);
                            if(read_buf[read - 1] == '\n'){
                                break;
                            }
                        }
                        replyBuffer.flip();
                        // Decodes the received bytes with the platform default charset, from the
                        // start of the backing array up to the flipped limit.
                        String messages = new String(replyBuffer.array(),0,replyBuffer.limit());
                        // The reply must be a JSON array of message objects; an empty array
                        // changes nothing and posts no update.
                        JSONArray json = new JSONArray(messages);
                        if(json.length() > 0){
                            // New messages are appended to a copy of the history on screen, which
                            // is what the file holds (or the greeting when it is empty). The list's
                            // adapter keeps the old array until 50001 sets the copy on the main thread.
                            synchronized (SendActivity.this){
                                JSONArray data = new JSONArray(messager_list.toString());
                                for (int i = 0;i<json.length();i++){
                                    data.put(json.getJSONObject(i));
                                }
                                messager_list = data;
                                // Saving inside the lock keeps the file matching the list just
                                // swapped in.
                                save("messager",messager_list.toString());
                            }
                            Message ms = new Message();
                            ms.what = 50001;
                            uiHandler.sendMessage(ms);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            localSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try{
                    // Pause of 2 s between polls, and between checks while the screen is hidden.
                    Thread.sleep(2000);
                }catch (InterruptedException e){

                }
            }
        }
    };

    private JSONArray now_array = null;
    /**
     * Sends the current input text once. Only a reply whose "state" is 200 adds a "me" entry; any
     * other state, or a failure, leaves the list and input unchanged with nothing shown.
     */
    private Runnable send_messager = new Runnable() {
        @Override
        public void run() {

            //发送数据
            InetSocketAddress socketAddress = null;
            String key = load("key");

            socketAddress = new InetSocketAddress(Config.server_host, 26030);
            //在这里处理网络
            Socket localSocket = null;
            try {
                localSocket = new Socket();
                localSocket.setSoTimeout(4000);//4秒
                localSocket.connect(socketAddress,3000);

                JSONObject messager = new JSONObject();
                // Text is read once so the same string goes in the request, the new entry and
                // msg.obj.
                String text = send_input.getText().toString();
                messager.put("type","send_messager");
                messager.put("messager",text);
                messager.put("session", UserConfig.session);
                messager.put("models", android.os.Build.MODEL);
                messager.put("fingerprint",android.os.Build.FINGERPRINT);
                messager.put("android", getAndroidID());
                messager.put("brand",android.os.Build.BRAND);
                messager.put("manufacturer", android.os.Build.MANUFACTURER);
                messager.put("device",android.os.Build.DEVICE);
                messager.put("board",android.os.Build.BOARD);
                String payload = RsaTools.encrypt(messager.toString(),key);
                localSocket.getOutputStream().write((payload + "\n").getBytes());
                //解析验证结果
                InputStream inputStream = localSocket.getInputStream();
                // Reply is read the same way as in the polling thread, but parsed as a single JSON
                // object.
                ByteBuffer replyBuffer = ByteBuffer.allocate(65536);
                replyBuffer.clear();
                byte[] read_buf = new byte[1500];
                int read = 0;
                while(read != -1){
                    read = inputStream.read(read_buf);
                    if(read <= 0){
                        continue;
                    }
                    replyBuffer.put(read_buf,0,read);
                    if(read_buf[read - 1] == '\n'){
                        break;
                    }
                }
                replyBuffer.flip();
                String messages = new String(replyBuffer.array(),0,replyBuffer.limit());
                JSONObject reply = new JSONObject(messages);
                if(reply.getInt("state") == 200){
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("type","me");
                        // The entry holds the text that was sent.
                        entry.put("content",text);
                    } catch (JSONException e) {

                    }
                    synchronized (SendActivity.this){
                        JSONArray data = new JSONArray(messager_list.toString());
                        data.put(entry);
                        messager_list = data;
                        Message ms = new Message();
                        ms.what = 50001;
                        ms.obj = text;
                        // The message is posted before saving, but the handler reads
                        // messager_list, already replaced above, so it shows the new entry.
                        uiHandler.sendMessage(ms);
                        save("messager",messager_list.toString());
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (localSocket != null) {
                    try {
                        localSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Returns the device's ANDROID_ID setting, or "" when the setting yields null, so the request
     * field always holds a string.
     */
    public String getAndroidID() {
        String ANDROID_ID = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return ANDROID_ID != null ? ANDROID_ID : "";
    }
    /**
     * Visibility flag read by the polling thread; polls only happen while it is true.
     */
    private boolean iswindow = false;
    @Override
    protected void onRestart() {
        super.onRestart();
        iswindow = true;

    }
    @Override
    protected void onStart() {
        super.onStart();
        iswindow = true;

        // One poll thread per screen: it lives until the screen is finishing or destroyed.
        if(read_messdager == null || !read_messdager.isAlive()){
            read_messdager = new Thread(get_messager);
            read_messdager.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling requests while the screen is paused; the thread keeps sleeping and
        // checking.
        iswindow = false;
    }

}

/*
 * Shows two device slots for the logged-in account, this device and one other, and lets the user
 * remove the other one. onCreate starts load_decive on a worker thread. It sends an RSA-encrypted
 * JSON request to Config.server_host on port 26030 and decrypts the hex reply with a per-request
 * AES secret. It then stores the list in save_device and posts 1800 to h1, which fills the slot
 * views on the main thread. Tapping the other slot opens a details dialog whose delete action runs
 * remove_decive. Its 8800 success message reloads the list. The fields other_login, system_types,
 * version_valuess and time_value are written by the 1800 handler and read by the slot's click
 * listener.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.seltelio.aestools.AesHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends AppCompatActivity {



    private ImageView back;
    private SharedPreferences share;
    private SharedPreferences.Editor shareed;

    //获取当前设备列表
    private LinearLayoutCompat liner;
    private ProgressBar loadpro;

    private AppCompatImageView other_device_icon;
    private AppCompatTextView other_device_lable;

    private AppCompatImageView main_device_icon;
    private AppCompatTextView main_device_lable;
    private LoadDialog loadg;
    private LinearLayoutCompat other_bar;
    /**
     * Set to true only when a two-entry list has a non-main entry, and reset to false before each
     * reload after a removal. The other slot's click listener uses it to choose between the
     * details dialog and the "no device" notice.
     */
    private boolean other_login=false;
    //其他系统
    private String  system_types="";
    /**
     * Release name of the other device, derived from its andversion field by the 1800 handler, for
     * example "33" becomes "13". It stays "" for unmapped values.
     */
    private String version_valuess="";
    /**
     * Last login time of the other device as formatted text, set only by the 1800 handler for a
     * non-main entry.
     */
    private String time_value="";

    /**
     * Sends a delect_login request naming the other device by its label. It makes up to three
     * attempts, each on a fresh socket, and stops at the first reply it can parse. A refusal or
     * the third failure posts 0x10, which closes the loading dialog.
     */
    private Runnable remove_decive=new Runnable() {
        @Override
        public void run() {
            // Both runnables talk to the same server and port, and each one opens its own socket
            // per attempt.
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            Socket socket = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            int failures=0;
            // Any exception counts as one failed attempt. The loop ends when the count reaches 3.
            do {
                try {

                    socket = new Socket();
                    // A connect has 2 seconds and each read has 4. A timeout throws an IOException
                    // that counts as one failure.
                    socket.connect(inetSocketAddress,2000);
                    socket.setSoTimeout(4000);
                    //组包
                    JSONObject jshuanqu = new JSONObject();
                    String publicKey = load("key");

                        jshuanqu.put("session", UserConfig.session);
                        jshuanqu.put("models", Build.MODEL);
                        jshuanqu.put("fingerprint", Build.FINGERPRINT);
                        jshuanqu.put("android", getAndroidID());
                        jshuanqu.put("brand", Build.BRAND);
                        jshuanqu.put("manufacturer", Build.MANUFACTURER);
                        jshuanqu.put("device", Build.DEVICE);
                        jshuanqu.put("board", Build.BOARD);
                        jshuanqu.put("dtype", "android");
                        jshuanqu.put("type", "delect_login");
                        // The removed device is named by the text now shown in the other slot,
                        // which the 1800 handler set from that entry's models value.
                        jshuanqu.put("remove_lable",other_device_lable.getText().toString());
                        String jstr = jshuanqu.toString();
                        // The key text comes from the app-private file "key" through load(). If
                        // that file is missing it is "", and whatever RsaTools does with it either
                        // sends a request or throws into the failure count.
                        String encrypted = RsaTools.encrypt(jstr, publicKey);
                        outputStream = socket.getOutputStream();
                        // The trailing newline marks the end of the request, and the read loop
                        // below expects the reply to end the same way.
                        outputStream.write((encrypted+'\n').getBytes());         //发送数据
                        inputStream = socket.getInputStream();
                        byte[] raw = new byte[1500];
                        int size = 0;
                        ByteBuffer buffer=ByteBuffer.allocate(2048);
                        // Reads chunks until a chunk ends with '\n' or the stream ends. A reply
                        // longer than the 2048-byte buffer makes put throw
                        // BufferOverflowException, which the catch-all counts as a failure.
                        while (size != -1) {
                            size = inputStream.read(raw);
                            if(size>0) {
                                buffer.put(raw, 0, size);
                                if (raw[size - 1] == '\n')
                                    break;
                            }
                        }

                        // flip() sets the limit to the bytes written, so data holds exactly the
                        // received reply.
                        buffer.flip();
                        byte[] data = new byte[buffer.limit()];
                        buffer.get(data);
                        String str = new String(data, 0, data.length);
                       // Unlike the list reply, this reply is parsed as plain JSON without
                       // decryption. An empty reply makes the JSONObject constructor throw, which
                       // counts as a failure.
                       JSONObject reply=new JSONObject(str);
                       // Only state 200 counts as success and posts 8800. Any other state posts
                       // 0x10 and still ends the attempts.
                       if(reply.getInt("state")==200){
                           Message msg = new Message();
                           msg.what = 8800;
                           h1.sendMessage(msg);
                       }else h1.sendEmptyMessage(0x10);

                        System.out.println("删除设备的返回内容:" + str);
                        // Returning from inside try still runs the finally block, so this
                        // attempt's streams and socket are closed before run ends.
                        return;
                } catch (IOException e) {
                    failures++;
                    e.printStackTrace();
                } catch (JSONException e) {
                    failures++;
                    e.printStackTrace();
                }catch (Exception e){
                    failures++;
                }finally {
                    // Each attempt closes its own socket here. The next loop pass reassigns socket
                    // and the stream variables.
                    if (socket != null) {
                        try {
                            if (outputStream != null)
                                outputStream.close();
                            if (inputStream != null)
                                inputStream.close();

                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }

            }while (failures!=3);
            h1.sendEmptyMessage(0x10);



        }
    };


    /**
     * Loads the account's device list. It retries up to three times and stops early if the
     * activity is closing. Success stores the decrypted JSONArray and posts 1800, and a third
     * failure posts 0x10.
     */
    private Runnable load_decive=new Runnable() {
        @Override
        public void run() {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            Socket socket = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            // The secret is made once, before the loop, so every attempt sends and decrypts with
            // the same 32-character value.
            String psw = PasswordUtils.getPsw(32);
            int failures=0;
            boolean read_able=true;
            while(read_able){
                // Checked before each attempt. If the activity is finishing or destroyed the loop
                // ends without posting any message, so the handler never touches views of a closed
                // screen.
                if(isDestroyed()|isFinishing()){
                    break;
                }
                try {

                    socket = new Socket();
                    socket.connect(inetSocketAddress,2000);
                    socket.setSoTimeout(4000);
                    //组包
                    JSONObject jshuanqu = new JSONObject();
                    String publicKey = load("key");


                    jshuanqu.put("session", UserConfig.session);
                    jshuanqu.put("models", Build.MODEL);
                    jshuanqu.put("fingerprint", Build.FINGERPRINT);
                    jshuanqu.put("android", getAndroidID());
                    jshuanqu.put("brand", Build.BRAND);
                    jshuanqu.put("manufacturer", Build.MANUFACTURER);
                    jshuanqu.put("device", Build.DEVICE);
                    jshuanqu.put("board", Build.BOARD);
                    jshuanqu.put("dtype", "android");

                    // The AES secret travels inside the RSA-encrypted payload, and the server's
                    // hex reply is decrypted below with this same value.
                    jshuanqu.put("secrt", psw);
                    jshuanqu.put("type", "device");
                    String jstr = jshuanqu.toString();
                    String encrypted = RsaTools.encrypt(jstr, publicKey);
                    outputStream = socket.getOutputStream();
                    outputStream.write((encrypted+'\n').getBytes());         //发送数据
                    inputStream = socket.getInputStream();
                    byte[] raw = new byte[1500];
                    int size = 0;
                    ByteBuffer buffer=ByteBuffer.allocate(2048);
                    while (size != -1) {
                        size = inputStream.read(raw);
                        if(size>0) {
                            buffer.put(raw, 0, size);
                            if (raw[size - 1] == '\n')
                                break;
                        }
                    }

                    buffer.flip();
                    byte[] data = new byte[buffer.limit()];
                    buffer.get(data);
                    String str = new String(data, 0, data.length);

                    // The reply is hex text. It is turned into bytes, AES-decrypted with psw and
                    // read as UTF-8 JSON. Any failure in these steps counts toward the three
                    // attempts.
                    byte[] nd_bytes = HexUtil.parseHexString(str);
                    byte[] bb_data = AesHelper.decrypt(nd_bytes,psw);
                    String json_data=new String(bb_data,"UTF-8");

                    // The field is written on this worker thread before sendMessage, and it is
                    // only read by the 1800 case after that message arrives.
                    save_device=new JSONArray(json_data);


                    Message msg=new Message();
                    msg.what=1800;
                    h1.sendMessage(msg);

                    // Ends the loop after one successful load. The finally block still runs first
                    // and closes the socket.
                    read_able=false;
                } catch (IOException e) {
                    failures++;
                } catch (JSONException e) {
                    failures++;
                }catch (Exception e){
                    failures++;
                }finally {
                    if (socket != null) {
                        try {
                            if (outputStream != null)
                                outputStream.close();
                            if (inputStream != null)
                                inputStream.close();

                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // The count only rises in the catch blocks, so three failed attempts, whether
                // consecutive or not, post 0x10 and stop the loop.
                if(failures==3){
                    Message msg=new Message();
                    msg.what=0x10;
                    h1.sendMessage(msg);
                    read_able=false;
                }
            }


        }
    };
    /**
     * Holds the last device list. Each entry has device_type, models, main and, for the two-entry
     * case, andversion and time. It stays null until the first successful load.
     */
    private   JSONArray save_device=null;
    /**
     * Bound to the main looper so the view updates run on the UI thread. Messages used: 8800 after
     * a removal, 1800 after a list load, 0x10 after a failed load or removal.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Also reached after the first load fails, when loadg is still null because it is
                // only created by a delete action.
                case 0x10:
                    loadpro.setVisibility(View.GONE);
                    if(loadg!=null) loadg.dismiss();
                    break;
                // The loading dialog stays up one more second, and the list is reloaded at the
                // same time so the slots show the state after removal.
                case 8800:
                    if(isDestroyed()|isFinishing()){

                    }else {
                        // new Handler() here binds to the main looper, because handleMessage runs
                        // on it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadg.dismiss();
                            }
                        },1000);
                        // Reset before the reload because a one-entry reply does not set
                        // other_login again, so the slot would otherwise still open the old
                        // device's details.
                        other_login=false;
                        new Thread(load_decive).start();
                    }
                    break;
                // Lists with any length other than 1 or 2 only reveal the list and hide the
                // spinner, and they leave the slot views as they were.
                case 1800:
                    if(isDestroyed()|isFinishing()){

                    }else {
                        liner.setVisibility(View.VISIBLE);
                        loadpro.setVisibility(View.GONE);

                        // With one entry, only a main entry changes the views. It shows the other
                        // slot as not logged in and marks the main slot as this device.
                        if (save_device.length() == 1) {
                            for (int i = 0; i < save_device.length(); i++) {
                                try {
                                    JSONObject jsonObject = save_device.getJSONObject(i);
                                    String device_type = jsonObject.getString("device_type");
                                    String object_models = jsonObject.getString("models");
                                    boolean isMain = jsonObject.getBoolean("main");

                                    if (isMain) {

                                        other_device_icon.setImageResource(R.drawable.devicefgz);
                                        other_device_lable.setText("未登录");


                                        main_device_icon.setImageResource(R.drawable.shoujisel);
                                        main_device_lable.setText("本机设备");
                                    }


                                } catch (JSONException e) {

                                }
                            }
                        }
                        // With two entries, each entry is read in turn. A missing key throws
                        // JSONException and skips the rest of that entry only.
                        if (save_device.length() == 2) {
                            for (int i = 0; i < save_device.length(); i++) {
                                try {
                                    JSONObject jsonObject = save_device.getJSONObject(i);
                                    String device_type = jsonObject.getString("device_type");
                                    String version = jsonObject.getString("andversion");
                                    // This runs for both entries, main included, so system_types
                                    // ends up set from the last entry whose type is "android".
                                    // Other types leave it unchanged.
                                    switch (device_type) {
                                        case "android":
                                            system_types = "安卓";
                                            break;
                                    }
                                    String version_values = "";
                                    // Maps the API level string to a release name, for example
                                    // "28" gives "9.0" and "32" gives "12L". "0" and unlisted
                                    // levels leave "".
                                    switch (version) {
                                        case "0":
                                            break;
                                        case "24":
                                            version_values = "7.0";
                                            break;
                                        case "25":
                                            version_values = "7.1.1";
                                            break;
                                        case "26":
                                            version_values = "8.0";
                                            break;
                                        case "27":
                                            version_values = "8.1";
                                            break;
                                        case "28":
                                            version_values = "9.0";
                                            break;
                                        case "29":
                                            version_values = "10";
                                            break;
                                        case "30":
                                            version_values = "11";
                                            break;
                                        case "31":
                                            version_values = "12";
                                            break;
                                        case "32":
                                            version_values = "12L";
                                            break;
                                        case "33":
                                            version_values = "13";
                                            break;
                                        case "34":
                                            version_values = "14";
                                            break;
                                        case "35":
                                            version_values = "15";
                                            break;
                                        case "36":
                                            version_values = "16";
                                            break;
                                        case "37":
                                            version_values = "17";
                                            break;
                                        case "38":
                                            version_values = "18";
                                            break;

                                    }
                                    String object_models = jsonObject.getString("models");
                                    boolean isMain = jsonObject.getBoolean("main");
                                    // The non-main entry fills the other slot and the fields the
                                    // details dialog reads.
                                    if (!isMain) {
                                        other_device_icon.setImageResource(R.drawable.shoujisel);
                                        other_device_lable.setText(object_models);
                                        version_valuess = version_values;
                                        other_login=true;
                                        String time_stamp=jsonObject.getString("time");
                                        // The time field holds seconds. Multiplying by 1000 gives
                                        // milliseconds for Date, and the result is formatted in
                                        // the device's default time zone.
                                        long timestamp = Long.parseLong(time_stamp);
                                        Date date = new Date(timestamp * 1000); // 乘以1000转换为毫秒
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String formattedDate = sdf.format(date);
                                        time_value=formattedDate;
                                        System.out.println("时间:"+time_stamp);

                                    }
                                    // The main entry only relabels the main slot. Its version and
                                    // time are not kept.
                                    if (isMain) {

                                        main_device_icon.setImageResource(R.drawable.shoujisel);
                                        main_device_lable.setText("本机设备");
                                    }

                                } catch (JSONException e) {

                                }
                            }
                        }
                    }
                    break;

            }
        }


    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Only on Android 15 and above does the layout draw under the status bar. The top spacer
        // then takes the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            //将该控件的高度设为状态栏高度
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.device_bars_top), (v, insets) -> {
                // The spacer view's height is set to the status bar's top inset, and the insets
                // are returned unchanged so other views still receive them.
                Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = statusBarInsets.top;
                v.setLayoutParams(layoutParams);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            // false asks for light status bar icons, which suits a dark top bar.
            if (insetsController != null) {
                // 参数为 true 表示状态栏图标和文字为深色（适用于浅色背景），false 表示为浅色（适用于深色背景）
                insetsController.setAppearanceLightStatusBars(false);
            }
        }
        back=findViewById(R.id.device_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                   finish();

            }
        });
        share=getSharedPreferences("account", Context.MODE_PRIVATE);
        shareed=share.edit();
        // A "login" value of 0 means no login. The dialog can only be left through its button,
        // which closes the screen, while the setup below and the list load still run.
        int is_login = share.getInt("login",0);
        if(is_login==0){
            BlueAlertDialog exit_dialog = new BlueAlertDialog(this, R.style.BlueAlertDialog);
            exit_dialog.setAlertTitle("账户提示");
            exit_dialog.setCancelable(false);
            exit_dialog.setAlertMessage("您还没有登录!请注册或登录");
            exit_dialog.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
                @Override
                public void onKnow() {

                    finish();

                }
            });
            exit_dialog.show();
        }
        //设备列表数据加载
         liner=findViewById(R.id.device_show_bar);
         loadpro=findViewById(R.id.devices_loadsf);

        other_device_icon=findViewById(R.id.other_device_ico);
        other_device_lable=findViewById(R.id.other_device_lable);
        main_device_icon=findViewById(R.id.main_device_ico);
        main_device_lable=findViewById(R.id.main_device_lable);
        other_bar=findViewById(R.id.other_device_bar);
        other_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The details dialog only opens after a two-entry list showed a non-main device.
                // Otherwise a plain notice is shown.
                if(other_login) {
                    DeviceInfoDialog did = new DeviceInfoDialog(DeviceActivity.this, R.style.BlueAlertDialog);
                    did.setLable(other_device_lable.getText().toString());
                    // Shows the type and release together, for example "安卓 13". If the version was
                    // unmapped only the type and a space remain.
                    did.setSystems(system_types+" "+version_valuess);
                    if(time_value!=null){
                        did.setLoginTime(time_value);
                    }

                    // did is captured by the listener so it can close the details dialog once the
                    // loading dialog is up.
                    did.setDelect(new DeviceInfoDialog.onDelectListener() {
                        @Override
                        public void onDelect() {

                            // Not cancelable, so the user cannot act again until the 8800 or 0x10
                            // handler dismisses it.
                            loadg=new LoadDialog(DeviceActivity.this, R.style.BlueAlertDialog);
                            loadg.setCancelable(false);
                            loadg.setMessager("正在移除设备");
                            loadg.show();
                            new Thread(remove_decive).start();
                            System.out.println("删除设备---------");
                            did.dismiss();
                        }
                    });

                    did.show();
                }else{
                    // A null listener on the button only leaves the notice to close itself, as far
                    // as this code shows.
                    BlueAlertDialog et=new BlueAlertDialog(DeviceActivity.this,R.style.BlueAlertDialog);
                    et.setAlertTitle("提示");
                    et.setAlertMessage("尚未有设备登录");
                    et.setKnowListener("知道了", null);
                    et.show();
                }


            }
        });

        // The first list load starts once every view field is assigned, because the 1800 and 0x10
        // handlers use them.
        new Thread(load_decive).start();




    }

    /**
     * Reads an app-private file and joins its lines with the line breaks removed. Both network
     * runnables use it to fetch the "key" text.
     */
    public String load(String str_filename) {
        FileInputStream input = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();

        try {
            // openFileInput throws FileNotFoundException, an IOException, when the file does not
            // exist, so a missing file yields "".
            input = this.openFileInput(str_filename);
            reader = new BufferedReader(new InputStreamReader(input));
            String linestr = "";
            while ((linestr = reader.readLine()) != null) {
                content.append(linestr);
            }

        } catch (IOException e) {
            // 读取失败时返回已读到的内容
        } finally {
            // The streams are closed only when the reader was created. After a failed open, input
            // is null and nothing needs closing.
            if (reader != null) {
                try {
                    reader.close();
                    input.close();
                } catch (IOException e) {


                }
            }

        }

        // After a read error this holds only the lines read before it.
        return content.toString();
    }


    /**
     * Returns the device's ANDROID_ID, or "" when the platform gives null, so the request JSON
     * always gets a string value.
     */
    public String getAndroidID() {
        // 获取 ANDROID_ID
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id != null) {
            return android_id;
        } else {
            return "";
        }
    }
}

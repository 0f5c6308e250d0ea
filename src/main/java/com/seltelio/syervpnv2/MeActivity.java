/*
 * Shows the account screen: it reads login state, user ID and expiry from the "account"
 * preferences and UserConfig, shows unread badges from Config, and sends each menu row to another
 * screen. Logging in goes through RegisterActivity via an activity-result launcher, which updates
 * the header when the result code is 200. Logging out runs a socket request on a worker thread
 * with up to three attempts. Its outcome is posted as a Message to a main-looper Handler, which
 * clears the stored account and returns to MainActivity. Static helpers format byte sizes and
 * timestamps.
 */
package com.seltelio.syervpnv2;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.view.Window;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two login flags are kept. is_login mirrors the stored "login" int at creation, while islogin is
 * the one the login/logout button checks. islogin also flips to true after a successful register
 * result.
 */
public class MeActivity extends AppCompatActivity {
    private AppCompatTextView messager_counts;
    private AppCompatImageView me_back;
    private AppCompatImageView user_tint;
    private AppCompatTextView username;
    private AppCompatTextView uuid_hint;
    private AppCompatTextView exper_time;

    private AppCompatTextView copy_uuid;

    private SharedPreferences share;
    private SharedPreferences.Editor shareed;

    private int login;

    private AppCompatTextView notice_counts;

    private LinearLayoutCompat player_item;

    private LinearLayoutCompat device_item;

    private LinearLayoutCompat reg_or_log;
    private LinearLayoutCompat repass;

    private LinearLayoutCompat shop_grade;

    private LinearLayoutCompat shared;
    private LinearLayoutCompat update_item;

    private LinearLayoutCompat notice_item;


    private LinearLayoutCompat leave;

    private AppCompatTextView version_text;
    private AppCompatButton out_login;

    /**
     * Created fresh on each logout click and dismissed by outLoginHandler, so it must exist before
     * any reply Message arrives.
     */
    private LoadDialog outloginload;

    private int is_login = 0;
    private boolean islogin = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity);
        Window window = getWindow();
        // The status bar colour and light-icon flag are applied on every API level; the block
        // below adds edge-to-edge handling only on Android 15 and later.
        window.setStatusBarColor(Color.parseColor("#FAFAFAFA"));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View topBar = findViewById(R.id.me_list_bar);
            View rootView = getWindow().getDecorView();
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), rootView);

            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(true);
            }
            // Edge-to-edge lets content draw under the status bar, so the top bar's top padding is
            // set to the status bar height. The insets are returned unconsumed so other views
            // still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
        // Registers this instance in ActivityManager.meA so other code can reach it.
        ActivityManager.meA = this;
        share = getSharedPreferences("account",Context.MODE_PRIVATE);
        shareed = share.edit();
        me_back = findViewById(R.id.me_back);

        me_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messager_counts = findViewById(R.id.me_messager_counts);
        notice_counts = findViewById(R.id.me_notices_counts);
        messager_counts.setVisibility(View.GONE);
        notice_counts.setVisibility(View.GONE);
        // Config.MessagerLength and NoticesLength must hold decimal integer text, because parseInt
        // throws on anything else. For example, "3" shows a badge reading 3, while "0" leaves the
        // badge hidden.
        if(Integer.parseInt(Config.MessagerLength) > 0)
        {
            messager_counts.setText(Config.MessagerLength);
            messager_counts.setVisibility(View.VISIBLE);
        }
        if(Integer.parseInt(Config.NoticesLength) > 0)
        {
            notice_counts.setText(Config.NoticesLength);
            notice_counts.setVisibility(View.VISIBLE);
        }

        version_text = findViewById(R.id.appme_version);
        version_text.setText("V1.15");
        out_login = findViewById(R.id.me_reg_or_log);
        out_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // islogin decides the action: when false, the login screen opens through the
                // result launcher; when true, a blocking dialog is shown and the logout request
                // runs off the UI thread, because Android rejects network calls on the main
                // thread.
                if(!islogin)
                {
                    Intent loginR = new Intent(MeActivity.this,RegisterActivity.class);
                    mStartForResult2ss.launch(loginR);
                }else{
                    outloginload = new LoadDialog(MeActivity.this,R.style.BlueAlertDialog);
                    outloginload.setCancelable(false);
                    outloginload.setMessager("正在退出账户");
                    outloginload.show();
                    new Thread(outlogin).start();
                }
            }
        });

        reg_or_log = findViewById(R.id.reg_or_logins);
        reg_or_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the button above, this row rereads the stored "login" flag on each click
                // rather than relying on islogin.
                if(share.getInt("login",0) == 1)
                {
                    Intent InfoActivity = new Intent(MeActivity.this,MeInfoActivity.class);
                    startActivity(InfoActivity);
                }else{
                    Intent meinfo = new Intent(MeActivity.this,RegisterActivity.class);
                    mStartForResult2ss.launch(meinfo);
                }
            }

        });
        repass = findViewById(R.id.repass_item);
        repass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(share.getInt("login",0) == 1)
                {
                    Intent repassAct = new Intent(MeActivity.this,RePassActivity.class);
                    startActivity(repassAct);
                }else{
                    BlueAlertDialog blueAlertDialog = new BlueAlertDialog(MeActivity.this,R.style.BlueAlertDialog);
                    blueAlertDialog.setAlertTitle("账户提示");
                    blueAlertDialog.setAlertMessage("您还没有登录!请先注册或登录账号");
                    blueAlertDialog.setKnowListener("知道了",null);
                    blueAlertDialog.show();
                }
            }
        });


        shop_grade = findViewById(R.id.shop_grade_item);
        shop_grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shopActivity = new Intent(MeActivity.this,ShopActivity.class);
                startActivity(shopActivity);
            }
        });

        shared = findViewById(R.id.shared_item);
        shared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareActivity = new Intent(MeActivity.this,ShareActivity.class);
                startActivity(shareActivity);
            }
        });

        leave = findViewById(R.id.leave_item);
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("account", Context.MODE_PRIVATE);
                long upload = prefs.getLong("upDate",0);
                long download =  prefs.getLong("dnDate",0);
                // UserConfig.expired is in seconds, so it is multiplied by 1000L to give the
                // milliseconds that ExcurrentTime expects. The L keeps the product in long
                // arithmetic.
                long passtime = UserConfig.expired * 1000L;
                // These session fields are set before the chat screen starts, so the values are in
                // place when it opens.
                Crisp.setUserNickname("用户:" + UserConfig.uuid);
                Crisp.setSessionString("version","1.15");
                Crisp.setSessionString("grade", UserConfig.grade);
                Crisp.setSessionString("expire", ExcurrentTime(passtime));
                Crisp.setSessionString("server", UserConfig.server_city);
                Crisp.setSessionString("mode","TCP模式");
                Crisp.setSessionString("username",share.getString("username","未注册"));
                Crisp.setSessionString("models", android.os.Build.MODEL);
                Intent chatIntent = new Intent(MeActivity.this,ChatActivity.class);
                startActivity(chatIntent);
            }
        });

        update_item = findViewById(R.id.update_item);
        update_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent updateActivity = new Intent(MeActivity.this,UpdatesActivity.class);
                startActivity(updateActivity);
            }
        });

        notice_item = findViewById(R.id.notice_item);
        notice_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent noticeActivity = new Intent(MeActivity.this,AmusementActivity.class);
                noticeActivity.putExtra("title","通知消息");
                noticeActivity.putExtra("load","https://www.app-site.example/notice");
                startActivity(noticeActivity);
            }
        });

        player_item = findViewById(R.id.player_item);
        player_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent playerActivity = new Intent(MeActivity.this,AmusementActivity.class);
                playerActivity.putExtra("title","其它版本下载");
                playerActivity.putExtra("load","https://www.app-site.example/links");
                startActivity(playerActivity);
            }
        });

        device_item = findViewById(R.id.device_item);
        device_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent deviceActivity = new Intent(MeActivity.this,DeviceActivity.class);
                startActivity(deviceActivity);
            }
        });


        username = findViewById(R.id.username_titles);
        user_tint = findViewById(R.id.username_tint);
        exper_time = findViewById(R.id.expler_titles);

        copy_uuid = findViewById(R.id.copy_uuid);
        copy_uuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // uuid_hint is assigned a few lines below; that works because the click can only
                // happen after onCreate has finished.
                copy(uuid_hint.getText().toString());
                Toast.makeText(MeActivity.this,"复制成功",Toast.LENGTH_LONG).show();
            }
        });

        uuid_hint = findViewById(R.id.uuids_titles);
        // Missing keys default to 0, so a fresh install reads as logged out and shows "ID:0".
        login = share.getInt("login",0);

        int uuid = share.getInt("uuid",0);
        uuid_hint.setText("ID:" + String.valueOf(uuid));
        is_login = login;
        // Both branches show the same expiry text; only the logged-in branch fills the username,
        // sets islogin and switches the button to its logout style.
        if (is_login == 0)
        {
            out_login.setText("注册/登录");
            out_login.setBackgroundResource(R.drawable.menu_login_btn);
            long passtime = UserConfig.expired * 1000L;
            exper_time.setText("到期时间:"+ExcurrentTime(passtime));
        }else{
            String uss = share.getString("username","");
            username.setText(uss);
            long passtime = UserConfig.expired * 1000L;
            exper_time.setText("到期时间:"+ExcurrentTime(passtime));
            islogin = true;
            out_login.setText("退出登录");
            out_login.setBackgroundResource(R.drawable.menu_oulogin_btn);
        }
        // Expiry is compared in whole seconds: if UserConfig.expired is later than the current
        // epoch second the active icon is shown, otherwise the expired icon is shown, including
        // when expired is 0.
        long startTime = System.currentTimeMillis() / 1000;
        long endtime = UserConfig.expired;
        if(endtime > startTime)
        {
            user_tint.setImageResource(R.drawable.weidaoqi);
        }else{
            user_tint.setImageResource(R.drawable.daoqi);
        }
    }

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the result API requires.
     */
    ActivityResultLauncher<Intent> mStartForResult2ss = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only result code 200 counts as a successful login, and the returned Intent must
                // then carry a "username" extra. Any other code, including a cancel, leaves the
                // screen unchanged.
                if (result.getResultCode() > 0 && result.getResultCode() == 200) {
                    String name = result.getData().getStringExtra("username");
                    username.setText(name);
                    out_login.setText("退出登录");
                    user_tint.setImageResource(R.drawable.weidaoqi);
                    out_login.setBackgroundResource(R.drawable.menu_oulogin_btn);
                    islogin = true;
                }
            });


    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Divides by 1024 twice to get megabytes and switches to gigabytes at 1024 MB. For example,
     * 5,242,880 bytes gives "5.00 MB", and 2,147,483,648 bytes gives 2048 MB, which becomes "2.00
     * GB".
     */
    public static String formatSize(long sizeLongs) {
        double mb = (double) sizeLongs / 1024 / 1024;// 转换成M
        if (mb < 1024) {
            return String.format("%.2f MB", mb);
        }
        double gb = mb / 1024;// 转换成G
        return String.format("%.2f GB", gb);
    }

    /**
     * Takes epoch milliseconds and formats them in the device's default time zone with minute
     * precision. A new formatter is built on each call, so no SimpleDateFormat instance is shared
     * between threads.
     */
    public static String  ExcurrentTime(long time)
    {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat currentDate  = new SimpleDateFormat("yyyy-MM-dd HH时mm分"); // 格式化格式
        String result = currentDate.format(time); // 格式化输出
        System.out.println("注册日期"+result);
        return result;
    }


    /**
     * Same as ExcurrentTime but with a date-only pattern using slashes.
     */
    public static String  ExcurrentTime2(long time)
    {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat currentDate  = new SimpleDateFormat("yyyy/MM/dd"); // 格式化格式
        String result = currentDate.format(time); // 格式化输出
        System.out.println("注册日期"+result);
        return result;
    }

    /**
     * Puts the text on the system clipboard as plain text, replacing the current primary clip.
     */
    public void copy(String content)
    {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("label",content);
        manager.setPrimaryClip(data);
    }

    /**
     * Bound to the main looper, so the worker thread's result is handled on the UI thread. Every
     * reply closes the dialog; only what == 200 logs out.
     */
    Handler outLoginHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed before the code is checked, so a 500 reply or a 404 after
            // all retries simply closes it and leaves the account untouched.
            outloginload.dismiss();
            if(msg.what == 200)
            {
                // Clears the stored credentials and sets "login" to 0. commit writes
                // synchronously, so the values are on disk before MainActivity starts with the
                // "reload" extra.
                share = getSharedPreferences("account",Context.MODE_PRIVATE);
                shareed = share.edit();
                shareed.putString("session","");
                shareed.putString("username","");
                shareed.putString("password","");
                shareed.putString("grade","");
                shareed.putLong("expire",0);
                shareed.putLong("reg_time",0);
                shareed.putInt("login",0);
                shareed.commit();
                UserConfig.can_connert = false;
                Intent intent = new Intent(MeActivity.this,MainActivity.class);
                intent.putExtra("reload",1);
                startActivity(intent);
                finish();
                // Also finishes the screen recorded in ActivityManager.connA, if one is set, so it
                // is not left open after logout.
                if(ActivityManager.connA != null)
                {
                    ActivityManager.connA.finish();
                }

            }
        }
    };

    /**
     * Sends one newline-terminated request line and reads one newline-terminated JSON reply
     * containing "state". A state of 200 is posted as 200 and any other state as 500. If all three
     * attempts fail with an exception, 404 is posted.
     */
    private Runnable outlogin  = new Runnable() {
        @Override
        public void run() {
            // Connecting waits at most 3 seconds and each read at most 4 seconds; a timeout
            // throws, and that attempt counts as failed.
            InetSocketAddress address = new InetSocketAddress(Config.server_host,26030);
            Socket connection = null;
            int     retry = 0;
            OutputStream out = null;
            InputStream in = null;
            do{
                try {
                    String server_recv = null;
                    connection = new Socket();
                    connection.connect(address,3000);
                    connection.setSoTimeout(4000);
                    JSONObject re = new JSONObject();
                    // The request JSON and the contents of the private file "key" are passed to
                    // RsaTools.encrypt, and its output is the line sent to the server.
                    String key = load("key");
                    re.put("session", UserConfig.session);
                    re.put("models", Build.MODEL);
                    re.put("fingerprint", Build.FINGERPRINT);
                    re.put("android",getAndroidID());
                    re.put("brand", Build.BRAND);
                    re.put("manufacturer", Build.MANUFACTURER);
                    re.put("device", Build.DEVICE);
                    re.put("board", Build.BOARD);
                    re.put("version",String.valueOf(Build.VERSION.SDK_INT));
                    re.put("dtype","android");
                    re.put("type","outlogin");
                    String server_send = RsaTools.encrypt(re.toString(),key);
                    out = connection.getOutputStream();
                    short len = 0;
                    byte[] buffer = new byte[1500];
                    String result =  server_send + "\n";
                    out.write(result.getBytes());
                    in = connection.getInputStream();
                    // The read count fits in a short because the read buffer holds 1500 bytes.
                    len = (short) in.read(buffer);
                    // The reply is gathered into 2048 bytes. A longer reply makes put throw, which
                    // the catch-all treats as a failed attempt.
                    ByteBuffer received = ByteBuffer.allocate(2048);
                    // read until the reply ends with a newline or the stream closes
                    while( len != -1)
                    {
                        if(len > 0)
                        {
                            received.put(buffer,0,len);
                            // Only the last byte of each chunk is checked for the newline. The
                            // loop stops on that byte or when read returns -1 at end of stream,
                            // and a zero-byte read simply reads again.
                            if(buffer[len-1] == '\n')
                            {
                                len = -1;
                            }else{
                                len = (short) in.read(buffer);
                            }
                        }else{
                            len = (short) in.read(buffer);
                        }
                    }
                    // flip sets the limit to the number of bytes written, so only the received
                    // bytes become the string, decoded with the platform default charset.
                    received.flip();
                    server_recv = new String(received.array(),0, received.limit());
                    JSONObject json = new JSONObject(server_recv);
                    int state = json.getInt("state");
                    if(state == 200)
                    {
                        Message message = new Message();
                        message.what = 200;
                        outLoginHandler.sendMessage(message);
                    }else{
                        Message message = new Message();
                        message.what = 500;
                        outLoginHandler.sendMessage(message);
                    }
                    // Returning still runs the finally block, which closes the streams and socket
                    // after a successful exchange.
                    return;
                } catch (IOException e) {

                } catch (JSONException e) {

                }catch (Exception e){

                }
                finally {
                    // retry is incremented in finally whether or not the attempt threw, so the
                    // loop makes exactly three attempts before giving up. The streams and socket
                    // are closed after each attempt.
                    retry ++;
                    if (connection == null) {
                        ;
                    } else {
                        try {
                            if(out != null) out.close();
                            if(in != null) in.close();
                            connection.close();
                          

                        } catch (IOException e) {

                        }
                    }
                }
            }while( retry != 3);
            // Reached only when every attempt ended in an exception.
            Message msgs = new Message();
            msgs.what = 404;
            outLoginHandler.sendMessage(msgs);

        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen the message badge is hidden once the count text is "0"; the
        // notice badge and the badge text are not refreshed here.
        if(Config.MessagerLength.equals("0"))
        {
            messager_counts.setVisibility(View.GONE);
        }
    }

    /**
     * Reads a file from the app's private storage and joins its lines without separators. A
     * missing or unreadable file gives an empty string, because the IOException is swallowed.
     */
    public String load(String fileName)
    {
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try{
            in = openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(in));
            String lines = "";
            while((lines = reader.readLine()) != null)
            {
                content.append(lines);
            }
        }catch (IOException e)
        {

        }finally {
            try{
                if(reader != null)
                {
                    reader.close();
                    in.close();
                }
            }catch (IOException e)
            {

            }
        }
        return content.toString();
    }

    public String getAndroidID() {
        // ANDROID_ID can be null, so it is turned into an empty string before it is put into the
        // request JSON.
        String androidid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidid == null) {
            androidid = "";
        }
        return androidid;
    }

}

/*
 * Shows the account menu: it reads the saved account from the "account" preferences, fills in the
 * ID or username, the membership expiry and the registration date, and wires each menu row to open
 * another screen. The register/logout button has two modes, chosen by islogin. When logged out, it
 * launches registration through mStartForResult2ss, and a successful result switches the screen to
 * logged-in mode. When logged in, it shows a blocking progress dialog and runs outlogin on a
 * background thread. outlogin sends an encrypted logout request over TCP and reports a code to
 * messageHandler on the main thread, which closes the dialog and, on success, clears the stored
 * account and returns to MainActivity.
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
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {
       private AppCompatButton reg_or_log;
       private AppCompatTextView user_uuids;
       private AppCompatTextView extime;
       private AppCompatTextView reg_time;
       private LinearLayoutCompat repass;
       private LinearLayoutCompat shares;
       /**
        * Created fresh on each logout click and dismissed by messageHandler, so it must be
        * assigned before the outlogin thread starts.
        */
       private LoadDialog outloginload;
       private LinearLayoutCompat device;
       private LinearLayoutCompat customer;
       private LinearLayoutCompat updates;
       private LinearLayoutCompat shopping;
       private LinearLayoutCompat going_player;
       private LinearLayoutCompat notice_going;
       private AppCompatImageView back;
       private ImageViewPlus img_tx;
       /**
        * Becomes true once the screen shows a logged-in account, either from the stored "login"
        * flag or from a registration result of 200; it decides whether the button registers or
        * logs out.
        */
       private boolean islogin=false;
       private SharedPreferences share;
       /**
        * Editor for the "account" preferences; messageHandler reopens both the preferences and the
        * editor before clearing the account.
        */
       private SharedPreferences.Editor shareed;
       /**
        * Numeric account ID from preferences; it is shown only on the logged-out display and only
        * when positive.
        */
       private int uuid=0;
        /**
         * Registration time from "reg_time", passed to the formatter as milliseconds with no
         * scaling, unlike the expiry, which is multiplied by 1000.
         */
        private long regc_time=0;
        /**
         * Snapshot of the "login" flag taken at the end of onCreate: 0 takes the logged-out
         * display and any other value takes the logged-in one.
         */
        private int is_login=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#333333"));
        // The light-status-bar flag asks the system to draw dark status bar icons over the grey
        // bar.
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // On API 35 and above, the decor background is painted the same grey so the area behind
        // the status bar matches it, and dark icons are requested again through the insets
        // controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View decorView = getWindow().getDecorView();
            decorView.setBackgroundColor(Color.parseColor("#333333")); // 设置背景颜色

// 适配 Android 15 的状态栏颜色
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(true); // 设置状态栏文本颜色为深色
            }
        }

        // 针对 Android 15 的状态栏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The content root is padded by the status bar height only; for example, a 63 px inset
            // gives top padding 63 and zero on the other sides. Returning the insets unconsumed
            // lets child views still receive them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(0, systemBars.top, 0, 0); // 给根布局设置顶部内边距
                return insets;
            });
        }

        System.out.println("开启了MENU");
        share=   getSharedPreferences("account", Context.MODE_PRIVATE);
        shareed=share.edit();
        // The uuid and registration time are read once here, so later preference changes are not
        // reflected until the activity is recreated.
        uuid = share.getInt("uuid",0);
        regc_time = share.getLong("reg_time",0);
        reg_or_log=findViewById(R.id.menu_reg_or_log);
        user_uuids  =findViewById(R.id.user_uuid);
        extime  =findViewById(R.id.user_extime);
        reg_time  =findViewById(R.id.user_retime);
        repass=findViewById(R.id.menu_repassword);
        shares=findViewById(R.id.app_share);//分享
        device=findViewById(R.id.menu_devices);
        customer=findViewById(R.id.customer_menu);
        updates=findViewById(R.id.menu_updates);
        // Each of these menu rows opens its screen with a plain startActivity and reads no result
        // back.
        customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(MenuActivity.this,SendActivity.class);
                startActivity(intent);
            }
        });
        updates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(MenuActivity.this,UpdatesActivity.class);
                startActivity(intent);
            }
        });
        device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(MenuActivity.this,DeviceActivity.class);
                startActivity(intent);
            }
        });
        shares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(MenuActivity.this,ShareActivity.class);
                startActivity(intent);
            }
        });

        img_tx = findViewById(R.id.login_imgs);
        repass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "login" flag is read fresh on every click instead of using is_login, and
                // only a stored value of exactly 1 opens the password change screen; any other
                // value shows a notice dialog with a single dismiss button.
                int logins=share.getInt("login",0);
                if(logins==1){
                    Intent intent=new Intent(MenuActivity.this,RePassActivity.class);
                    startActivity(intent);
                }else{
                    BlueAlertDialog mBlueAlertDialogs = new BlueAlertDialog(MenuActivity.this, R.style.BlueAlertDialog);
                    mBlueAlertDialogs.setAlertTitle("账户提示");//设置对话框的标题
                    mBlueAlertDialogs.setAlertMessage("您还没有登录!请注册或登录");//设置对话框显示的内容
                    mBlueAlertDialogs.setKnowListener("知道了", null);//设置按钮的文本和对应的事件
                    mBlueAlertDialogs.show();
                }

            }
        });




        reg_or_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When logged out, registration goes through the result launcher so a successful
                // return can refresh this screen. When logged in, the non-cancelable dialog blocks
                // input until messageHandler dismisses it after outlogin reports a result code.
                if(!islogin){
                    Intent intent=new Intent(MenuActivity.this,RegisterActivity.class);
                    mStartForResult2ss.launch(intent);
                }else{
                    outloginload=new LoadDialog(MenuActivity.this, R.style.BlueAlertDialog);
                    outloginload.setCancelable(false);
                    outloginload.setMessager("正在退出账户");
                    outloginload.show();
                    new Thread( outlogin).start();
                }

            }
        });
        back=findViewById(R.id.menu_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });





        shopping=findViewById(R.id.shopping_value);
        shopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MenuActivity.this,ShopActivity.class);
                startActivity(intent);
            }
        });

        going_player=findViewById(R.id.going_playr);
        going_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MenuActivity.this,AmusementActivity.class);
                // Passes a title and a fixed address to AmusementActivity in the "title" and
                // "load" extras.
                intent.putExtra("title","娱乐导航");
                intent.putExtra("load", "https://portal.example");
                startActivity(intent);
            }
        });





        notice_going=findViewById(R.id.notice_going);
        notice_going.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MenuActivity.this,NoticeActivity.class);
                startActivity(intent);
            }
        });

        is_login=share.getInt("login",0);
        // On the logged-out display, the ID, expiry and registration date each appear only when
        // their value is positive; otherwise the layout's own text stays.
        if(is_login==0){
            if(uuid>0){
                user_uuids.setText("ID:"+String.valueOf(uuid));
            }

            if(UserConfig.expired>0){
                // The expiry is treated as seconds and scaled to milliseconds for the formatter;
                // for example, 1,700,000,000 becomes 1,700,000,000,000.
                long expired_time =UserConfig.expired*1000;
                String begin_time=ExcurrentTime(expired_time);
                extime  .setText("会员到期:"+begin_time);
            }

            if(regc_time>0){
                String begin_time=currentTime(regc_time);
                reg_time  .setText("注册日期:"+begin_time);
            }
           img_tx.setImageResource(R.drawable.daoqi);
        }else{
            // The logged-in display writes all three fields even when the stored values are zero,
            // and it sets islogin so the button switches to logout mode.
            String username=   share.getString("username","");
           user_uuids.setText("用户名:"+username);
           img_tx.setImageResource(R.drawable.loginis);
            long expired_time =UserConfig.expired*1000;
            String begin_time=ExcurrentTime(expired_time);
            extime  .setText("会员到期:"+begin_time);
            reg_time  .setText("注册日期:"+currentTime(regc_time));
            reg_or_log.setText("退出登录");
            reg_or_log.setBackgroundResource(R.drawable.menu_oulogin_btn);
            islogin=true;
        }
        }
    /**
     * 获取Service的Intent*/
    private Intent getServiceIntent() {
        // Builds an explicit Intent addressed to BlueVpnService in this app.
        return new Intent(this, BlueVpnService.class);
    }

    /**
     * Formats a millisecond timestamp as year-month-day in the device's default time zone, and
     * also prints the result to standard output. SimpleDateFormat.format accepts the boxed long
     * because it is a Number.
     */
    public static String currentTime(long time){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");            //设置日期格式
        String date1 = df.format(time);
        System.out.println("注册日期" + date1);
        return date1;
    }

    public static String ExcurrentTime(long time){
        // Same approach as currentTime, but the pattern adds the hour and minute, each followed by
        // a literal character.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH时mm分");            //设置日期格式
        String date1 = df.format(time);
        System.out.println("注册日期" + date1);
        return date1;
    }
    private void  init_username(){
        // Puts Config.username in the ID field, using the same prefix as the logged-in display.
        user_uuids.setText("用户名:"+ Config.username);
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. Only result code 200 changes the screen: it reads
     * "username" from the returned Intent, switches the button to logout mode and sets islogin.
     * Any other code, including a cancel, leaves the screen unchanged.
     */
    ActivityResultLauncher<Intent> mStartForResult2ss=    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode()>0){
               if(result.getResultCode()==200){
                   Intent mIntent = result.getData();
                   String username=   mIntent.getStringExtra("username");
                   user_uuids.setText("用户名:"+username);
                   reg_or_log.setText("退出登录");
                   img_tx.setImageResource(R.drawable.loginis);
                   reg_or_log.setBackgroundResource(R.drawable.menu_oulogin_btn);
                  islogin=true; System.out.println("刷新了登录状态");
                  System.out.println("等级"+ UserConfig.grade);
               }

            }
        }
    });


    /*退出登录，连接失败时最多尝试3次 */
    private Runnable outlogin=new Runnable() {
        @Override
        public void run() {
            // Each pass of the outer loop opens a new connection, sends one request and reads one
            // reply. A parsed reply with any state ends the loop, while each exception counts
            // toward the limit of three.
            Socket socket=null;
            OutputStream write = null;
            InputStream read=null;
            JSONObject json;
            byte[] reads= new byte[1500];
            boolean is_run=true;
            int eror=0;
            while (is_run) {
                try {
                    SocketAddress remoteAddress = new InetSocketAddress(Config.server_host, 26030);
                    socket = new Socket();
                    // The connection waits up to 3000 ms and each read up to 4000 ms; a read
                    // timeout throws an IOException and counts as a failed attempt.
                    socket.connect(remoteAddress, 3000);
                    socket.setSoTimeout(4000);
                    json = new JSONObject();
                    String models = Build.MODEL;
                    String fingerprint = Build.FINGERPRINT;
                    // The key comes from the private file "key" through load, and the device
                    // details from Build and the Android ID are sent alongside the session and the
                    // "outlogin" type.
                    String key = load("key");
                    String androidId = getAndroidID();
                    String brand = Build.BRAND;
                    String manufacturer = Build.MANUFACTURER;
                    String device = Build.DEVICE;
                    String board = Build.BOARD;
                    String dtypes = "android";
                    String version = String.valueOf(Build.VERSION.SDK_INT);
                    json.put("session", UserConfig.session);
                    json.put("models", models);
                    json.put("fingerprint", fingerprint);
                    json.put("android", androidId);
                    json.put("brand", brand);
                    json.put("manufacturer", manufacturer);
                    json.put("device", device);
                    json.put("board", board);
                    json.put("version", version);
                    json.put("dtype", dtypes);
                    json.put("type", "outlogin");//登出用
                    String encrypted = RsaTools.encrypt(json.toString(), key);//用本地密钥加密请求
                    write = socket.getOutputStream();
                    // The encrypted request is sent as one line ended by a newline.
                    write.write((encrypted + "\n").getBytes());
                    read = socket.getInputStream();
                    int size = 0;
                    ByteBuffer replyBuffer = ByteBuffer.allocate(2048);
                    // 读到以换行结尾的响应为止
                    while (size != -1) {
                        // Chunks of up to 1500 bytes are appended to a 2048-byte buffer, and reads
                        // returning 0 are skipped. Only the last byte of each chunk is checked, so
                        // a newline inside a chunk does not stop reading. A return of -1 from a
                        // closed stream ends the loop, and whatever was buffered goes on to
                        // parsing.
                        size = read.read(reads);
                        if (size <= 0) {
                            continue;
                        }
                        replyBuffer.put(reads, 0, size);
                        if (reads[size - 1] != '\n') {
                            continue;
                        } else {
                            break;
                        }
                    }

                    // flip sets the limit to the number of bytes written, so the string covers
                    // exactly the received bytes, decoded with the platform default charset.
                    replyBuffer.flip();
                    String reply = new String(replyBuffer.array(), 0, replyBuffer.limit());

                    JSONObject dic = new JSONObject(reply);
                    System.out.println("退出登录+" + reply);
                    // getInt throws JSONException when "state" is missing or not a number, and
                    // that is counted the same way as a network failure.
                    int states = dic.getInt("state");

                    // State 200 reports success; any other state reports 500, which only closes
                    // the dialog. Both outcomes stop retrying.
                    if (states == 200) {
                        Message message = new Message();
                        message.what = 200;
                        messageHandler.sendMessage(message);
                        is_run=false;
                    }else{
                        Message message = new Message();
                        message.what = 500;
                        messageHandler.sendMessage(message);
                        is_run=false;
                    }





                } catch (IOException e) {
                    // After a failure, the streams and socket are closed, and the next pass at
                    // once opens a fresh socket with no delay between attempts.
                    eror++;
                    if (socket != null) {
                        try {
                            if (write != null) {
                                write.close();
                            }
                            if (read != null) {
                                read.close();
                            }
                            socket.close();
                        } catch (IOException ex) {
                        }

                    }
                } catch (JSONException e) {
                    eror++;
                    if (socket != null) {
                        try {
                            if (write != null) {
                                write.close();
                            }
                            if (read != null) {
                                read.close();
                            }
                            socket.close();
                        } catch (IOException ex) {
                        }

                    }
                }catch (Exception  e) {
                    eror++;
                    if (socket != null) {
                        try {
                            if (write != null) {
                                write.close();
                            }
                            if (read != null) {
                                read.close();
                            }
                            socket.close();
                        } catch (IOException ex) {
                        }

                    }
                }finally {
                    System.out.println("登录的最后");
                    // This also runs after a success and after a catch block has already closed
                    // everything; closing an already closed socket has no effect.
                    if (socket != null) {
                        try {
                            if (write != null) {
                                write.close();
                            }
                            if (read != null) {
                                read.close();
                            }
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Checked after every pass: the third exception stops the loop and reports 404,
                // which just closes the dialog. After any parsed reply the count is at most 2, so
                // a 200 or 500 is never followed by a 404.
                if (eror == 3) {
                      is_run=false;
                      Message message = new Message();
                      message.what = 404;
                      messageHandler.sendMessage(message);
                  }
            }
        }
    };

    /**
     * Bound to the main looper so that the dialog and UI changes in handleMessage run on the UI
     * thread, although the messages come from the outlogin thread.
     */
    Handler  messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg ) {
            super.handleMessage(msg);
            // Every code closes the dialog; only what == 200 logs out.
            outloginload.dismiss();
            if (msg.what == 200) {//退出登录成功
                // Resets the session, credentials, grade, expiry, registration time and login
                // flag. commit writes synchronously, so the values are saved before MainActivity
                // is started with "reload" set to 1, and UserConfig.can_connert is also turned
                // off.
                share = getSharedPreferences("account", Context.MODE_PRIVATE);
                shareed = share.edit();
                shareed.putString("session","");
                shareed.putString("username","");
                shareed.putString("password","");
                shareed.putString("grade","");
                shareed.putLong("expire",0);//到期时间
                shareed.putLong("reg_time",0);//注册时间
                shareed.putInt("login", 0);//是否已经登陆了
                shareed.commit();
                UserConfig.can_connert=false;
                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                intent.putExtra("reload", 1);
                startActivity(intent);
                finish();
                // Also finishes the activity held in ActivityManager.connA, when one is set.
                if (ActivityManager.connA != null) {
                    ActivityManager.connA.finish();
                }

            }

        }
    };


    /* *
     *这个是获取安卓机器唯一码的
     * */
    public String getAndroidID() {
        // Reads the Android ID from secure settings; a null becomes an empty string so the request
        // still carries a value for "android".
        String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "";
        }
        return id;

    }

    /**
     * 流读取
     * 加载本地文件内容
     *
     * @param fileName 文件名
     * @return 本地私有文件
     */
    public String load(String fileName) {
        // Reads a file from the app's private files directory and joins its lines with no
        // separator between them. Any IOException, including a missing file, is swallowed, and
        // whatever was read so far is returned, which is an empty string if nothing was read. The
        // streams are closed only if the reader was created.
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = openFileInput(fileName);//打开一个已有的文件作为输入流,默认是读取app的data/data/本包名/files下的文件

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
        }

/*
 * Shows a login form and checks the input lengths, then sends an RSA-wrapped JSON request over a
 * plain TCP socket on a background thread and reacts to the server's state code on the main
 * thread. The login button starts blue_login, which turns the decrypted reply into a numbered
 * Message posted to h1; h1 shows a dialog and calls hint_load to bring the form back, or on
 * success finishes this activity and the ones held by ActivityManager. A state-3 reply leads h1 to
 * a confirmation dialog that runs blue_login_clear, which repeats the same exchange with type
 * "login_clear" and handles one extra state. show_load and hint_load switch between the form and
 * the progress views, and share/shareed keep the session and account after a successful login.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private AppCompatEditText username;
    private AppCompatEditText password;
    private AppCompatButton login;
    private AppCompatImageView password_show;
    /**
     * Progress bar shown with login_hint while a request is in flight; show_load and hint_load
     * toggle both.
     */
    private ProgressBar login_load;
    private AppCompatTextView goreg;
    private ImageView goback;
    private AppCompatTextView login_hint;
    private AppCompatTextView login_h1;
    private AppCompatTextView login_h2;
    private AppCompatImageView cat_icon;
    private AppCompatTextView login_title;

    /**
     * Preferences file "account"; both runnables read the old session from share and write the
     * login result through shareed.
     */
    private SharedPreferences share;
    /**
     * A single editor is kept for the activity's lifetime, and only the success branch of the
     * runnables writes through it.
     */
    private SharedPreferences.Editor shareed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);



        // Only on API 35 and above is the window drawn behind the system bars, so only there the
        // top spacer view must be resized by hand to keep content below the status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login_bars_top), (v,
                                                                                          insets) -> {
                        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        ViewGroup.LayoutParams params = v.getLayoutParams();

                        // Each insets pass resizes the spacer again, so a later change in status
                        // bar height is followed.
                        params.height = statusBars.top; // 只有状态栏的高度
                        v.setLayoutParams(params);

                        return insets; // 返回原 insets，不中断其它视图的处理
                    });

            View decorView = getWindow().getDecorView();
            // 使用 WindowCompat 获取 insetsController
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            if (insetsController != null) {
                insetsController.setAppearanceLightStatusBars(false);  // 设置为白色图标
            }
        }

        password_show = findViewById(R.id.login_pwd_show);
        cat_icon = findViewById(R.id.login_cat);
        login_title = findViewById(R.id.login_cat_title);
        goreg = findViewById(R.id.login_go_login);
        goback = findViewById(R.id.login_bars_goback);
        login_hint = findViewById(R.id.login_reg_title);
        login_load = findViewById(R.id.login_reg);
        login_h1 = findViewById(R.id.login_cat_h1);
        login_h2 = findViewById(R.id.login_cat_h2);


        // The back arrow and the link below both just finish, which returns to whatever activity
        // started this one.
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        goreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        login = findViewById(R.id.login_btn1);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself in show_load right after the thread starts, so a second
                // tap cannot start a parallel request while one is running.
                if (isLogin()) {
                    new Thread(blue_login).start();
                    show_load();
                } else {
                    // Inputs that fail isLogin never reach the network; the user only gets this
                    // dialog.
                    BlueAlertDialog bad = new BlueAlertDialog(LoginActivity.this, R.style.BlueAlertDialog);
                    bad.setAlertTitle("登录账户");
                    bad.setAlertMessage("请输入正确的账户和密码");
                    bad.setKnowListener("知道了", null);
                    bad.show();
                }
            }
        });

        // The toggle below compares against exactly this flag combination, so the starting type
        // must match it or the first tap would take the else branch.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        password_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps between the hidden and visible password types and shows the icon that
                // matches the current state.
                if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password_show.setImageResource(R.drawable.cansee);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password_show.setImageResource(R.drawable.nowsee);
                }
                // Changing the input type resets the cursor, so it is put back at the end of the
                // current text.
                password.setSelection(password.getText().length());
            }
        });

        // The runnables read share and write shareed, so both are set here in onCreate, before any
        // click can start a request.
        share = getSharedPreferences("account", Context.MODE_PRIVATE);
        shareed = share.edit();

        // Starts in form mode, with the progress views hidden.
        hint_load();

    }

    /**
     * Returns true only if the username has at least 5 characters and the password at least 6; for
     * example "abcd"/"secret1" fails on the 4-character name, while "abcde"/"secret" passes.
     */
    private boolean isLogin() {
        boolean ansu = false;
        boolean ansp = false;
        int ulen = username.getText().toString().length();
        int plen = password.getText().toString().length();
        if (ulen > 4) {
            ansu = true;
        }
        if (plen > 5) {
            ansp = true;
        }
        // Non-short-circuit AND, so both lengths have already been evaluated anyway; the result is
        // the same as with &&.
        return ansu & ansp;
    }

    /**
     * Form mode; it must stay the exact mirror of show_load, so a view added to one needs the
     * opposite visibility in the other.
     */
    private void hint_load() {
        login_load.setVisibility(View.GONE);
        login_hint.setVisibility(View.GONE);
        goreg.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
        username.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);
        password_show.setVisibility(View.VISIBLE);
        login_h1.setVisibility(View.VISIBLE);
        login_h2.setVisibility(View.VISIBLE);
        cat_icon.setVisibility(View.VISIBLE);
        login_title.setVisibility(View.VISIBLE);
    }

    /**
     * Progress mode: hides every input, so nothing can be edited or resubmitted until h1 calls
     * hint_load or the activity finishes.
     */
    private void show_load() {
        login_load.setVisibility(View.VISIBLE);
        login_hint.setVisibility(View.VISIBLE);
        goreg.setVisibility(View.GONE);
        login.setVisibility(View.GONE);
        username.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        password_show.setVisibility(View.GONE);
        login_h1.setVisibility(View.GONE);
        login_h2.setVisibility(View.GONE);
        cat_icon.setVisibility(View.GONE);
        login_title.setVisibility(View.GONE);
    }

    /**
     * Same exchange as blue_login, but it sends type "login_clear" and also maps reply state 8 to
     * message 88; h1 starts it only after the user confirms the state-3 dialog.
     */
    private Runnable blue_login_clear = new Runnable() {
        @Override
        public void run() {
            // Each attempt opens a fresh socket to Config.server_host on port 26030; the address
            // object is shared by all attempts.
            InetSocketAddress address = new InetSocketAddress(Config.server_host, 26030);
            Socket socket = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            // Counts attempts; it is raised in finally, so it counts successful and failed
            // attempts alike.
            int tried = 0;
            while (true) {
                // Stops retrying once the activity is closing, so no message is posted and no
                // widgets are read after that point.
                if (isDestroyed() | isFinishing()) break;
                try {
                    socket = new Socket();
                    // Waits 2 s to connect and 4 s on each read, so one failing attempt takes at
                    // most about 6 s plus the 400 ms pause, and three attempts take roughly 19 s.
                    socket.connect(address, 2000);
                    socket.setSoTimeout(4000);
                    JSONObject sends = new JSONObject();
                    // Reads the RSA public key from the app-private file "key" again on every
                    // attempt; load gives an empty string if the file can't be read.
                    String rsapublic = load("key");
                    sends.put("username", username.getText().toString());
                    sends.put("password", password.getText().toString());
                    sends.put("session", share.getString("session", ""));
                    sends.put("models", Build.MODEL);
                    sends.put("fingerprint", Build.FINGERPRINT);
                    sends.put("android", getAndroidID());
                    sends.put("brand", Build.BRAND);
                    sends.put("manufacturer", Build.MANUFACTURER);
                    sends.put("device", Build.DEVICE);
                    sends.put("board", Build.BOARD);
                    sends.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    sends.put("dtype", "android");
                    sends.put("type", "login_clear");
                    // 生成AES的密钥
                    byte[] key = AesGcmK.generateKey().getEncoded();
                    byte[] iv = AesGcmK.generateIV();
                    sends.put("sect", Base64.getEncoder().encodeToString(key));
                    sends.put("iv", Base64.getEncoder().encodeToString(iv));
                    // The request is framed as one line ending in "\n"; getBytes uses the platform
                    // default charset.
                    String ve = RsaTools.encrypt(sends.toString(), rsapublic) + "\n";
                    outputStream = socket.getOutputStream();
                    outputStream.write(ve.getBytes());

                    inputStream = socket.getInputStream();
                    // Reads in chunks of up to 1500 bytes into a 2048-byte buffer, so a reply must
                    // fit in 2048 bytes; a longer one throws BufferOverflowException, which the
                    // catch-all treats as a failed attempt.
                    byte[] buffer = new byte[1500]; // 用于存储读取的数据
                    ByteBuffer byteBuffer = ByteBuffer.allocate(2048); // 分配一个ByteBuffer
                    int bytesRead;

                    // 通过检查接收到的字节数据中的换行符\n来判断是否结束
                    boolean messageFinished = false;

                    // The end of the reply is detected only when a chunk's last byte is '\n';
                    // otherwise reading goes on until the server closes the stream (-1) or the 4 s
                    // read timeout throws.
                    while (!messageFinished && (bytesRead = inputStream.read(buffer)) != -1) {
                        if (bytesRead > 0) {
                            // 将接收到的字节数据放入 ByteBuffer
                            byteBuffer.put(buffer, 0, bytesRead);

                            // 检查是否接收到换行符 \n
                            if (buffer[bytesRead - 1] == (byte) '\n') {
                                messageFinished = true;
                            }
                        }

                    }

                    // 将 ByteBuffer 转换为 byte[] 数组
                    ((Buffer) byteBuffer).flip(); // 切换到读取模式
                    // flip set the limit to the number of bytes received, for example 300 bytes
                    // gives limit 300, so only that prefix of the backing array becomes the hex
                    // string, trailing newline included.
                    String string = new String(byteBuffer.array(), 0, byteBuffer.limit());
                    byte[] bek = HexUtil.parseHexString(string);
                    // Decrypts with the same key and iv that were sent in this attempt's request.
                    byte[] rsp = AesGcmK.decrypt(key, iv, bek); // 解密
                    String jstr = new String(rsp, 0, rsp.length, "UTF-8");
                    JSONObject recvs = new JSONObject(jstr);
                    // A missing "state" key throws JSONException, which counts as a failed attempt
                    // and leads to a retry.
                    int cmd = recvs.getInt("state");
                    System.out.println("登录的状态码" + cmd);
                    // Checked again after the network round trip, which can take seconds, so no
                    // result is posted to an activity that is closing.
                    if (isDestroyed() | isFinishing()) break;
                    // Maps state 0 to message 12, 1 to 10, 5 to 5, 3 to 15 and 8 to 88; any other
                    // state posts nothing but still ends the loop.
                    switch (cmd) {
                        case 0:
                            Message message = new Message();
                            message.what = 12;
                            h1.sendMessage(message);
                            break;
                        case 1:
                            // 获取登录的会员等级和时长
                            UserConfig.grade = recvs.getString("grade");
                            UserConfig.expired = recvs.getLong("expire");
                            UserConfig.session = recvs.getString("session");
                            Config.session = recvs.getString("session");
                            shareed.putString("session", recvs.getString("session"));
                            shareed.putString("grade", recvs.getString("grade"));
                            shareed.putLong("expire", recvs.getLong("expire"));
                            shareed.putLong("reg_time", recvs.getLong("reg_time"));
                            shareed.putInt("uuid", recvs.getInt("id"));
                            UserConfig.uuid = recvs.getInt("id");
                            UserConfig.can_connert = true;
                            shareed.putString("username", username.getText().toString());
                            shareed.putString("password", password.getText().toString());
                            shareed.putInt("login", 1);
                            // commit writes synchronously on this background thread, so the
                            // account is stored before message 10 closes the screens.
                            shareed.commit();
                            Message message2 = new Message();
                            message2.what = 10;
                            h1.sendMessage(message2);
                            break;
                        case 5:
                            Message message2_ = new Message();
                            message2_.what = 5;
                            h1.sendMessage(message2_);
                            break;
                        case 3:
                            Message message3 = new Message();
                            message3.what = 15;
                            h1.sendMessage(message3);
                            break;
                        case 8:
                            Message message8 = new Message();
                            message8.what = 88;
                            h1.sendMessage(message8);
                            break;
                    }
                    // Any decoded reply ends the retry loop whatever its state; the finally block
                    // still runs first and closes the socket.
                    break;
                } catch (IOException e) {
                } catch (JSONException e) {
                } catch (Exception e) {

                } finally {
                    // Runs after both success and failure; the streams are closed only if they
                    // were opened, then the socket.
                    tried++;
                    if (socket != null) {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            socket.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                // Pause between attempts; it is also taken after a failed attempt before the tried
                // check.
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {

                }
                // A successful reply breaks out before reaching this check, so message 16 is
                // posted only after three failed attempts, e.g. three connect timeouts.
                if (tried == 3) {
                    Message message4 = new Message();
                    message4.what = 16;
                    h1.sendMessage(message4);
                    break;
                }
            }
        }
    };

    /**
     * Started by the login button; it sends type "login" and maps states 0, 1, 3 and 5 as
     * described for blue_login_clear, without the state-8 case and without printing the state.
     */
    private Runnable blue_login = new Runnable() {
        @Override
        public void run() {
            InetSocketAddress address = new InetSocketAddress(Config.server_host, 26030);
            Socket socket = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            int tried = 0;
            while (true) {
                if (isDestroyed() | isFinishing()) break;
                try {
                    socket = new Socket();
                    socket.connect(address, 2000);
                    socket.setSoTimeout(4000);
                    JSONObject sends = new JSONObject();
                    // Same per-attempt key load and request fields as blue_login_clear; only the
                    // "type" value differs.
                    String rsapublic = load("key");
                    sends.put("username", username.getText().toString());
                    sends.put("password", password.getText().toString());
                    sends.put("session", share.getString("session", ""));
                    sends.put("models", Build.MODEL);
                    sends.put("fingerprint", Build.FINGERPRINT);
                    sends.put("android", getAndroidID());
                    sends.put("brand", Build.BRAND);
                    sends.put("manufacturer", Build.MANUFACTURER);
                    sends.put("device", Build.DEVICE);
                    sends.put("board", Build.BOARD);
                    sends.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    sends.put("dtype", "android");
                    sends.put("type", "login");
                    // 生成AES的密钥
                    byte[] key = AesGcmK.generateKey().getEncoded();
                    byte[] iv = AesGcmK.generateIV();
                    sends.put("sect", Base64.getEncoder().encodeToString(key));
                    sends.put("iv", Base64.getEncoder().encodeToString(iv));
                    String ve = RsaTools.encrypt(sends.toString(), rsapublic) + "\n";
                    outputStream = socket.getOutputStream();
                    outputStream.write(ve.getBytes());

                    inputStream = socket.getInputStream();
                    byte[] buffer = new byte[1500]; // 用于存储读取的数据
                    ByteBuffer byteBuffer = ByteBuffer.allocate(2048); // 分配一个ByteBuffer
                    int bytesRead;

                    // 通过检查接收到的字节数据中的换行符\n来判断是否结束
                    boolean messageFinished = false;

                    // Same newline framing as blue_login_clear: the reply must fit in 2048 bytes
                    // and end a chunk with '\n'.
                    while (!messageFinished && (bytesRead = inputStream.read(buffer)) != -1) {
                        if (bytesRead > 0) {
                            // 将接收到的字节数据放入 ByteBuffer
                            byteBuffer.put(buffer, 0, bytesRead);

                            // 检查是否接收到换行符 \n
                            if (buffer[bytesRead - 1] == (byte) '\n') {
                                messageFinished = true;
                            }
                        }

                    }

                    // 将 ByteBuffer 转换为 byte[] 数组
                    ((Buffer) byteBuffer).flip(); // 切换到读取模式
                    String string = new String(byteBuffer.array(), 0, byteBuffer.limit());
                    byte[] bek = HexUtil.parseHexString(string);
                    byte[] rsp = AesGcmK.decrypt(key, iv, bek); // 解密
                    String jstr = new String(rsp, 0, rsp.length, "UTF-8");
                    JSONObject recvs = new JSONObject(jstr);
                    int cmd = recvs.getInt("state");
                    // Skips posting a result if the activity began closing during the round trip.
                    if (isDestroyed() | isFinishing()) break;
                    switch (cmd) {
                        case 0:
                            Message message = new Message();
                            message.what = 12;
                            h1.sendMessage(message);
                            break;
                        case 1:
                            // 获取登录的会员等级和时长
                            UserConfig.grade = recvs.getString("grade");
                            UserConfig.expired = recvs.getLong("expire");
                            UserConfig.session = recvs.getString("session");
                            Config.session = recvs.getString("session");
                            shareed.putString("session", recvs.getString("session"));
                            shareed.putString("grade", recvs.getString("grade"));
                            shareed.putLong("expire", recvs.getLong("expire"));
                            shareed.putLong("reg_time", recvs.getLong("reg_time"));
                            shareed.putInt("uuid", recvs.getInt("id"));
                            UserConfig.uuid = recvs.getInt("id");
                            UserConfig.can_connert = true;
                            shareed.putString("username", username.getText().toString());
                            shareed.putString("password", password.getText().toString());
                            shareed.putInt("login", 1);
                            shareed.commit();
                            Message message2 = new Message();
                            message2.what = 10;
                            h1.sendMessage(message2);
                            break;
                        case 5:
                            Message message2_ = new Message();
                            message2_.what = 5;
                            h1.sendMessage(message2_);
                            break;
                        case 3:
                            Message message3 = new Message();
                            message3.what = 15;
                            h1.sendMessage(message3);
                            break;
                    }
                    // Any decoded reply, including one with an unmapped state, stops further
                    // attempts.
                    break;
                } catch (IOException e) {
                } catch (JSONException e) {
                } catch (Exception e) {

                } finally {
                    tried++;
                    if (socket != null) {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            socket.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {

                }
                // Message 16 only after three attempts that all ended in an exception.
                if (tried == 3) {
                    Message message4 = new Message();
                    message4.what = 16;
                    h1.sendMessage(message4);
                    break;
                }
            }
        }
    };

    /**
     * Bound to the main looper, so the worker threads' results update views and show dialogs on
     * the UI thread; each dialog case is skipped when the activity is closing.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Wrong credentials (state 0): show the error and bring the form back.
                case 12:
                    if (!isDestroyed() && !isFinishing()) {
                        BlueAlertDialog bad = new BlueAlertDialog(LoginActivity.this, R.style.BlueAlertDialog);
                        bad.setAlertTitle("登录账户");
                        bad.setAlertMessage("用户名或密码错误");
                        bad.setKnowListener("知道了", null);
                        bad.show();
                        hint_load();
                    }
                    break;
                // State 5: the account's device limit is reached; the form comes back so the user
                // can try later.
                case 5:
                    if (!isDestroyed() && !isFinishing()) {
                        BlueAlertDialog bad5 = new BlueAlertDialog(LoginActivity.this, R.style.BlueAlertDialog);
                        bad5.setAlertTitle("登录账户");
                        bad5.setAlertMessage("该账户登录的设备数量已达到上限,请移除一些设备再进行登录");
                        bad5.setKnowListener("知道了", null);
                        bad5.show();
                        hint_load();
                    }
                    break;
                // State 3: asks whether to continue; confirming runs blue_login_clear and switches
                // back to progress mode, while hint_load below restores the form behind the dialog
                // in case the user cancels.
                case 15:
                    if (!isDestroyed() && !isFinishing()) {
                        BlueSaDialog bsa2 = new BlueSaDialog(LoginActivity.this, R.style.BlueAlertDialog);
                        bsa2.setSaMessage("您现在有赠送的体验会员时长，继续登录将清空赠送的会员时长，您确定要继续登录吗?");
                        bsa2.setSaTitle("登录账号");
                        bsa2.canelButtonShow(true);
                        bsa2.setTitleColor(Color.parseColor("#2196F3"));
                        bsa2.setKnowColor(Color.RED);
                        bsa2.setCanelColor(Color.parseColor("#2196F3"));
                        // The know-slot button dismisses the dialog and the cancel-slot button
                        // carries the continue action, so the labels are swapped relative to the
                        // slot names.
                        bsa2.setKnowListener("取消", null);
                        bsa2.setCanelListener("继续登录",
                                new BlueSaDialog.onCanelOnclickListener() {
                                    @Override
                                    public void onCanel() {
                                        new Thread(blue_login_clear).start();
                                        bsa2.dismiss();
                                        show_load();
                                    }
                                });
                        bsa2.show();
                        hint_load();
                    }
                    break;
                // Only blue_login_clear posts this (state 8); it informs the user and restores the
                // form.
                case 88:
                    if (!isDestroyed() && !isFinishing()) {
                        BlueSaDialog bsad = new BlueSaDialog(LoginActivity.this, R.style.BlueAlertDialog);
                        bsad.setSaMessage("您的会员时长不是赠送的，建议您注册新的用户名。");
                        bsad.setSaTitle("登录账号");
                        bsad.canelButtonShow(false);
                        bsad.setTitleColor(Color.parseColor("#2196F3"));
                        bsad.setKnowColor(Color.RED);
                        bsad.setKnowListener("好的", null);
                        bsad.show();
                        hint_load();
                    }
                    break;
                // Success: closes this activity and regA, plus meA if set; regA is called without
                // a null check, so it must be set whenever a login can succeed.
                case 10:
                    finish();
                    ActivityManager.regA.finish();
                    if (ActivityManager.meA != null) ActivityManager.meA.finish();
                    break;
                // Three failed attempts: network error dialog and back to the form.
                case 16:
                    if (!isDestroyed() && !isFinishing()) {
                        BlueAlertDialog bad = new BlueAlertDialog(LoginActivity.this, R.style.BlueAlertDialog);
                        bad.setAlertTitle("网络错误");
                        bad.setAlertMessage("请检查网络连接");
                        bad.setKnowListener("知道了", null);
                        bad.show();
                        hint_load();
                    }
                    break;
            }
        }
    };

    /**
     * Returns an empty string instead of null, so the "android" request field always holds a
     * string.
     */
    public String getAndroidID() {
        String AndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (AndroidID == null) {
            return "";
        }
        return AndroidID;
    }

    /**
     * Reads an app-private file and joins its lines with no separators, so "AB\nCD" becomes
     * "ABCD"; a missing or unreadable file gives an empty string because the IOException is
     * swallowed.
     */
    public String load(String fileName) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            fis = openFileInput(fileName); // 打开文件
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {

        } finally {
            // fis is closed only through this branch, which means only once the reader was
            // created; if openFileInput threw, fis is still null and there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }
}

/*
 * Runs a registration screen that checks the username, password and email as they are typed and
 * sends the account to a server over TCP. Three text watchers set the userPost and pwdPost flags
 * and recolour each field's hint. The submit button needs both flags and hides the form behind a
 * spinner. It then starts postUser on a background thread, which sends an encrypted JSON request,
 * reads a newline-terminated JSON reply and posts a result code to the main-thread handler. The
 * handler either finishes the activity with result 200 or restores the form with a dialog, so
 * every path that hides the form must end in a handler message.
 */
package com.seltelio.syervpnv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private ProgressBar reg_load;
    private AppCompatTextView reg_load_title;
    private AppCompatImageView reg_cat,user_hint_img,pwd_hint_img,email_hint_img,goback,pwd_see;
    private AppCompatTextView reg_title,user_hint,pwd_hint,email_hint,gologin;
    private AppCompatButton reg_user;
    private AppCompatEditText user,pwd,email;
    /**
     * Set by Userwatcher on every change: true only for text of 5 or more characters that passes
     * checkName.
     */
    private boolean userPost = false;
    /**
     * Set by Pwdwatcher on every change from validatePassword; together with userPost it gates the
     * submit button.
     */
    private boolean pwdPost = false;
    /**
     * Set to true by Emailwatcher once the text is longer than 6 characters and passes isEmail.
     */
    private boolean EmailPost = false;
    /**
     * One dialog built in onCreate and reused each time submit is pressed with an incomplete form.
     */
    private BlueAlertDialog alertDialog;
    /**
     * Opened at the end of onCreate on the private "account" file; postUser writes the credentials
     * through shareed after a successful reply.
     */
    private SharedPreferences share;
    private SharedPreferences.Editor shareed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores this instance in a static field of ActivityManager so other code can reach the
        // running register screen.
        ActivityManager.regA=this;

        setContentView(R.layout.activity_register);
        // Only on API 35 and above is the window drawn edge to edge, so the top bar view has to be
        // sized by hand to the status bar height.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM){
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reg_bars_top), (v, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // The spacer takes exactly the status bar inset, e.g. 24 px of inset gives a 24 px
                // tall bar, so the content starts below the system icons.
                layoutParams.height = systemInsets.top;
                v.setLayoutParams(layoutParams);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), decorView);
            if (windowInsetsController != null) {
                // 设置为 false 表示状态栏图标和文字为浅色
                windowInsetsController.setAppearanceLightStatusBars(false);
            }
        }
        reg_load = findViewById(R.id.load_reg);
        reg_load_title = findViewById(R.id.load_reg_title);

        reg_cat = findViewById(R.id.reg_cat);
        reg_title = findViewById(R.id.reg_cat_title);
        user_hint = findViewById(R.id.reg_cat_h1);
        user_hint_img = findViewById(R.id.reg_h1_img);
        pwd_see = findViewById(R.id.reg_pwd_show);
        pwd_hint = findViewById(R.id.reg_cat_h2);
        pwd_hint_img = findViewById(R.id.reg_h2_img);
        email_hint = findViewById(R.id.reg_cat_h3);
        email_hint_img = findViewById(R.id.reg_h3_img);

        gologin = findViewById(R.id.reg_go_login);
        goback = findViewById(R.id.reg_bars_goback);

        user = findViewById(R.id.reg_username);
        pwd = findViewById(R.id.reg_password);
        email = findViewById(R.id.reg_email);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen on top of this one; this activity is not finished here,
                // so back returns to the form.
                Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
                startActivity(intent);
            }
        });
        reg_user = findViewById(R.id.reg_btn1);
        alertDialog = new BlueAlertDialog(this, R.style.BlueAlertDialog);
        alertDialog.setAlertTitle("用户注册");
        alertDialog.setAlertMessage("请完善用户信息");
        alertDialog.setKnowListener("好的", null);
        reg_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watchers set each flag from the current text, and both lengths are checked
                // again. The email is not required to submit.
                if (userPost & pwdPost) {
                    if (user.getText().toString().length()>=5 & pwd.getText().toString().length()>=8) {
                        reg_hide();
                        show_load();
                        new Thread(postUser).start();
                    } else {
                        alertDialog.show();
                    }
                } else {
                    alertDialog.show();
                }
            }
        });
        user.addTextChangedListener(Userwatcher);
        // Starts the field in hidden-password mode; pwd_see compares against this exact flag
        // combination to decide which way to toggle.
        pwd.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd.addTextChangedListener(this.Pwdwatcher);
        email.addTextChangedListener(this.Emailwatcher);
        pwd_see.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input type is compared as a whole value, so any type other than the hidden
                // combination is switched back to hidden on the next tap.
                if (pwd.getInputType() == (InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwd_see.setImageResource(R.drawable.cansee);
                } else {
                    pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwd_see.setImageResource(R.drawable.nowsee);
                }
                // Changing the input type can move the caret, so it is put back after the last
                // character to let typing continue at the end.
                pwd.setSelection(pwd.getText().length());
            }
        });
        // The spinner and its title start hidden; show_load reveals them only after submit.
        hide_load();
        share = getSharedPreferences("account", MODE_PRIVATE);
        shareed = share.edit();
    }

    private TextWatcher Userwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // A short name is shown with the success styling and a "not long enough" hint rather
            // than as an error, but the flag is still cleared, e.g. "ab" gives userPost false.
            if (charSequence.length() < 5) {
                userSucced("用户名长度还不够");
                userPost = false;
            } else {
                boolean c = checkName(charSequence.toString());
                if (!c) {
                    // Five or more characters that fail the pattern, e.g. "1abcd" (digit first) or
                    // a 13-character name, get the error styling and hint.
                    userError();
                    userPost = false;
                } else {
                    // Reached only when checkName already passed, e.g. "alice" sets userPost true
                    // and shows the available hint.
                    if (checkName(charSequence.toString()) & charSequence.length() >= 5) {
                        userSucced("用户名可用");
                        userPost = true;
                    }

                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Hides every form view while a request is in flight; showForm reverses exactly the same set
     * of views.
     */
    private void reg_hide() {
        pwd_see.setVisibility(View.GONE);
        gologin.setVisibility(View.GONE);
        user_hint.setVisibility(View.GONE);
        pwd_hint.setVisibility(View.GONE);
        email_hint.setVisibility(View.GONE);
        reg_user.setVisibility(View.GONE);
        user.setVisibility(View.GONE);
        pwd.setVisibility(View.GONE);
        email.setVisibility(View.GONE);
        reg_cat.setVisibility(View.GONE);
        reg_title.setVisibility(View.GONE);
        user_hint_img.setVisibility(View.GONE);
        pwd_hint_img.setVisibility(View.GONE);
        email_hint_img.setVisibility(View.GONE);

    }

    /**
     * Called from the handler after a failed or rejected request so the user can edit and
     * resubmit.
     */
    private void showForm() {
        pwd_see.setVisibility(View.VISIBLE);
        gologin.setVisibility(View.VISIBLE);
        user_hint.setVisibility(View.VISIBLE);
        pwd_hint.setVisibility(View.VISIBLE);
        reg_user.setVisibility(View.VISIBLE);
        user.setVisibility(View.VISIBLE);
        pwd.setVisibility(View.VISIBLE);
        reg_cat.setVisibility(View.VISIBLE);
        reg_title.setVisibility(View.VISIBLE);
        user_hint_img.setVisibility(View.VISIBLE);
        pwd_hint_img.setVisibility(View.VISIBLE);
        email_hint.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        email_hint_img.setVisibility(View.VISIBLE);
    }

    private void hide_load() {
        reg_load_title.setVisibility(View.GONE);
        reg_load.setVisibility(View.GONE);
    }

    private void show_load() {
        reg_load_title.setVisibility(View.VISIBLE);
        reg_load.setVisibility(View.VISIBLE);

    }
    private TextWatcher Pwdwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Re-validated on every change, so deleting a digit from "abc12345" drops pwdPost back
            // to false immediately.
            boolean c = validatePassword(charSequence.toString());
            if (c) {
                pwdSucced();
                pwdPost = true;
            } else {
                pwdError();
                pwdPost = false;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private TextWatcher Emailwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // Text of 6 characters or fewer changes nothing, so the hint keeps its previous state
            // while the address is short.
            boolean c = (charSequence.length() > 6);
            boolean c1 = isEmail(charSequence.toString());
            // Longer text that is not a valid address only shows the error; EmailPost is not
            // changed on this branch.
            if (c & !c1) {
                emailError(1);
            }
            if ((charSequence.length() > 6) & (isEmail(charSequence.toString()))) {
                emailSucced();
                EmailPost = true;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    public boolean checkName(String str) {
        // The first character may be anything except a digit, followed by 4 to 11 word characters,
        // giving 5 to 12 characters in total: "alice" matches, "1alice" and "abcd" do not.
        String regEx = "^[^0-9][\\w_]{4,11}$";
        boolean match = Pattern.matches(regEx, str);
        if (match) {
            return  match;
        } else {

            return  match;
        }

    }
    public static boolean isEmail(String strEmail){
        if (strEmail == null || strEmail.length() < 1 || strEmail.length() > 256) {
            return false;
        }
        Pattern pattern = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
        return pattern.matcher(strEmail).matches();
    }
    /**
     * Accepts 8 to 20 ASCII letters and digits with at least one of each, e.g. "abc12345" passes;
     * "abcdefgh" (no digit) and "abc_1234" (symbol) fail.
     */
    public static boolean validatePassword(String password) {
        String regex = "^(?=.*[a-zA-Z])(?=.*[0-9])[A-Za-z0-9]{8,20}$";
        return password.matches(regex);
    }

    private void userError() {
        user.setBackgroundResource(R.drawable.blue_reg_edittextfs_error);
        user_hint.setTextColor(Color.parseColor("#F44336"));
        user_hint_img.setImageResource(R.drawable.cuowu);
        user_hint.setText("请以字母开头,5-12位长度");
    }

    private void userSucced(String hint) {
        user.setBackgroundResource(R.drawable.reg_edittext_style);
        user_hint.setTextColor(Color.parseColor("#4CAF50"));
        user_hint_img.setImageResource(R.drawable.yonghu2);
        user_hint.setText(hint);
    }
    private void pwdError() {
        pwd.setBackgroundResource(R.drawable.blue_reg_edittextfs_error);
        pwd_hint.setTextColor(Color.parseColor("#F44336"));
        pwd_hint_img.setImageResource(R.drawable.cuowu);
        pwd_hint.setText("密码长度8-20,需字母和数字,不支持符号");
    }
    private void pwdSucced() {
        pwd.setBackgroundResource(R.drawable.reg_edittext_style_succed);
        pwd_hint.setTextColor(Color.parseColor("#4CAF50"));
        pwd_hint_img.setImageResource(R.drawable.lockss);
        pwd_hint.setText("密码格式正确");
    }
    /**
     * Always applies the error colours and icon; only code 1 also replaces the hint text, and any
     * other code keeps the old text.
     */
    private void emailError(int error) {
        email.setBackgroundResource(R.drawable.blue_reg_edittextfs_error);
        email_hint.setTextColor(Color.parseColor("#F44336"));
        email_hint_img.setImageResource(R.drawable.cuowu);
        switch (error) {
            case 1:
                email_hint.setText("请注意邮箱格式");
                break;
            default:
        }

    }
    private void emailSucced() {
        email.setBackgroundResource(R.drawable.reg_edittext_style_succed);
        email_hint.setTextColor(Color.parseColor("#4CAF50"));
        email_hint_img.setImageResource(R.drawable.email2);
        email_hint.setText("邮箱格式正确");
    }
    /**
     * The result depends only on checkName of the current username; the password and email strings
     * do not affect it.
     */
    private boolean checkReg() {
        String username = user.getText().toString();
        String password = pwd.getText().toString();
        String emails = email .getText().toString();
        boolean checkName = checkName(username);
        return checkName;
    }
    /**
     * Runs on a worker thread started by the submit button. Each attempt opens a fresh socket,
     * sends one request and reads one reply. A reply ends the loop, while any exception counts as
     * a failed attempt.
     */
    private Runnable postUser = new Runnable() {
        @Override
        public void run() {
            // The server host comes from Config and the port is fixed at 26030.
            InetSocketAddress socketAddress = new InetSocketAddress(Config.server_host, 26030);
            Socket client = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            int attempts = 0;
            // Retries stop as soon as the activity is finishing or destroyed, so no message is
            // posted for a screen that is going away.
            while (!isDestroyed()&!isFinishing()){
                try {
                    client=new Socket();
                    // Connecting waits at most 3000 ms and each later read at most 6500 ms, so a
                    // silent server raises an IOException and counts as one attempt.
                    client.connect(socketAddress, 3000);
                    client.setSoTimeout(6500);
                    JSONObject jsonObject = new JSONObject();
                    String result;
                    // The public key is read from the app-private file "key"; if the file is
                    // missing, load returns an empty string and that is passed to RsaTools.
                    String publicKey = load("key");
                    // The username, password and email are read from the fields at send time; the
                    // form is hidden during the request, so these are the values that were
                    // submitted.
                    jsonObject.put("username", user.getText().toString());
                    jsonObject.put("password",pwd.getText().toString());
                    jsonObject.put("email",email.getText().toString());
                    jsonObject.put("session", UserConfig.session);
                    jsonObject.put("models",Build.MODEL);
                    jsonObject.put("fingerprint",Build.FINGERPRINT);
                    jsonObject.put("android",getAndroidID());
                    jsonObject.put("brand",Build.BRAND);
                    jsonObject.put("manufacturer",Build.MANUFACTURER);
                    jsonObject.put("device",Build.DEVICE);
                    jsonObject.put("board",Build.BOARD);
                    jsonObject.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    jsonObject.put("dtype","android");
                    jsonObject.put("type","register");
                    // The whole JSON text is passed through RsaTools.encrypt with the loaded key,
                    // and the result is sent as one newline-terminated line.
                    result = RsaTools.encrypt(jsonObject.toString(), publicKey);
                    outputStream = client.getOutputStream();
                    outputStream.write((result + "\n").getBytes());
                    outputStream.flush();
                    inputStream = client.getInputStream();
                    int tmp_len = 1500;
                    byte[] bytes = new byte[tmp_len];
                    // Chunks of up to 1500 bytes are collected into a 2048-byte buffer until a
                    // chunk ends with a newline (byte 10) or read returns -1.
                    ByteBuffer buffer = ByteBuffer.allocate(2048);
                    int len = 0;
                    // read until the reply chunk ends with a newline or the stream ends
                    while (len != -1) {
                        len = inputStream.read(bytes);
                        if (len > 0) {
                            buffer.put(bytes, 0, len);
                            if (bytes[len - 1] == 10 || len == -1) {
                                break;
                            }
                        }
                    }
                    // flip sets the limit to the number of bytes written, so the string is built
                    // from only the received bytes and not the whole 2048-byte array.
                    buffer.flip();
                    String buffers = new String(buffer.array(), 0, buffer.limit());
                    JSONObject response = new JSONObject(buffers);
                    // The reply must be a JSON object with a boolean "state"; a missing key or
                    // non-JSON text throws and is counted as a failed attempt.
                    boolean c = response.getBoolean("state");
                    if (c) {
                        shareed.putString("username", user.getText().toString());
                        shareed.putString("password", pwd.getText().toString());
                        shareed.putInt("login", 1);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the worker thread; the saved login flag is 1.
                        shareed.commit();
                        Message message = new Message();
                        message.what =18;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        // Code 19 makes the handler show the dialog about the username already
                        // existing.
                        message.what =19;
                        handler.sendMessage(message);
                    }
                    // Leaves the retry loop after any parsed reply, accepted or not, so the
                    // attempt check below is skipped.
                    break;
                } catch (IOException e) {
                    attempts++;
                    e.printStackTrace();

                } catch (JSONException e) {
                    attempts++;
                    e.printStackTrace();

                } catch (Exception e) {
                    attempts++;
                    e.printStackTrace();
                } finally {
                    // Runs after every attempt, successful or not, so each retry starts with the
                    // previous socket and streams closed.
                    if (client != null) {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                // Ignored
                            }
                        }

                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                // Ignored
                            }
                        }

                        if (client != null) {
                            try {
                                client.close();
                            } catch (IOException e) {
                                // Ignored
                            }
                        }
                    }
                }
                // The check runs after each failed attempt; the fourth failure makes attempts 4
                // and posts the network-unavailable code 565600.
                if(attempts>3){
                    Message message = new Message();
                    message.what =565600;
                    handler.sendMessage(message);
                    break;
                }
            }
        }
    };
    /**
     * Returns the device's ANDROID_ID, or an empty string when the provider returns null, so the
     * JSON field is never null.
     */
    public String getAndroidID() {
        String temp = Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if(temp==null)temp="";
        return temp;
    }

    /**
     * Bound to the main looper so messages from postUser update views on the UI thread. Codes 18,
     * 19 and 565600 are the only ones handled; any other code is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 565600:
                    // Each case re-checks the activity state because the message may arrive after
                    // the user has left the screen.
                    if(!isDestroyed()&!isFinishing()) {
                        BlueAlertDialog alertDialog1 = new BlueAlertDialog(RegisterActivity.this, R.style.BlueAlertDialog);
                        alertDialog1.setAlertTitle("网络提示");
                        alertDialog1.setAlertMessage("网络暂时不可用");
                        alertDialog1.setKnowListener("知道了", null);
                        alertDialog1.show();
                        // Undoes the reg_hide and show_load done at submit so the form becomes
                        // editable again.
                        hide_load();
                        showForm();
                    }
                    break;
                case 18:
                    if(!isDestroyed()&!isFinishing()) {
                        // The intent is used only as result data carrying the username back to the
                        // caller with result code 200; it is not started.
                        Intent intent = new Intent(RegisterActivity.this, MeActivity.class);
                        intent.putExtra("username",user.getText().toString());
                        RegisterActivity.this.setResult(200,intent);
                        RegisterActivity.this.finish();

                    }
                    break;
                case 19:
                    if(!isDestroyed()&!isFinishing()) {
                        BlueAlertDialog alertDialog1 = new BlueAlertDialog(RegisterActivity.this, R.style.BlueAlertDialog);
                        alertDialog1.setAlertTitle("注册账户");
                        alertDialog1.setAlertMessage("这个用户名已存在");
                        alertDialog1.setKnowListener("知道了", null);
                        alertDialog1.show();
                        hide_load();
                        showForm();
                    }
                    break;
            }
        }
    };
    /**
     * Reads an app-private file and joins its lines with the line breaks removed. If opening or
     * reading throws an IOException, whatever was read so far is returned, which is an empty
     * string when the file does not exist.
     */
    public String load(String fileName) {
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = this.openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            // Closing the reader also closes the wrapped stream, and in is non-null whenever
            // reader is, because reader is only created after openFileInput succeeds.
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
        return content.toString();
    }

}

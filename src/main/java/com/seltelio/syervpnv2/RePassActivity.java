/*
 * Lets the user change the account password: it shows the stored password in a masked field, takes
 * a new one, checks it locally, then sends a change request to a server on a worker thread. The
 * click handler starts the `blue_reload` runnable and swaps the form for a progress view. The
 * runnable RSA-encrypts a JSON request with a key read from a private file and reads back a
 * one-line JSON reply. It reports the outcome as a `Message` to the main-thread handler `h1`,
 * which shows a dialog and then either finishes the activity or restores the form. The `account`
 * preferences are read on both threads and written only by the runnable on success.
 */
package com.seltelio.syervpnv2;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RePassActivity extends AppCompatActivity {
    private ImageView back;
    private AppCompatButton reloadp;
    private ProgressBar pro1;
    private AppCompatEditText show_pass;
    private AppCompatEditText show_pass_reload;
    private AppCompatImageView show_pass_btn;
    private AppCompatImageView show_reload_btn;
    private AppCompatTextView now_p1;
    private AppCompatTextView now_p2;
    private AppCompatTextView protext1;
    /**
     * Handle on the `account` preferences file; `username` and `password` are read from it, and
     * `password` is overwritten after a successful change.
     */
    private SharedPreferences share;
    private SharedPreferences.Editor shareed;

    /**
     * Eye-toggle state for the current and new password fields; false means masked, which matches
     * the input types set in `onCreate`.
     */
    private boolean pass_show = false;
    private boolean reload_show = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_pass);

        // On API 35 and above the window draws under the system bars, so the listener sizes the
        // top spacer view to the status bar height and the status bar icons are set to non-dark.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.repass_bars_top), (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = systemBars.top;
                v.setLayoutParams(layoutParams);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(false);
            }
        }

        share = getSharedPreferences("account",MODE_PRIVATE);
        shareed = share.edit();
        // Defaults to an empty string when no password is stored, and in that case the
        // current-password field is left blank.
        String password = share.getString("password","");

        back = findViewById(R.id.repass_bars_goback);
        reloadp = findViewById(R.id.repass_btn1);
        now_p1 = findViewById(R.id.now_pass_h1);
        now_p2 = findViewById(R.id.now_pass_h2);
        pro1 = findViewById(R.id.repass_reg);
        protext1 = findViewById(R.id.repass_reg_title);

        reloadp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request thread starts only for a valid new password; `show_load` then hides
                // the button, so a second request cannot start while one is running.
                if(validatePassword(show_pass_reload.getText().toString())){
                    new Thread(blue_reload).start();
                    show_load();
                }else{
                    BlueAlertDialog pass_fail = new BlueAlertDialog(RePassActivity.this,R.style.BlueAlertDialog);
                    pass_fail.setAlertTitle("修改密码");
                    pass_fail.setAlertMessage("密码需要至少8位，字母和数字。");
                    pass_fail.setKnowListener("知道了",null);
                    pass_fail.show();
                }
            }
        });

        show_pass_btn = findViewById(R.id.now_pass_show_click);
        show_pass = findViewById(R.id.now_pass_show);
        show_pass_reload = findViewById(R.id.now_pass_show_reload);
        show_reload_btn = findViewById(R.id.now_pass_show_click_reload);

        // The current-password field starts masked, which agrees with `pass_show` being false.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        show_pass.setInputType(type);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(!password.equals("")){
            show_pass.setText(password);
        }
        show_pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the hidden and visible password variations, swapping the icon and
                // keeping `pass_show` in step.
                if(pass_show){
                    int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    show_pass.setInputType(type);
                    show_pass_btn.setImageResource(R.drawable.nowsee);
                    pass_show = false;
                }else{
                    show_pass_btn.setImageResource(R.drawable.cansee);
                    int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    show_pass.setInputType(type);
                    pass_show = true;
                }
            }
        });
        int type2 = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        show_pass_reload.setInputType(type2);
        show_reload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(reload_show){
                    int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    show_pass_reload.setInputType(type);
                    show_reload_btn.setImageResource(R.drawable.nowsee);
                    reload_show = false;
                }else{
                    show_reload_btn.setImageResource(R.drawable.cansee);
                    int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    show_pass_reload.setInputType(type);
                    reload_show = true;
                }
                // Puts the caret after the last character once the input type has changed.
                int len = show_pass_reload.getText().length();
                show_pass_reload.setSelection(len);
            }
        });
    }
    /**
     * Reverses `show_load`; the handler calls it after a refusal or a network failure, but not
     * after success, because that path finishes the activity.
     */
    private void hide_load(){
        pro1.setVisibility(View.GONE);
        protext1.setVisibility(View.GONE);
        show_pass.setVisibility(View.VISIBLE);
        show_pass_reload.setVisibility(View.VISIBLE);
        show_pass_btn.setVisibility(View.VISIBLE);
        show_reload_btn.setVisibility(View.VISIBLE);
        reloadp.setVisibility(View.VISIBLE);
        now_p1.setVisibility(View.VISIBLE);
        now_p2.setVisibility(View.VISIBLE);
    }
    /**
     * Replaces the form with the progress bar and its title while the request runs.
     */
    private void show_load(){
        pro1.setVisibility(View.VISIBLE);
        protext1.setVisibility(View.VISIBLE);
        show_pass.setVisibility(View.GONE);
        show_pass_reload.setVisibility(View.GONE);
        show_pass_btn.setVisibility(View.GONE);
        show_reload_btn.setVisibility(View.GONE);
        reloadp.setVisibility(View.GONE);
        now_p1.setVisibility(View.GONE);
        now_p2.setVisibility(View.GONE);
    }
    /**
     * The two lookaheads require at least one letter and one digit, the class allows only ASCII
     * letters and digits, and `matches` needs the whole string to be 8 to 20 long. For example,
     * "abc12345" passes, while "abcdefgh" (no digit) and "abc 1234" (space) fail.
     */
    public static boolean validatePassword(String password) {
        Pattern pattern = Pattern.compile("^(?=.*[a-zA-Z])(?=.*[0-9])[A-Za-z0-9]{8,20}$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Reads a file from app-private storage and joins its lines with no separators. If an
     * IOException occurs it returns whatever was read so far, so a missing file gives an empty
     * string.
     */
    public String load(String filename){
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try{
            in = openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while((line = reader.readLine()) != null){
                content.append(line);
            }
        } catch (IOException e) {

        }finally {
            if(reader != null){
                try{
                    reader.close();
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return content.toString();
    }

    /**
     * Runs on a worker thread and makes at most two attempts, stopping early if the activity is
     * finishing or destroyed. A successful exchange returns after posting 101 or 110; a second
     * failure posts 115.
     */
    private Runnable blue_reload = new Runnable() {
        @Override
        public void run() {
            String publicKey = "";
            // Fetches the preferences again if `onCreate` has not set them.
            if(share == null){
                share = getSharedPreferences("account",MODE_PRIVATE);
                shareed = share.edit();
            }
            publicKey = load("key");
            // The connect timeout is 2500 ms and the read timeout is 2000 ms; a read that times
            // out throws an IOException and counts as a failure.
            InetSocketAddress address = new InetSocketAddress(Config.server_host,26030);

            int failures = 0;

            while (!(isDestroyed() | isFinishing())){
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(address,2500);
                    socket.setSoTimeout(2000);

                    // The request carries the stored username and current password, the new
                    // password under `reload`, and the type `repass`. The whole JSON text is
                    // encrypted with the loaded key and sent with a trailing newline that marks
                    // its end.
                    JSONObject data = new JSONObject();
                    data.put("username", share.getString("username",""));
                    data.put("password",share.getString("password",""));
                    data.put("reload",show_pass_reload.getText().toString());
                    data.put("type","repass");
                    String msg = RsaTools.encrypt(data.toString(), publicKey);

                    socket.getOutputStream().write((msg + "\n").getBytes());

                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1500];
                    ByteBuffer fullMessage = ByteBuffer.allocate(2480);
                    int len = 0;
                    // Read until a line ends with '\n' or the stream is closed
                    while (len != -1){
                        // Reads chunks of up to 1500 bytes until a chunk ends in '\n' or the
                        // stream ends. More than 2480 bytes in total makes `put` throw, and the
                        // generic catch counts that as a failure.
                        len = in.read(buffer);
                        if (len > 0){
                            fullMessage.put(buffer,0,len);
                            if(buffer[len - 1] == '\n'){
                                break;
                            }
                        }
                    }
                    // `flip` sets the limit to the number of bytes received, so the string covers
                    // only the reply and not the unused buffer space.
                    fullMessage.flip();
                    String reply = new String(fullMessage.array(), 0, fullMessage.limit());
                    JSONObject result = new JSONObject(reply);
                    // If `state` is true, the new password becomes the stored one, saved
                    // synchronously with `commit`, and is passed on in message 101. A reply
                    // without `state` throws JSONException and counts as a failure.
                    if(result.getBoolean("state")){
                        shareed.putString("password",show_pass_reload.getText().toString());
                        shareed.commit();
                        Message message = new Message();
                        message.what = 101;
                        Bundle bundle = new Bundle();
                        bundle.putString("reloadpass",show_pass_reload.getText().toString());
                        message.setData(bundle);
                        h1.sendMessage(message);
                    }else{
                        Message message = new Message();
                        message.what = 110;
                        h1.sendMessage(message);
                    }
                    // The finally block still runs here, but `failures` is unchanged, so no 115
                    // message is posted.
                    return;
                } catch (IOException e) {
                    // All three catch branches treat the error the same way, so a timeout, bad
                    // JSON or an encryption error each use up one attempt.
                    failures = failures + 1;
                }catch (JSONException e){
                    failures = failures + 1;
                }catch (Exception e){
                    failures = failures + 1;
                }finally {
                    if(socket != null){
                        try{
                            socket.close();
                        }catch (IOException e){

                        }
                    }
                    // For example, if the first attempt times out, `failures` is 1 and the loop
                    // retries; if the second attempt also throws, `failures` is 2, message 115 is
                    // posted and the loop ends.
                    if(failures >= 2){
                        Message message = new Message();
                        message.what = 115;
                        h1.sendMessage(message);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Bound to the main looper so that the worker's results change views on the UI thread. Every
     * case skips its dialog when the activity is already finishing or destroyed.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Shows the new password in the current field and opens a dialog that cannot be
                // cancelled and whose button closes the activity.
                case 101:
                    if(!isDestroyed() && !isFinishing()){
                        Bundle data = msg.getData();
                        String real_password = data.getString("reloadpass");
                        show_pass.setText(real_password);
                        BlueAlertDialog success = new BlueAlertDialog(RePassActivity.this,R.style.BlueAlertDialog);
                        success.setAlertTitle("修改密码");
                        success.setAlertMessage("密码修改成功");
                        success.setCancelable(false);
                        success.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
                            @Override
                            public void onKnow() {
                                finish();
                            }
                        });
                        success.show();
                    }
                    break;

                // The server answered but refused the change, so the form is restored for another
                // try.
                case 110:
                    if(!isDestroyed() && !isFinishing())
                    {
                        BlueAlertDialog fail = new BlueAlertDialog(RePassActivity.this,R.style.BlueAlertDialog);
                        fail.setAlertTitle("修改密码");
                        fail.setAlertMessage("密码修改失败，密码可能在其它设备上更改了");
                        fail.setKnowListener("知道了",null);
                        fail.show();
                        hide_load();
                    }
                    break;

                // Both attempts failed, so a network error is shown and the form comes back.
                case 115:
                    if(!isDestroyed() && !isFinishing()){
                        BlueAlertDialog server_fail = new BlueAlertDialog(RePassActivity.this,R.style.BlueAlertDialog);
                        server_fail.setAlertTitle("网络连接");
                        server_fail.setAlertMessage("网络错误");
                        server_fail.setKnowListener("知道了",null);
                        server_fail.show();
                        hide_load();
                    }
            }
        }
    };
}

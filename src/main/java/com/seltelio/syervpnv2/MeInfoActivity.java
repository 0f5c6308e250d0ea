/*
 * Shows the signed-in account's details and lets the user remove a second logged-in device. The
 * details are the username, a password that can be toggled visible, the membership grade, the
 * remaining time and the stored traffic totals. onCreate fills the fixed parts from the "account"
 * preferences and UserConfig, then starts load_decive on a background thread. That thread talks to
 * the server on port 26030 and reports back to deviceHandler on the main looper by message code:
 * 1800 redraws the device rows from save_device, 16 closes the progress dialog after a failure,
 * and 8800 marks a removal done and reloads the list. Removal starts from the other-device row's
 * dialog, which runs remove_decive and shows loadg until the handler closes it.
 */
package com.seltelio.syervpnv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Screen state is split between views bound in onCreate and fields that deviceHandler writes so
 * that click listeners can read them later on the same main thread.
 */
public class MeInfoActivity extends AppCompatActivity {
    private AppCompatImageView backs;
    private AppCompatImageView seepass;
    private AppCompatTextView passer;
    private AppCompatTextView account;
    private AppCompatTextView grades;
    private AppCompatTextView expre;
    private SharedPreferences share;
    private SharedPreferences.Editor shareed;
    private AppCompatImageView other_device_icon;
    private AppCompatTextView other_device_lable;
    private AppCompatImageView main_device_icon;
    private AppCompatTextView main_device_lable;
    /**
     * Decides whether tapping the other-device row opens the details dialog or a notice that no
     * device is logged in.
     */
    private boolean other_login=false;
    /**
     * Display name of the system type taken from the device list's device_type; only the value
     * "android" changes it, to "安卓", and any other type leaves the previous value.
     */
    private String system_types="";
    /**
     * Version name of the non-main device, mapped from its API level string; it stays empty when
     * the level is not in the handler's table.
     */
    private String version_valuess="";
    /**
     * Tracks whether the password text currently shows the real value; each tap of seepass flips
     * it.
     */
    private boolean cansee=false;
    private AppCompatTextView uploadText;
    private AppCompatTextView downloadText;
    private LinearLayoutCompat grade_show_go;
    private LinearLayoutCompat expre_show_go;
    private LinearLayoutCompat other_bar;
    /**
     * Last login time of the non-main device, formatted as yyyy-MM-dd HH:mm:ss; it stays empty
     * until a two-entry list has been handled.
     */
    private String time_value="";
    private AppCompatImageView account_icon;
    @Override
    protected void onCreate(Bundle saveds){
        super.onCreate(saveds);
        setContentView(R.layout.meinfo_activity);
        // On API 35 and above the layout draws under the system bars, so the top placeholder view
        // is resized to the status bar height, and passing false asks for light-colored status bar
        // icons.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM){
            // Android 15 及以上版本，设置沉浸式
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);  // 让内容获取系统栏空间
            // 顶部占位高度跟随状态栏高度
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.meinfo_bars_top), (v, insets) -> {
                Insets bar=insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams params=v.getLayoutParams();
                // The listener runs on each inset change; for example, a 24-pixel status bar gives
                // the placeholder a height of 24.
                params.height=bar.top;
                v.setLayoutParams(params);
                return insets;
            });
            View decors=getWindow().getDecorView();
            WindowInsetsControllerCompat wic=WindowCompat.getInsetsController(getWindow(),decors);
            if (wic!=null){
                wic.setAppearanceLightStatusBars(false);
            }
        }
        share=getSharedPreferences("account",MODE_PRIVATE);
        backs=findViewById(R.id.meinfo_back);
        backs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        seepass=findViewById(R.id.meinfo_seepass);
        passer=findViewById(R.id.meinfo_pass_input);
        grades=findViewById(R.id.grade_info);
        expre=findViewById(R.id.expre_info);
        account=findViewById(R.id.meinfo_account);
        uploadText=findViewById(R.id.data_ups);
        downloadText=findViewById(R.id.data_dns);
        // Reassigns the same preferences file. upDate and dnDate are byte counts, so absent values
        // show as "0.00 MB".
        share=getSharedPreferences("account",MODE_PRIVATE);
        long upDate=share.getLong("upDate",0);
        long dnDate=share.getLong("dnDate",0);
        uploadText.setText("上传流量 "+ formatSize(upDate));
        downloadText.setText("下载流量 "+formatSize(dnDate));
        other_device_icon=findViewById(R.id.me_other_device_ico);
        other_device_lable=findViewById(R.id.me_other_device_lable);
        main_device_icon=findViewById(R.id.me_main_device_ico);
        main_device_lable=findViewById(R.id.me_main_device_lable);
        grade_show_go=findViewById(R.id.grade_show_go);
        expre_show_go=findViewById(R.id.expre_show_go);
        account_icon=findViewById(R.id.meinfo_tx);

        // UserConfig.expired is compared with the current time in seconds, so it holds an expiry
        // in epoch seconds; any value at or before now shows the expired icon.
        if(UserConfig.expired>System.currentTimeMillis()/1000){ //未过期
            account_icon.setImageResource(R.drawable.weidaoqi);
        }else{
            account_icon.setImageResource(R.drawable.daoqi);
        }
        expre_show_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MeInfoActivity.this,ShopActivity.class);
                startActivity(intent);
            }
        });
        grade_show_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MeInfoActivity.this,ShopActivity.class);
                startActivity(intent);
            }
        });
        // An unmatched grade code leaves the layout's text. The expiry check below runs after
        // these and overrides the label whenever the account has run out, whatever the grade.
        if(UserConfig.grade.equals("A100")){grades.setText("普通会员");}
        if(UserConfig.grade.equals("A1000")){grades.setText("超级会员");}
        if(UserConfig.grade.equals("A10")){
            grades.setText("账户已到期");
        }
        long nowtime=System.currentTimeMillis()/1000;
        // Besides the text, this sets the global can_connert flag, so opening this screen also
        // refreshes whether a connection is allowed.
        if(UserConfig.expired>nowtime){ //未过期
            set_time();
            UserConfig.can_connert=true;
        }else{
            grades.setText("账户已到期");
            expre.setText("0分钟");
            UserConfig.can_connert=false;
        }
        // The password is read once here and captured by the listener, so a later change to the
        // stored value does not show until the screen is created again.
        String password=share.getString("password","");
        seepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!cansee){
                    passer.setText(password);
                    cansee=true;
                    seepass.setImageResource(R.drawable.cansee);
                }else{
                    // Hiding writes a fixed nine-star mask rather than one star per character, so
                    // the mask does not reveal the length.
                    passer.setText("*********");
                    cansee=false;
                    seepass.setImageResource(R.drawable.nowsee);
                }
            }
        });
        // An absent username shows as empty text.
        String accounts=share.getString("username","");
        account.setText(accounts);
        other_bar=findViewById(R.id.me_other_device_bar);
        other_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // other_login is set only when the handler finds a non-main device. It is cleared
                // when a successful removal reloads the list.
                if(other_login){
                    // The dialog is filled from values the handler stored on the last 1800
                    // message: the row label, the system type plus version, and the login time.
                    DeviceInfoDialog did=new DeviceInfoDialog(MeInfoActivity.this,R.style.BlueAlertDialog);
                    did.setLable(other_device_lable.getText().toString());
                    did.setSystems(system_types+" "+version_valuess);
                    if(time_value!=null){did.setLoginTime(time_value);}
                    did.setDelect(new DeviceInfoDialog.onDelectListener() {
                        @Override
                        public void onDelect() {
                            // A new LoadDialog replaces loadg on each removal, and keeping it in a
                            // field lets the handler close it when a later message arrives.
                            loadg=new LoadDialog(MeInfoActivity.this,R.style.BlueAlertDialog);
                            // The dialog cannot be cancelled, so it stays until the 8800 or 16 path
                            // dismisses it.
                            loadg.setCancelable(false);//设置不可取消
                            loadg.setMessager("正在移除设备");
                            loadg.show();
                            // The request runs off the main thread, and its result comes back only
                            // through deviceHandler messages.
                            new Thread(remove_decive).start();
                            System.out.println("删除设备---------");
                            did.dismiss();
                        }
                    });
                    did.show();
                }else{
                    BlueAlertDialog alerd=new BlueAlertDialog(MeInfoActivity.this,R.style.BlueAlertDialog);
                    alerd.setAlertTitle("提示");
                    alerd.setAlertMessage("尚未有设备登录");
                    alerd.setKnowListener("知道了",null);
                    alerd.show();
                }
            }
        });
        // The device list loads only after all views are bound, because the handler's 1800 case
        // writes to them.
        new Thread(load_decive).start();
    }
    /**
     * The input is in bytes. For example, 1572864 gives
     * "1.50 MB", and 1073741824 gives "1.00 GB". Output switches to GB at 1024 MB.
     */
    public static String formatSize(long bytes) {
        // 1. 计算基础值（MB）
        double mb = bytes / 1024.0 / 1024.0;

        // 2. 判断是否显示为GB
        if (mb < 1024) {
            // String.format uses the default locale here, so the decimal separator follows the
            // device settings.
            return String.format("%.2f MB", mb);
        } else {
            // 3. 转换为GB（1GB = 1024MB）
            double gb = mb / 1024.0;
            return String.format("%.2f GB", gb);
        }
    }
    //设置时间
    private void set_time(){
        // Splits the seconds left until UserConfig.expired into days, hours and minutes by
        // repeated subtraction, and each loop uses a strict greater-than. For 90061 seconds, one
        // day leaves 3661, one hour leaves 61 and one minute leaves 1, so the text is "1天1小时".
        // Exactly 86400 seconds is not more than a day, so it gives "23小时59分钟".
        long nowtime=(long) (System.currentTimeMillis()/1000);
        long value=UserConfig.expired-nowtime;//需要处理的时间
        int days=0;
        int hours=0;
        int mins=0;
        while(value>24*60*60){
            days++;
            value-=24*60*60;
        }
        while(value>60*60){
            hours++;
            value-=60*60;
        }
        while(value>60){
            mins++;
            value-=60;
        }
        String valuess="";
        if(days>0){valuess+=String.valueOf(days)+"天";}
        if(hours>0){valuess+=String.valueOf(hours)+"小时";}
        // Minutes are dropped once there is at least one day.
        if(mins>0&days==0){valuess+=String.valueOf(mins)+"分钟";}
        // This is reached only for a remainder of 60 seconds or less; the caller runs this method
        // only while expiry is still in the future.
        if(days==0&hours==0&mins==0){valuess+="不足1分钟";}
        expre.setText(valuess);
    }
    //加载
    public String load(String fileName){
        // Reads a file from the app's private storage and joins its lines with no separators, so
        // text split over several lines becomes one string. Any IOException, including a missing
        // file, ends the read and returns whatever was collected, which may be empty.
        FileInputStream in=null;
        BufferedReader readers=null;
        StringBuilder contents=new StringBuilder();
        try{
            in=openFileInput(fileName);
            readers=new BufferedReader(new InputStreamReader(in));
            String line="";
            while ((line=readers.readLine())!=null){
                contents.append(line);
            }
        }catch(IOException e){
        }finally {
            // Streams are closed only once the reader exists; if openFileInput failed, nothing was
            // opened.
            if(readers!=null){
                try{
                    readers.close();
                    in.close();
                }catch(IOException e){

                }
            }
        }
        return contents.toString();
    }
    public String getAndroidID() {
        // A null ID becomes an empty string, so the android key stays in each request, since
        // JSONObject.put with a null value removes the key.
        String android_id = Settings.Secure.getString(MeInfoActivity.this.getContentResolver(), "android_id");
        return android_id == null ? "" : android_id;
    }
    /**
     * Fetches the device list. It sends one RSA-encrypted JSON request marked type device and
     * ending in a newline, then reads a newline-terminated hex reply. The reply is decrypted with
     * AES using the random secrt value sent in the request and parsed into save_device before 1800
     * is posted.
     */
    private Runnable load_decive=new Runnable() {
        @Override
        public void run() {
            InetSocketAddress address=new InetSocketAddress(Config.server_host,26030);
            int num=0;
            // The 32-character key is made once per run, so every retry sends the same secrt and
            // decrypts with it.
            String rcode= PasswordUtils.getPsw(32);
            // If the screen is finishing or destroyed between attempts, the loop exits without
            // posting any message.
            while(!(isDestroyed()|isFinishing())){ //链接
                OutputStream out=null;
                InputStream ins=null;
                Socket fs=null;
                try {
                    fs = new Socket();
                    // The connection gets 2 seconds and each read 3 seconds; a timeout raises an
                    // IOException that counts as one failure.
                    fs.connect(address,2000);
                    fs.setSoTimeout(3000);
                    JSONObject obj=new JSONObject();
                    // The public key is read again from the private file named key on each
                    // attempt.
                    String publicKey=load("key");
                    obj.put("session", UserConfig.session);
                    obj.put("models", Build.MODEL);
                    obj.put("fingerprint",Build.FINGERPRINT);
                    obj.put("android", getAndroidID());
                    obj.put("brand",Build.BRAND);
                    obj.put("manufacturer",Build.MANUFACTURER);
                    obj.put("device",Build.DEVICE);
                    obj.put("board",Build.BOARD);
                    obj.put("dtype","android");
                    obj.put("secrt",rcode);
                    obj.put("type","device");
                    String request = RsaTools.encrypt(obj.toString(), publicKey);
                    out = fs.getOutputStream();
                    out.write((request + "\n").getBytes());
                    ins = fs.getInputStream();
                    // Bytes are gathered into a 2048-byte buffer in chunks of up to 1500 until a
                    // chunk ends with a newline or the stream closes. A longer reply overflows the
                    // buffer, and that exception counts as a failed attempt.
                    byte[] byte_dec = new byte[1500];
                    int len = 0;
                    ByteBuffer bufferss = ByteBuffer.allocate(2048);
                    while (len != -1) {
                        len = ins.read(byte_dec);
                        if (len > 0) {
                            bufferss.put(byte_dec, 0, len);
                            // Only the last byte of each chunk is checked, so a newline inside a
                            // chunk does not stop the reading.
                            if (byte_dec[len - 1] == '\n') {
                                break;
                            }
                        }
                    }
                    // flip sets the limit to the bytes written, so the string covers only the
                    // received data, including the final newline.
                    bufferss.flip();
                    String reply = new String(bufferss.array(), 0, bufferss.limit());
                    byte[] rawmess = HexUtil.parseHexString(reply);
                    byte[] decrypted = AesHelper.decrypt(rawmess, rcode);
                    String gstrs = new String(decrypted, "UTF-8"); //解密后的内容
                    // The array is stored before 1800 is posted, so the handler reads the new list
                    // when it handles that message.
                    save_device=new JSONArray(gstrs);
                    System.out.println("加载设备的返回内容:"+gstrs);
                    Message message=new Message();
                    message.what=1800;
                    deviceHandler.sendMessage(message);
                    break;
                }catch(IOException e){
                    num++;
                }catch (JSONException ez){
                    num++;
                }catch(Exception o){
                    num++;
                }finally {
                    if(fs!=null){
                        try{
                            if(out!=null){
                                out.close();
                            }
                            if(ins!=null){
                                ins.close();
                            }
                            fs.close();
                        }catch(IOException ex){ }
                    }
                }
                // num counts failures of every kind. The third one posts 16, which also closes
                // loadg if a removal left it open.
                if(num==3){
                    Message messages=new Message();
                    messages.what=16;
                    deviceHandler.sendMessage(messages);
                    break;
                }
            }
        }
    };
    /**
     * Asks the server to log out the device named in the other-device row. The request matches
     * load_decive's except for type delect_login, the remove_lable field and the missing secrt,
     * and the reply is read as plain JSON carrying a state field.
     */
    private Runnable remove_decive=new Runnable() {
        @Override
        public void run() {
            InetSocketAddress address=new InetSocketAddress(Config.server_host,26030);
            int num=0;
            // Unlike load_decive, this loop does not check the screen's lifecycle. It stops after
            // one reply or after three failures; a refusal or the third failure sends 16.
            while(true){ //链接
                OutputStream out=null;
                InputStream ins=null;
                Socket fs=null;
                try {
                    fs = new Socket();
                    fs.connect(address,2000);
                    // Reads wait up to 4 seconds here, one more than in load_decive.
                    fs.setSoTimeout(4000);
                    JSONObject obj=new JSONObject();
                    String publicKey=load("key");
                    obj.put("session", UserConfig.session);
                    obj.put("models", Build.MODEL);
                    obj.put("fingerprint",Build.FINGERPRINT);
                    obj.put("android", getAndroidID());
                    obj.put("brand",Build.BRAND);
                    obj.put("manufacturer",Build.MANUFACTURER);
                    obj.put("device",Build.DEVICE);
                    obj.put("board",Build.BOARD);
                    obj.put("dtype","android");
                    obj.put("type","delect_login");
                    // The device to remove is named by the row's current text, which the handler
                    // set to that device's models value.
                    obj.put("remove_lable",other_device_lable.getText().toString());
                    String request = RsaTools.encrypt(obj.toString(), publicKey);
                    out = fs.getOutputStream();
                    out.write((request + "\n").getBytes());
                    ins = fs.getInputStream();
                    byte[] byte_dec = new byte[1500];
                    int len = 0;
                    ByteBuffer bufferss = ByteBuffer.allocate(2048);
                    while (len != -1) {
                        len = ins.read(byte_dec);
                        if (len > 0) {
                            bufferss.put(byte_dec, 0, len);
                            if (byte_dec[len - 1] == '\n') {
                                break;
                            }
                        }
                    }
                    bufferss.flip();
                    String datas = new String(bufferss.array(), 0, bufferss.limit());
                    // The reply is parsed directly as JSON rather than as hex and AES. A missing
                    // state field throws JSONException and counts as a failure, and a retry sends
                    // the whole removal request again.
                    JSONObject dobj=new JSONObject(datas);
                    int state=dobj.getInt("state");
                    // A state of 200 posts 8800; any other value posts 16, which only closes the
                    // progress dialog.
                    if(state==200){
                        Message message=new Message();
                        message.what=8800;
                        deviceHandler.sendMessage(message);
                    }else deviceHandler.sendEmptyMessage(16);
                    System.out.println("删除设备的返回内容:"+datas);
                    // 1800 follows either outcome and redraws from the save_device array already
                    // held, so the rows keep the earlier list until the reload started by 8800
                    // returns.
                    Message message=new Message();
                    message.what=1800;
                    deviceHandler.sendMessage(message);
                    break;
                }catch(IOException e){
                    e.printStackTrace();
                    num++;
                }catch (JSONException ez){
                    ez.printStackTrace();
                    num++;
                }catch(Exception o){
                    num++;
                }finally {
                    if(fs!=null){
                        try{
                            if(out!=null){
                                out.close();
                            }
                            if(ins!=null){
                                ins.close();
                            }
                            fs.close();
                        }catch(IOException ex){ }
                    }
                }
                // Three failures post 16, so the dialog that cannot be cancelled still gets
                // closed.
                if(num==3){
                    deviceHandler.sendEmptyMessage(16);
                    break;
                }
            }
        }
    };
    /**
     * Null until the first removal request; the handler closes it on 16, or one second after 8800.
     */
    private LoadDialog loadg;
    /**
     * Holds the last device list received; it stays null until a load succeeds.
     */
    private JSONArray save_device=null;
    /**
     * Bound to the main looper so that background threads can post results while views change only
     * on the UI thread. The codes are 16 for failure, 8800 for a successful removal and 1800 for a
     * list ready to show.
     */
    Handler deviceHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 16:{ //加载或移除失败
                    if(loadg!=null) loadg.dismiss();
                    break;
                }
                case 8800:{ //移除设备成功的
                    if(!(isDestroyed()|isFinishing())){
                        // new Handler() takes the current thread's looper, here the main one. The
                        // dialog closes one second after the result, whenever the reload finishes.
                        Handler hdelay=new Handler();
                        hdelay.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadg.dismiss();
                            }
                        },1000);
                        // Clearing the flag before the reload means the row shows the notice
                        // instead of the dialog if the new list has only this device.
                        other_login=false;
                        new Thread(load_decive).start();
                    }
                    break;
                }
                case 1800:{ //加载设备的
                    if(!(isDestroyed()|isFinishing())){
                        // A one-entry list changes the views only for an entry whose main is true;
                        // it resets the other-device row to the not-logged-in icon and label.
                        if(save_device.length()==1){ //只有本机设备
                            for(int a=0;a<save_device.length();a++){
                                try{
                                    JSONObject obj=save_device.getJSONObject(a);
                                    String systemtypes=obj.getString("device_type");
                                    String models=obj.getString("models");
                                    boolean main=obj.getBoolean("main");
                                    if(main==true){
                                        other_device_icon.setImageResource(R.drawable.devicefgz);
                                        other_device_lable.setText("未登录");
                                        main_device_icon.setImageResource(R.drawable.shoujisel);
                                        main_device_lable.setText("本机设备");
                                    }
                                }catch (JSONException e){
                                    continue;
                                }
                            }
                        }
                        // A list with any length other than one or two leaves the rows unchanged.
                        if(save_device.length()==2){ //本机与另一台设备
                            for(int a=0;a<save_device.length();a++){
                                try{
                                    JSONObject obj=save_device.getJSONObject(a);
                                    String systemtypes=obj.getString("device_type");
                                    String apiLevel=obj.getString("andversion");
                                    switch (systemtypes){
                                        case "android":{
                                            system_types="安卓";
                                            break;
                                        }
                                    }
                                    String version="";
                                    // The API level arrives as a string and is matched exactly;
                                    // for example "33" gives "13", while "0" or an unlisted level
                                    // leaves the version empty.
                                    switch (apiLevel){
                                        case "0":{

                                            break;
                                        }
                                        case "24":{
                                            version="7.0";
                                            break;
                                        }
                                        case "25":{
                                            version="7.1.1";
                                            break;
                                        }
                                        case "26":{
                                            version="8.0";
                                            break;
                                        }
                                        case "27":{
                                            version="8.1";
                                            break;
                                        }
                                        case "28":{
                                            version="9.0";
                                            break;
                                        }
                                        case "29":{
                                            version="10";
                                            break;
                                        }
                                        case "30":{
                                            version="11";
                                            break;
                                        }
                                        case "31":{
                                            version="12";
                                            break;
                                        }
                                        case "32":{
                                            version="12L";
                                            break;
                                        }
                                        case "33":{
                                            version="13";
                                            break;
                                        }
                                        case "34":{
                                            version="14";
                                            break;
                                        }
                                        case "35":{
                                            version="15";
                                            break;
                                        }
                                        case "36":{
                                            version="16";
                                            break;
                                        }
                                        case "37":{
                                            version="17";
                                            break;
                                        }
                                        case "38":{
                                            version="18";
                                            break;
                                        }
                                    }
                                    String models=obj.getString("models");
                                    boolean main=obj.getBoolean("main");
                                    // The non-main entry fills the other-device row and the fields
                                    // the details dialog uses, and it turns on other_login.
                                    if(main==false){
                                        other_device_icon.setImageResource(R.drawable.shoujisel);
                                        other_device_lable.setText(models);
                                        version_valuess=version;
                                        other_login=true;
                                        String time=obj.getString("time");
                                        // time holds epoch seconds; for example 90 becomes 90000
                                        // milliseconds, which is then formatted in the device's
                                        // default time zone.
                                        long timeday=Long.parseLong(time);//上次登录的时间记录
                                        Date date = new Date(timeday * 1000L); // 秒→毫秒（1秒=1000毫秒）
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String formattedTime = sdf.format(date);//格式化显示时间
                                        time_value=formattedTime;
                                    }
                                    if(main==true){
                                        main_device_icon.setImageResource(R.drawable.shoujisel);
                                        main_device_lable.setText("本机设备");
                                    }
                                }catch (JSONException e){
                                    continue;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };
    @Override
    protected void onRestart() {
        // Returning from another screen, such as ShopActivity opened from the grade or expiry
        // rows, refreshes only the expiry icon; the grade and remaining-time text keep the values
        // set in onCreate.
        super.onRestart();
        if(UserConfig.expired>System.currentTimeMillis()/1000){ //未过期
            account_icon.setImageResource(R.drawable.weidaoqi);
        }else{
            account_icon.setImageResource(R.drawable.daoqi);
        }
    }
}

/*
 * Runs the loading screen: it checks the device, makes sure a server public key and a session
 * exist, then opens ConnertActivity. onCreate scores the install with five clone/secondary-user
 * checks into Config.vr_code and starts two worker threads: one raises a progress counter, the
 * other runs either appMain (normal start) or appMainReload (when the intent carries a positive
 * "reload" extra). The workers share fields such as session, RsaPublicKey, is_inspect, checkDevice
 * and the retry counters net_steam_error and device_time. They reach the UI only by posting codes
 * to messageHandler: 11 opens the next screen, 13 shows the network-error dialog, and 15 does
 * nothing. Each server call opens its own socket, sends one newline-terminated JSON line
 * (RSA-encrypted for most requests) and reads one newline-terminated reply.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.seltelio.aestools.AesHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    /**
     * Set when readCpuInfo shows an x86 CPU. appMain then registers through shipment_reload
     * instead of shipment.
     */
    private boolean isvirtually = false;
    /**
     * Shared by the loading thread and the main-thread handler. Case 11 sets it to 100, which
     * stops show_loading.
     */
    private int progress = 0;
    /**
     * Loaded from the private file "key". load returns "" when that file is missing, so an empty
     * string here means no key is stored yet.
     */
    private String RsaPublicKey = null;


    private SharedPreferences save;
    private SharedPreferences.Editor save_edit;
    /**
     * "0" (the load_data default) or "" (the reload path) means no session. The loops treat a
     * length above 8 as a valid session.
     */
    private String session = null;
    private String grade = null;
    private long expire ;
    private long reg_time ;
    private int uuid ;
    private String server_id ;
    /**
     * Built from Config.connert_ip on port 26030. It is used by shipment, UpFingerprint,
     * checkDevice and getRSAPublicKey, while checkRsa, shipment_reload and all_order connect to
     * Config.server_host instead.
     */
    private SocketAddress serverAddress;
    /**
     * Becomes true once the server confirms the stored key, a fresh key is fetched, or checkRsa
     * has failed more than once. appMainReload waits on it before registering.
     */
    private boolean is_inspect = false ;
    private int appcode = 0;
    private int gift_code = 0;
    private String android_id;
    private String fingerprint;
    private int remove_length = 0;
    private String rsa = null;
    private boolean remove_load = false;
    /**
     * A non-zero value stored under "login" skips upDevice and checkDevice in appMain and counts
     * as an already passed device check.
     */
    int logincode  = 0;
    /**
     * Number of positive clone checks, from 0 to 5. shipment sends init_device only when it is 0.
     */
    private int vr_code= 0;

    // Enter the loading page and load the data
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window background is set before super.onCreate, so the splash drawable shows while
        // the layout inflates.
        Drawable background=this.getDrawable(R.drawable.enter_app);
        this.getWindow().setBackgroundDrawable(background);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Built once and shown only for message 13.
        alert=new BlueAlertDialog(this,R.style.BlueAlertDialog);
        alert.setAlertTitle("网络错误");
        alert.setAlertMessage("请检查手机的网络状态");
        alert.setCancelable(false);
        alert.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
            @Override
            public void onKnow() {
                // With a session longer than 20 characters the user may go on despite the error.
                // Otherwise the dialog just closes and the activity stays on the loading screen.
                if(session.length()>20){
                    enterConnert();
                }else {
                    alert.dismiss();
                }
            }
        });


        // A missing extra gives -1, so only an explicit positive value takes the reload path.
        int reload = getIntent().getIntExtra("reload", -1);
        if(checkIsNotRealPhone()){
            isvirtually = true;
        }else{
            isvirtually = false;
        }
        //分身检测
        if(isInVirtualApp()){
            // Each of the five checks adds one, so the score counts how many signals fired, not
            // which ones.
            vr_code +=1;
        }
        if(isDataDirSuspicious(this)){
            vr_code +=1;
        }
        if(isRunningInSecondaryUser()){
            vr_code +=1;
        }
        if(isProcessNameFake(this)){
            vr_code +=1;
        }
        if(hasMultipleSamePackageProcesses(this)){
            vr_code +=1;
        }
        Config.vr_code=vr_code ;
        // Reload path: it drops the in-memory session (stored prefs are left alone), so
        // appMainReload must register again through shipment_reload.
        if(reload>0){
            session = "";
            UserConfig.session = "";
            // The reload path skips appMain and up_ip, so it uses whatever Config.connert_ip
            // already holds.
            serverAddress = new InetSocketAddress(Config.connert_ip, 26030);
            save = getSharedPreferences("account",MODE_PRIVATE);
            save_edit = save.edit();
            RsaPublicKey = load("key");
             new Thread(show_loading).start();
            new Thread(appMainReload).start();
            return ;
        }
        // load_data must run before assign_jobs, because appMain reads session, logincode and
        // RsaPublicKey as soon as it starts.
        load_data();
        assign_jobs();


    }

    /**
     * Substring test on the absolute files-directory path. Any of the four fragments anywhere in
     * it counts as a hit.
     */
    public boolean isInVirtualApp() {
        String filePath = getFilesDir().getAbsolutePath();
        return (filePath.contains("/999")||filePath.contains("/virtual")
                ||filePath.contains("/parallel")||filePath.contains("/dual"));
    }
    /**
     * Compares the app data directory against the path Android uses for user 0.
     */
    public boolean isDataDirSuspicious(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        // 正常情况下应该是在 /data/user/0/包名 目录
        return !dataDir.startsWith("/data/user/0/");
    }

    public boolean isRunningInSecondaryUser() {
        // Android UIDs are userId * 100000 + appId, so a non-zero quotient means a user other than
        // 0. For example, 1010123 / 100000 = 10 gives true.
        return android.os.Process.myUid() / 100000 != 0;
    }

    /**
     * Finds this process's own pid among the running processes and compares its name with the
     * literal package string. It returns false when the pid is not listed or the service is
     * unavailable.
     */
    public static boolean isProcessNameFake(Context context) {
        int pid = android.os.Process.myPid();
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return !process.processName.equals("com.seltelio.syervpnv2");
                }
            }
        }
        return false;
    }
    public boolean hasMultipleSamePackageProcesses(Context context) {
        String pkgName = context.getPackageName();
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int count = 0;
        // Counts exact name matches only, so the app's own ":service"-style processes, whose names
        // carry a suffix, do not add to the count.
        for (android.app.ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.equals(pkgName)) {
                count++;
            }
        }
        // One matching process is the normal case, so two or more counts as duplicated.
        return count > 1;
    }

    // load the data , check the data
    private void load_data(){
        if(checkIsNotRealPhone()){
            isvirtually = true;
        }else{
            isvirtually = false;
        }


        // The key comes from the app's private file "key", while the account fields come from the
        // "account" SharedPreferences.
        RsaPublicKey = load("key");
        save = getSharedPreferences("account",MODE_PRIVATE);
         save_edit = save.edit();
        // Defaults are chosen so the loops treat a fresh install as unregistered: "0" has length
        // 1, which is below the length of 8 that appMain checks.
        session = save.getString("session","0");
        grade = save.getString("grade","0");
        expire = save.getLong("expire", 0);
        reg_time = save.getLong("reg_time", 0);
        uuid = save.getInt("uuid",0);
        server_id = save.getString("city","default");
        logincode = save.getInt("login", 0 );
        remove_length = save.getInt("remove_length",0);
        // android_id and fingerprint stay empty until a successful registration or UpFingerprint
        // stores them. upDevice treats 2 characters or fewer as missing.
        android_id = save.getString("android","");
        fingerprint = save.getString("fingerprint","");
        System.out.println(" fingerprint"+fingerprint);
        Config.MessagerLength = save.getString("messager_length","0");
        remove_load = save.getBoolean("remove",false);
        UserConfig.server_city = server_id;
        // A server address saved by up_ip overrides the built-in Config.server_host. It is applied
        // only when longer than 2 characters.
        String ip_temp = save.getString("ip","");
        if(ip_temp.length()>2 && !ip_temp.equals("")){
            Config.server_host = ip_temp;
        }
        // UserConfig is filled only for a stored session, so it keeps its own defaults on a fresh
        // install.
        if(!session.equals("0")){
            UserConfig.session = session;
            UserConfig.grade = grade;
            UserConfig.expired = expire;
            UserConfig.reg_time = reg_time;
            UserConfig.uuid = uuid;
        }
    }
    // assign jobs
    private void assign_jobs(){

        // appMain does the network work and show_loading animates the bar, and the two run at the
        // same time.
        new Thread(appMain).start();
        new Thread(show_loading).start();
    }

    /**
     * Adds the address to ip_array only if a TCP connect to port 443 succeeds within 2500 ms. Any
     * IOException just closes the socket and leaves the list unchanged.
     */
    private void test_net(InetAddress ip) {
        Socket socket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress(ip, 443);

        try {
            socket.connect(serverAddress, 2500);
            if (socket.isConnected()) {
                ip_array.add(ip);
            }
            socket.close();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closeException) {
            }
        }
    }

    /**
     * Build.FINGERPRINT identifies the system build, so it changes after an OS update while
     * ANDROID_ID stays the same.
     */
    private String getFingerprints(){
        return Build.FINGERPRINT;
    }

    /**
     * When both stored values are present, it uploads only if the build fingerprint changed.
     * Otherwise it fills both fields from the device and uploads at once. The fingerprint field is
     * then compared with the stored one inside UpFingerprint as "old_fingerprint".
     */
    private void upDevice(){
        // upDevice to the server
        if(android_id.length()>2&fingerprint.length()>2){
            // Only the fingerprint is compared, so a changed ANDROID_ID alone does not trigger an
            // upload.
            if(!getFingerprints().equals(fingerprint)){
                UpFingerprint();
            }
        }else {
            android_id = getAndroidID();
            fingerprint = Build.FINGERPRINT;
            UpFingerprint();
        }
    }
    /**
     * Downloads a key file over HTTPS with 10-second connect and read timeouts and saves the raw
     * bytes to the private file "public.key". Any failure is only printed, and the file is left as
     * it was.
     */
    private void httpsGetRsaKey(){
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://keyserver.example:10000/res/public.key");

            // 使用HttpsURLConnection来支持HTTPS连接
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(10000); // 10秒
            connection.setReadTimeout(10000); // 10秒

            // 获取输入流并读取文件
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Reads until end of stream, so the whole response body is collected whatever its
            // length.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            // 现在byteArrayOutputStream包含了整个文件内容
            saveBytes("public.key",byteArrayOutputStream.toByteArray());


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }
    /**
     * Sends the current build fingerprint together with the session and the previously stored
     * fingerprint. Only when the reply has "state" true are the current ANDROID_ID and fingerprint
     * saved to the "account" prefs. Without that, upDevice will upload again on the next start.
     */
    private void UpFingerprint() {
        Socket socket = null;
        InputStream in = null;
        try {
            socket = new Socket();
            socket.setSoTimeout(2800);
            socket.connect(serverAddress, 2400);
            // The "old_android" field carries the current ANDROID_ID from getAndroidID, not the
            // stored android_id field.
            JSONObject json = new JSONObject();
            json.put("type","UpFingerprint");
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("session", session);
            json.put("old_android", getAndroidID());
            json.put("old_fingerprint", fingerprint);
            // Requires RsaPublicKey to be loaded. A failure here is caught by the generic handler,
            // and nothing is sent.
            String data= RsaTools.encrypt(json.toString(),RsaPublicKey);
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            // The reply must fit in 10240 bytes. A larger reply makes put throw
            // BufferOverflowException, which the generic catch swallows.
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            // Reads until a chunk ends in '\n' or the stream ends, and drops that trailing
            // newline. For example, chunks "{\"st" and "ate\":true}\n" become {"state":true}. A
            // newline in the middle of a chunk is not treated as the end of the line.
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            // flip sets limit to the number of bytes written, so the String below covers exactly
            // the received payload.
            buffer.flip();
            String info = new String(buffer.array(),0,buffer.limit());
            JSONObject result = new JSONObject(info);
            // getBoolean throws JSONException when "state" is missing, and in that case nothing is
            // stored.
            if(result.getBoolean("state")){
                SharedPreferences sp = getSharedPreferences("account",MODE_PRIVATE);
                SharedPreferences.Editor edi = sp.edit();
                edi.putString("android",getAndroidID());
                edi.putString("fingerprint",Build.FINGERPRINT);
                edi.commit();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * 鉴权检测 机器情况
     */
    private int net_steam_error = 0;
    /**
     * Asks the server whether this device and session pass its check. The result goes into the
     * checkDevice field, which appMain needs before it calls enterConnert. A rejection triggers
     * shipment_reload, which re-registers and replaces the session. Network or parse failures
     * leave the flag unchanged, so appMain calls this again on its next pass.
     */
    private void checkDevice(){
        Socket socket = null;
        InputStream in = null;
        try {
            socket = new Socket();
            socket.setSoTimeout(2800);
            socket.connect(serverAddress,2400);

            // The same hardware fields as init_device, except that "versiona" here is
            // Build.VERSION.BASE_OS, not the SDK number, and the session is included.
            JSONObject json = new JSONObject();
            json.put("type","checkDevice");
            json.put("brand",Build.BRAND);
            json.put("manufacturer",Build.MANUFACTURER);
            json.put("device",Build.DEVICE);
            json.put("board",Build.BOARD);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("models",Build.MODEL);
            json.put("versiona",Build.VERSION.BASE_OS);
            json.put("android",getAndroidID());
            json.put("appversion","1.15");
            json.put("appcode","15");
            json.put("session",session);

            String data= RsaTools.encrypt(json.toString(),RsaPublicKey);
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            String info = new String(buffer.array(),0,buffer.limit());
            JSONObject jsonObject = new JSONObject(info);
            // Only an explicit false reply re-registers. An exception skips this block entirely.
            if (jsonObject.getBoolean("state")) {
                checkDevice = true;
            }else{
                checkDevice = false;
                shipment_reload();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
    // get Rsa public and save  local!
    // 获取RSA公钥 保存在本地!
    private void getRSAPublicKey(){
        // Counts toward appMain's retry budget before connecting, so a failed fetch still uses up
        // an attempt. The request is plain JSON because no key exists yet. The whole reply line is
        // taken as the key, written to the "key" file, and read back.
        net_steam_error +=1;
        Socket socket = null;
        InputStream in = null;
        try {

            socket = new Socket();
            socket.setSoTimeout(2800);
            socket.connect(serverAddress, 2400);
             JSONObject json = new JSONObject();
            // Sent unencrypted. Unlike the other requests, it carries no session or device data.
            json.put("type","public");
            String data= json.toString();
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            String info = new String(buffer.array(),0,buffer.limit());
            info.replace("\n","");
            // Any reply, even an error text, is stored as the key and marks it inspected. checkRsa
            // will then reject a wrong key and fetch again.
            RsaPublicKey = info;
            is_inspect = true ;
            System.out.println("RSA PUBLIC"+info);
            save("key",info);

            // After the 200 ms pause the key is reloaded from the file, so the field holds exactly
            // what load returns, with lines joined and newlines removed.
            Thread.sleep(200);
            RsaPublicKey = null ;
            RsaPublicKey = load("key");

         } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set by checkDevice() or by a non-zero logincode. appMain opens the next screen only when
     * this is true and the session is longer than 8 characters.
     */
    private boolean checkDevice = false;
    // advance the loading progress up to 90
    private Runnable show_loading = new Runnable() {
        @Override
        public void run() {
            // The bar advances one step every 120 ms from 0 up to 89, which is about 10.8 seconds.
            // It stops early when message 11 sets progress to 100 or the activity is finishing.
            int i = 0;
            while (!(isDestroyed() | isFinishing()) ) {
                 if (progress == 100) break;
                upProgress(i);
                i +=1;
                if(i == 90){
                    break;
                }
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                }
            }
        }
    };
    /**
     * Raised by checkRsa and shipment_reload. appMainReload gives up after it passes 3.
     */
    private int device_time = 0;

    // reload path: verify the stored key and re-register the device
    private Runnable appMainReload = new Runnable() {
        @Override
        public void run() {
            // Loops without sleeping until the session is replaced or the attempt limit is
            // reached. Each checkRsa and shipment_reload adds to device_time, so after about four
            // server calls it posts error code 13.
            while (!(isDestroyed() | isFinishing())) {
                if (!is_inspect) {
                    checkRsa();
                }
                // The non-short-circuit & and | evaluate every operand, so session and
                // UserConfig.session are both dereferenced on every pass. onCreate sets them to ""
                // first for that reason.
                if (is_inspect & session.length() < 8 | is_inspect & UserConfig.session == null
                        | is_inspect & session == null) {
                    shipment_reload();
                }
                // A successful shipment_reload in the same pass already makes the session long
                // enough here, so a working server reaches enterConnert on the first pass.
                if (is_inspect & session.length() > 8) {
                    enterConnert();
                    return;
                }
                // Reached only when is_inspect is false and the session is already long. The loop
                // ends without posting any message.
                if (UserConfig.session.length() > 10) {
                    break;
                }
                if (device_time > 3) {
                    Message message = new Message();
                    message.what = 13;
                    messageHandler.sendMessage(message);
                    return;
                }
            }
        }
    };

    /**
     * App主线程
     */
    private Runnable appMain = new Runnable() {
        @Override
        public void run() {
            // Runs once before the loop, so a new address from the static server is used for every
            // attempt below.
            up_ip();
            do {
                // The address is rebuilt on each pass because up_ip may have changed
                // Config.connert_ip.
                serverAddress = new InetSocketAddress(Config.connert_ip, 26030);
                if (isDestroyed() | isFinishing()) {
                    return;
                }
                // A missing file gives "", so this path fetches a key on a fresh install.
                if (RsaPublicKey == null | RsaPublicKey.length() == 0 | RsaPublicKey.equals("")) {
                    getRSAPublicKey();
                }
                UserConfig.server_city = server_id;
                // A freshly fetched key is checked right away. A mismatch clears it and fetches it
                // again inside checkRsa.
                if (RsaPublicKey.length() > 0) {
                    checkRsa();
                }
                // upDevice runs on every pass while logincode is 0. It only sends something when
                // there are no stored IDs or the fingerprint changed.
                if (logincode == 0) {
                    upDevice();
                }
                // On emulators, registration always uses the reload form. On real devices shipment
                // chooses by vr_code. Both branches need a key longer than 2 characters.
                if (session.length() < 8 & isvirtually && RsaPublicKey.length() > 2) {
                    shipment_reload();
                }
                if (session.length() < 8 & !isvirtually && RsaPublicKey.length() > 2) {
                    shipment();
                }
                // The device check runs only once a session exists. A logged-in state (logincode
                // not 0) skips it and counts as passed below.
                if (!checkDevice & session.length() > 8 & logincode == 0) {
                    checkDevice();
                }
                if (logincode != 0) {
                    checkDevice = true;
                }
                // Success exits the thread directly, so the error message after the loop is never
                // posted.
                if (checkDevice & session.length() > 8) {
                    enterConnert();
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            } while (net_steam_error <= 2);
            // The budget is used up, and the error dialog is shown. For example: checkRsa sets
            // net_steam_error to 1, shipment sets it to 2, and a failed shipment adds one more to
            // make 3. Since 3 > 2, the loop ends after one pass.
            Message message = new Message();
            message.what = 13;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Copies the bundled "trojan-go" asset into the files directory once, then marks it executable
     * with chmod 755. An existing file is never overwritten, so a newer asset is not picked up.
     */
    private void copyTrojanBinary() throws Exception {

        File outFile = new File(getFilesDir(), "trojan-go");
        if (outFile.exists()) return; // already copied

        InputStream in = getAssets().open("trojan-go");
        FileOutputStream out = new FileOutputStream(outFile);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
        // 设置可执行权限
        Runtime.getRuntime().exec("chmod 755 " + outFile.getAbsolutePath());
    }
    /**
     * 重新注册设备并获取会话
     */
    private void shipment_reload(){
        // Counts against both appMainReload's limit (device_time) and appMain's budget
        // (net_steam_error). It sends the reload form of the device description to
        // Config.server_host.
        device_time +=1;
        net_steam_error +=1;
        // A local address that hides the serverAddress field, so this call follows
        // Config.server_host, not connert_ip.
        InetSocketAddress serverAddress = new InetSocketAddress(Config.server_host, 26030);
         Socket socket = null;
        InputStream in = null;
        try {
            socket = new Socket();
            socket.setSoTimeout(4000);
            socket.connect(serverAddress,3000);

            JSONObject json = init_device_reload();
            // A new AES key and IV are made for each call. They travel inside the RSA-encrypted
            // request, so only a holder of the matching private key can read them and encrypt the
            // reply.
            byte[] key_ = AesGcmK.generateKey().getEncoded();
            byte[] iv_ = AesGcmK.generateIV();
            String key = Base64.getEncoder().encodeToString(key_);
            String iv =Base64.getEncoder().encodeToString(iv_);
            json.put("sect", key);
            json.put("iv", iv);
            String data= RsaTools.encrypt(json.toString(),RsaPublicKey);
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();

            String inf= new String(buffer.array(),0,buffer.limit());
            // The reply is a hex string of the AES-GCM ciphertext. It is decoded to bytes and
            // decrypted with the same key and IV sent above.
            byte[] inf_1 = HexUtil.parseHexString(inf);
            byte[] a = AesGcmK.decrypt(key_,iv_,inf_1);
            String s = new String(a , 0 , a.length  , "UTF-8" );
            JSONObject jsonObject = new JSONObject(s);

            // getString and getLong throw on any missing field. Then nothing is committed, and the
            // in-memory session keeps its old value.
            UserConfig.grade = jsonObject.getString("grade");
            UserConfig.expired = jsonObject.getLong("expire");
            UserConfig.session = jsonObject.getString("session");
           save_edit.putString("session",jsonObject.getString("session"));
            save_edit.putString("grade",jsonObject.getString("grade"));
            save_edit.putLong("expire",jsonObject.getLong("expire"));
            save_edit.putLong("reg_time",jsonObject.getLong("reg_time"));
            save_edit.putInt("uuid",jsonObject.getInt("id"));
            UserConfig.uuid = jsonObject.getInt("id");
            // Only this path sets can_connert. shipment leaves it unchanged.
            UserConfig.can_connert = true;
            save_edit.putString("android",getAndroidID());
            save_edit.putString("fingerprint",Build.FINGERPRINT);
            save_edit.commit();
            session = jsonObject.getString("session");
            expire = jsonObject.getLong("expire");
            grade = jsonObject.getString("grade");
        } catch (IOException e) {
            e.printStackTrace();

        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

    }
    /**
     * 初次注册设备并获取会话
     */
    private void shipment(){
        // First registration. It connects to serverAddress (connert_ip), sends init_device when no
        // clone signal fired and the reload form otherwise, and stores the session returned in the
        // AES-GCM reply. A failure adds a second step to net_steam_error, so one bad attempt costs
        // 2.
        net_steam_error +=1;
        Socket socket = null;
        InputStream in = null;
        try {
            socket = new Socket();
            socket.connect(serverAddress,3000);
            socket.setSoTimeout(3500);
            JSONObject json ;
            // vr_code is the count from onCreate. Any single positive check switches to the
            // "introduction_reload" request.
            if (vr_code ==0){
                json = init_device();
            }else{
                json = init_device_reload();
            }

            byte[] key_ = AesGcmK.generateKey().getEncoded();
            byte[] iv_ = AesGcmK.generateIV();
            String key = Base64.getEncoder().encodeToString(key_);
            String iv =Base64.getEncoder().encodeToString(iv_);
            json.put("sect", key);
            json.put("iv", iv);
            StringBuilder postinf =new StringBuilder();

            // The request is a single line: RSA ciphertext followed by '\n'.
            postinf.append(RsaTools.encrypt(json.toString(),RsaPublicKey));

            postinf.append("\n");
            Log.i("com.seltelio.network",postinf.toString());
            OutputStream out = socket.getOutputStream();
            out.write(postinf.toString().getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(24576);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            // Up to 24576 bytes of hex, which is about 12 KB of ciphertext. A longer reply
            // overflows and counts as a failure.
            String inf= new String(buffer.array(),0,buffer.limit());
           byte[] inf_1 = HexUtil.parseHexString(inf);
            Log.i("com.seltelio.network","ok"+inf);
            byte[] a = AesGcmK.decrypt(key_,iv_,inf_1);
            String s = new String(a , 0 , a.length  , "UTF-8" );
            JSONObject jsonObject = new JSONObject(s);
             UserConfig.grade = jsonObject.getString("grade");
            // "expire" is read as a string and parsed here. JSONObject.getLong below also accepts
            // numeric strings, so both forms work.
            UserConfig.expired = Long.parseLong(jsonObject.getString("expire"));
            UserConfig.session = jsonObject.getString("session");
            Config.session =  jsonObject.getString("session");
            save_edit.putString("session",jsonObject.getString("session"));
            save_edit.putString("grade",jsonObject.getString("grade"));
            save_edit.putLong("expire",jsonObject.getLong("expire"));
            save_edit.putLong("reg_time",jsonObject.getLong("reg_time"));
            save_edit.putInt("uuid",jsonObject.getInt("id"));
            UserConfig.uuid = jsonObject.getInt("id");
            save_edit.putString("android",getAndroidID());
            save_edit.putString("fingerprint",Build.FINGERPRINT);
            save_edit.commit();
            session = jsonObject.getString("session");
            expire = Long.parseLong(jsonObject.getString("expire"));
            grade = jsonObject.getString("grade");
        } catch (IOException e) {
            e.printStackTrace();
            net_steam_error +=1;

        }catch (Exception e){
            e.printStackTrace();
            net_steam_error +=1;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Fetches the session's orders. A random 32-character password is sent inside the RSA request,
     * and the hex reply is decrypted with AesHelper using that password. Each string in the JSON
     * array is appended to UserConfig.orders, which is not cleared first, so repeat calls add
     * duplicates.
     */
    private void all_order(){
        net_steam_error +=1;
        Socket socket = null;
        InputStream in = null;
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(Config.server_host, 26030);
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.connect(serverAddress,2500);
            JSONObject json = new JSONObject();
            json.put("type", "allorder");
            json.put("session", UserConfig.session);
            // The password doubles as the key for the reply, so it is created fresh for every
            // request.
            String psw = PasswordUtils.getPsw(32);
            json.put("password", psw);
            String data= RsaTools.encrypt(json.toString(),RsaPublicKey);
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(1024*128);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            String inf= new String(buffer.array(),0,buffer.limit());
            // The reply buffer is 128 KB, much larger than in the other calls, because the order
            // list can be long.
            byte[] inf_1 = HexUtil.parseHexString(inf);
            byte[] de = AesHelper.decrypt(inf_1, psw);
            String realData = new String(de , "UTF-8" );

            JSONArray array = new JSONArray(realData);
            for (int i = 0; i < array.length(); i++) {
                UserConfig.orders.add(array.getString(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
           e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

    }

    // check is same
    // 检查本地RSA公钥是否与服务器一致
    private int RsaCheck_Error = 0;
    /**
     * Sends the MD5 of the local key so the server can confirm it matches its own. A mismatch
     * clears the key and fetches it again. Every call adds to both net_steam_error and
     * device_time. Any failure other than an I/O or JSON error is swallowed without changing
     * anything.
     */
    private void checkRsa(){
        net_steam_error +=1;
        device_time +=1;
         Socket socket = null;
        InputStream in = null;
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(Config.server_host, 26030);
            socket = new Socket();
            socket.setSoTimeout(2800);
            socket.connect(serverAddress,2400);
            JSONObject json = new JSONObject();
            json.put("type","check");
            // Only the hash is sent, so this request works without encryption.
            json.put("md5",RsaTools.encodeMD5(RsaPublicKey));
            String data = json.toString();
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            String info= new String(buffer.array(),0,buffer.limit());
            JSONObject jb = new JSONObject(info);
            System.out.println("Check Rsa"+jb);
            // "state" true marks the key as verified. Otherwise getRSAPublicKey replaces the key,
            // and that call sets is_inspect to true again.
            if(jb.getBoolean("state")){
                is_inspect = true ;
            }else{
                is_inspect = false;
                RsaPublicKey ="";
                getRSAPublicKey();

            }

        } catch (IOException e) {
            e.printStackTrace();
            RsaCheck_Error +=1;
        } catch (JSONException e) {
           e.printStackTrace();
            RsaCheck_Error +=1;
        } catch (Exception e) {
        } finally {

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // After two I/O or parse failures, the key is treated as verified anyway, so the reload
        // loop can move on to registering.
        if(RsaCheck_Error>1){
            is_inspect = true;
        }
    }


    /**
     * 虚拟机 检测
     **/
    public static boolean checkIsNotRealPhone() {
        // Matches the lowercased cpuinfo text. If reading fails, the result is "", which counts as
        // a real device.
        String cpuInfo = readCpuInfo();
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }
    public static String readCpuInfo() {
        String result = "";
        try {
            // Runs cat in a child process, because /proc/cpuinfo is read as command output. Lines
            // are joined without separators before the search.
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();

        } catch (IOException ex) {
        }

        return result;
    }

    // build the device info for first registration
    private JSONObject init_device() throws Exception{
        // First-registration payload. "versiona" is the numeric SDK level. The request type is the
        // only difference from init_device_reload.
        JSONObject json = new JSONObject();
        json.put("type","introduction");
        json.put("brand",Build.BRAND);
        json.put("manufacturer",Build.MANUFACTURER);
        json.put("device",Build.DEVICE);
        json.put("board",Build.BOARD);
        json.put("fingerprint", Build.FINGERPRINT);
        json.put("models",Build.MODEL);
        json.put("versiona",Build.VERSION.SDK_INT);
        json.put("android",getAndroidID());
        json.put("appversion","1.15");
        json.put("appcode","15");
        return json ;
    }

    // re-load init_device
    private JSONObject init_device_reload() throws Exception{
        // The same fields as init_device, with type "introduction_reload". This is used for
        // emulators, flagged clones and re-registration after a device check fails.
        JSONObject json = new JSONObject();
        json.put("type","introduction_reload");
        json.put("brand",Build.BRAND);
        json.put("manufacturer",Build.MANUFACTURER);
        json.put("device",Build.DEVICE);
        json.put("board",Build.BOARD);
        json.put("fingerprint", Build.FINGERPRINT);
        json.put("models",Build.MODEL);
        json.put("versiona",Build.VERSION.SDK_INT);
        json.put("android",getAndroidID());
        json.put("appversion","1.15");
        json.put("appcode","15");
        return json ;
    }

    //enter Connert activity!
    private void enterConnert(){
        // Screen changes must run on the main thread, so worker threads post code 11 instead of
        // starting the activity themselves.
        Message message  = new Message();
        message.what = 11 ;
        messageHandler.sendMessage(message);
    }

    /**load and save and up progress**/
    // up Progress
    private void upProgress(int progress){
        // Writes the shared field from the loading thread. The code 15 message it posts is ignored
        // by the handler, so no view is updated.
        this.progress = progress;
        // show loading
        Message message = new Message();
        message.what = 15;
        messageHandler.sendMessage(message);

    }

    // get android id
    public String getAndroidID() {
        // Returns "" rather than null, so requests always carry a string.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        return androidId;
    }

    // save the string
    public void save(String filename, String str_con) {
        // MODE_PRIVATE replaces any existing file, so the stored key is always the latest one
        // written. Errors are ignored, and the old content may then remain.
        FileOutputStream out = null;
        BufferedWriter writer = null;
        try {
            out = openFileOutput(filename, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(str_con);
            writer.close();
            out.close();
        } catch (IOException e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
    /**
     * Writes raw bytes without any text encoding, so binary content such as the downloaded key
     * file is stored unchanged.
     */
    public void saveBytes(String filename, byte[] data) {
        FileOutputStream fos = null;
        try {
            // 通过 openFileOutput 方法打开一个输出流，用于写入文件
            fos = openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // load the string
    public String load(String filename) {
        // Returns the file's lines joined with no newline between them, and "" when the file is
        // missing or unreadable. Callers rely on that "" to mean no key.
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null || in != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }

    //mainHandler
    private BlueAlertDialog alert;
    /**
     * Bound to the main looper, so the dialog and activity calls below run on the UI thread even
     * though the workers post from background threads.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                // loading
                case 15:
                    // Progress messages are accepted but ignored.
                    break;
                //error
                case 13:
                    alert.show();
                    break;
                // enter
                case 11:
                    // Setting progress to 100 stops the show_loading loop before the activity
                    // finishes.
                    progress = 100;
                    Intent intent = new Intent(MainActivity.this,ConnertActivity.class);
                    if(gift_code > 0){
                        intent.putExtra("gift", gift_code);
                    }
                    intent.putExtra("app",appcode);
                    startActivity(intent);
                    finish();
                    break;


            }
        }
    };
    /**
     * IP Manager
     */
    // Resolve a host on the first Wi-Fi or cellular network
    public InetAddress resolveDirect(String domain) throws UnknownHostException {
        // 获取连接管理器
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // 获取当前可用的网络
        Network network = null;
        // Takes the first network with a Wi-Fi or cellular transport, in the order getAllNetworks
        // returns them, and skips others such as VPN.
        for (Network net : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(net);
            if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                network = net;
                break;
            }
        }

        if (network == null) {
            throw new UnknownHostException("No real network available");
        }

        // 使用网络解析域名
        InetAddress[] addresses = network.getAllByName(domain);
        // Only the first resolved address is returned. getAllByName throws UnknownHostException
        // when the name does not resolve.
        return addresses[0];
    }

    // ask the static server for the current server address and store it
    private void up_ip(){
        // Asks Config.server_static for the current server address. When the "ipaddr" reply is
        // longer than 3 characters, it is saved under "ip" for load_data, becomes
        // Config.server_host, and is resolved into Config.connert_ip. Any failure leaves all three
        // unchanged.
        Socket socket = null;
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(Config.server_static, 26030);
            socket = new Socket();
            socket.setSoTimeout(2800);
            socket.connect(serverAddress,2400);
            JSONObject json = new JSONObject();
            json.put("type","up_ip");
            String data = json.toString();
            OutputStream out = socket.getOutputStream();
            out.write((data+"\n").getBytes());
            InputStream in = socket.getInputStream();
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            buffer.clear();
            byte[] buf = new byte[1500];
            int len = 0;
            while(true){
                if(len == -1) break;
                len  = in.read(buf);
                if(len > 0){
                    if(buf[len-1] != '\n'){
                        buffer.put(buf,0,len);
                    }
                }
                if(len > 0 ){ if(buf[len-1] == '\n'){buffer.put(buf,0,len-1);break; }}
            }
            buffer.flip();
            String info= new String(buffer.array(),0,buffer.limit());
            Log.i("com.seltelio.network","--"+info);
            JSONObject jb = new JSONObject(info);
            if(jb.getString("ipaddr").length()>3){
                SharedPreferences.Editor edi = getSharedPreferences("account",MODE_PRIVATE).edit();
                edi.putString("ip",jb.getString("ipaddr"));
                edi.commit();
                Config.server_host = jb.getString("ipaddr");
                // getByName may do a DNS lookup, which is allowed here because this runs on the
                // appMain worker thread.
                Config.connert_ip = InetAddress.getByName(jb.getString("ipaddr"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Filled only by test_net with addresses that accepted a connection on port 443.
     */
    private ArrayList<InetAddress> ip_array = new ArrayList<>();

}

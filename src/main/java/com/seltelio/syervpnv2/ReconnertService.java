/*
 * Keeps trying to re-establish a session with ConnertConfig.server on port 3389 until it succeeds
 * or is told to stop, then asks BlueVpnService to connect. onStartCommand sets the shared
 * UserConfig flags and starts one worker thread running reconnertTask. Each attempt generates a
 * fresh key and IV, sends them with the session in an RSA-encrypted JSON line, and reads a
 * one-line JSON reply. On state 200 the reply's port and secret go into ConnertConfig, and
 * reconnectHandler starts the VPN service on the main thread.
 */
package com.seltelio.syervpnv2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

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

public class ReconnertService extends Service {
    final static  public String RE_CONNECT="com.seltelio.network.vpn.START";
    final static public String RE_DISCONNECT="com.seltelio.network.vpn.STOP";

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * A null intent, as after a sticky restart, falls through to the start path, so the worker is
     * relaunched with reconnerts set to true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && RE_DISCONNECT.equals(intent.getAction())){
            System.out.println("关闭服务") ;
            // The worker checks these flags only at the top of each loop pass, so an attempt
            // already in progress finishes first: up to 3.5 s to connect, 6 s per read, then the 1
            // s pause.
            UserConfig.reconnerts=false;
            UserConfig.reconnert_run=0;
            return START_NOT_STICKY;
        }
        System.out.println("开启服务") ;
        UserConfig.reconnerts=true;
        UserConfig.reconnert_run=1;
        // One worker at a time: a worker still trying goes on, so key and IV stay its own.
        if(worker==null || !worker.isAlive()){
            worker=new Thread(reconnertTask);
            worker.start();
        }
        // START_STICKY lets the system recreate the service while retries are wanted; the stop
        // path returns START_NOT_STICKY instead.
        return START_STICKY;
    }

    private Thread worker;
    Runnable reconnertTask=new Runnable() {
        @Override
        public void run() {
            // Read once per worker run, so a changed key file takes effect only when a new worker
            // starts.
            String privateKeyPEM = load("key");
            boolean result=false;
            InetSocketAddress socketAddress=new InetSocketAddress(ConnertConfig.server,3389);
            while(UserConfig.reconnerts){
                System.out.println("重新连接--服务") ;
                if(UserConfig.reconnert_run==0)
                    break;
                java.net.Socket mConnectingSocket = null;
                OutputStream mConnectingStream = null;
                InputStream inputStream =null;
                try {
                    mConnectingSocket = new java.net.Socket();
                    mConnectingSocket.connect(socketAddress,3500);
                    // A connect that takes longer than 3500 ms, or a read that waits longer than
                    // 6000 ms, throws; the catch blocks treat it as a failed attempt.
                    mConnectingSocket.setSoTimeout(6000);
                    StringBuilder  sbd=new StringBuilder();
                    mConnectingStream =mConnectingSocket.getOutputStream();
                    JSONObject obj=new JSONObject();
                    obj.put("type","connert");
                    obj.put("session",UserConfig.session);
                    // A new key and IV are made on every pass and overwrite the shared UserConfig
                    // values even when the attempt later fails.
                    UserConfig.net_secrts_sect=AesGcmK.generateKey();
                    UserConfig.net_secrts=UserConfig.net_secrts_sect.getEncoded();
                    UserConfig.net_iv=AesGcmK.generateIV();
                    obj.put("secret",Base64.getEncoder().encodeToString(UserConfig.net_secrts));
                    obj.put("iv", Base64.getEncoder().encodeToString(UserConfig.net_iv));

                    sbd.append(RsaTools.encrypt(obj.toString(),privateKeyPEM));
                    sbd.append("\n");
                    mConnectingStream.write(sbd.toString().getBytes());
                    mConnectingStream.flush();
                    sbd.reverse();
                    inputStream =mConnectingSocket.getInputStream();
                    byte[]b=new byte[1500];
                    int n=0;
                    ByteBuffer bb= ByteBuffer.allocate(1500);
                    // Ends when a chunk's last byte is a newline or at end of stream. A reply
                    // longer than 1500 bytes makes put throw, which the general catch counts as a
                    // failure.
                    while(n!=-1){
                        n= inputStream.read(b);
                        if(n>0){
                            bb.put(b,0,n);
                            if(b[n-1]=='\n')
                                break;
                        }
                    }
                    ((Buffer) bb).flip();
                    // An empty or non-JSON reply throws JSONException here, which also ends the
                    // attempt as failed.
                    JSONObject reply =new JSONObject(new String(bb.array(), 0, bb.limit()));
                    int state=reply.getInt("state");
                    // Any other state is a refusal for now: like a failed attempt, it is tried
                    // again after the finally block's pause.
                    if(state==200){
                        // These fields are written before the handler fires, so BlueVpnService can
                        // read them when it handles RE_CONNECT.
                        ConnertConfig.port=reply.getInt("port");
                        ConnertConfig.secret=reply.getString("secret");
                        result=true;
                        try {
                            mConnectingStream.close();
                            inputStream.close();
                            mConnectingSocket.close();
                        } catch (IOException e) {
                            // closed again in finally
                        }
                    } else {
                        result=false;
                    }

                } catch (IOException | JSONException | InterruptedException e) {
                    result=false;
                } catch (Exception e) {
                    result=false;
                }finally {
                    // This runs after the early close in the success path too, so each stream may
                    // be closed twice; that is why the inner close failures are swallowed.
                    if(mConnectingSocket!=null){
                        try {
                            if(mConnectingStream!=null)
                                mConnectingStream.close();
                            if(inputStream!=null)
                                inputStream.close();
                            mConnectingSocket.close();
                        } catch (IOException e) {
                            // ignore close failures
                        }
                    }
                    try {
                        // This runs after every attempt, including a successful one, so a success
                        // is reported about one second later.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                if(result){
                    //连接成功
                    Message msg=new Message();
                    msg.what=1;
                    reconnectHandler.sendMessage(msg);
                    break;
                }
            }
        }
    };
    /**
     * Bound to the main looper so startService is called from the main thread instead of the
     * worker.
     */
    Handler reconnectHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case  1:
                    ReconnertService.this.startService(getServiceIntent().setAction(RE_CONNECT));
            }
        }
    };
    private Intent getServiceIntent(){
        return new Intent(ReconnertService.this, BlueVpnService.class);
    }
    /**
     * Lines are joined without separators, so the PEM comes back as one string with no line
     * breaks. A missing file gives an empty string.
     */
    public String load(String file) {
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = openFileInput(file);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {
                    // ignore close failures
                }
            }
        }
        return content.toString();
    }
}

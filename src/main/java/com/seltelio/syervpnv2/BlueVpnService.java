/*
 * Foreground VPN service that starts or stops BlueVpnConnection sessions. onStartCommand either
 * tears down on ACTION_DISCONNECT or shows the ongoing notification and calls connect, which runs
 * a new connection on its own thread. Two atomic slots hold the thread still connecting and the
 * established thread and tun descriptor pair; replacing either interrupts the old thread, and
 * replacing the pair also closes the old descriptor. disconnect flags the current connection to
 * stop, empties both slots and leaves the foreground.
 */
package com.seltelio.syervpnv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class BlueVpnService extends VpnService implements Handler.Callback {
    private static final String TAG = BlueVpnService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "vpn_channel";

    public static final String ACTION_CONNECT = "com.seltelio.network.vpn.START";
    public static final String ACTION_DISCONNECT = "com.seltelio.network.vpn.STOP";


    private Handler mHandler;
    private final AtomicReference<Thread> mConnectingThread = new AtomicReference<Thread>();
    private final AtomicReference<Connection> mConnection = new AtomicReference<Connection>();


    /**
     * Ids start at 1 and grow by one per connect.
     */
    private AtomicInteger mNextConnectionId = new AtomicInteger(1);



    /**
     * The most recent connection only; disconnect sets the state of this one.
     */
    private BlueVpnConnection conn = null;
    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so the handler uses the main looper; handleMessage
        // consumes its messages without effect.
        if(mHandler == null){
            mHandler = new Handler(this);
        }
    }

    /**
     * Run on every connect; creating a channel with an existing id does not add a second one.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VPN服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("用于运行VPN连接的前台服务");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, ConnertActivity.class);
        // Tapping the notification opens ConnertActivity; FLAG_IMMUTABLE declares the mutability
        // that newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("蓝猫VPN运行中")
                .setContentText("蓝猫VPN正在保护你的网络连接安全")
                .setSubText("流量已加密")
                .setSmallIcon(R.drawable.cat)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }


    /**
     * Joins the file's lines with no separator; a missing file yields an empty string.
     */
    public String load(String filename) {

        StringBuilder result = new StringBuilder();

        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = openFileInput(filename);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return result.toString();
    }


    @Override
    public void onRevoke() {
        super.onRevoke();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system restarts a sticky service, is not a
        // disconnect and falls through to connect.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
            disconnect();
            return START_NOT_STICKY;

        }
        this.createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());


        // Each non-disconnect start command begins another connection; one still connecting is
        // interrupted by setConnectingThread.
        connect();



        return START_STICKY; // 服务被系统杀掉也会自动重启

    }

    @Override
    public void onDestroy() {
        disconnect();
        stopSelf();
    }


    private void connect()
    {
        mHandler.sendEmptyMessage(R.string.connecting);


        conn = new BlueVpnConnection( this,  mNextConnectionId.getAndIncrement(), ConnertConfig.server, ConnertConfig.port, ConnertConfig.secret, true);
        // State 0 lets the new connection's loops run.
        conn.setState(0);

        startConnection(conn);
    }

    private void startConnection( final BlueVpnConnection connection ) {
        // Replace any existing connecting thread with the  new one.
        final Thread thread = new Thread( connection, "SelteLioVpnThread" );
        setConnectingThread(thread);


        // Runs on the connection thread inside the service lock, and may receive a null descriptor
        // if establish() failed: that is no connection, and the session then ends with code 22.
        connection.setOnEstablishListener( new BlueVpnConnection.OnEstablishListener() {
            public void onEstablish( ParcelFileDescriptor tunInterface ) {
                if (tunInterface == null)
                    return;
                UserConfig.isconnert = true;


                mHandler.sendEmptyMessage(R.string.connected);
                // Clears the slot only if it still holds this thread, so a newer connect's thread
                // is kept.
                mConnectingThread.compareAndSet(thread, null);

                // Replaces any earlier pair, interrupting that thread and closing its descriptor.
                setConnection(new Connection(thread, tunInterface));

                Intent intent = new Intent();
                intent.setAction("action.ServiceNeed");
                intent.putExtra("code",20);//连接了VPN服务
                sendBroadcast(intent);
            }

        });
        thread.start();
    }

    private void setConnectingThread( final Thread thread ) {
        // getAndSet swaps atomically, so each old thread is interrupted by exactly one caller;
        // null just stops the old one.
        final Thread oldThread = mConnectingThread.getAndSet(thread);
        if(oldThread != null){
            oldThread.interrupt();
        }
    }

    private void setConnection( final Connection connection ) {
        final Connection oldConnection = mConnection.getAndSet(connection);
        if(oldConnection != null){
            try{
                // The interrupt ends that thread's send loop at its next sleep; closing the
                // descriptor makes its tun reads and writes fail.
                oldConnection.first.interrupt();
                oldConnection.second.close();
            }catch (final IOException e){
                Log.e(TAG, "Closing VPN interface", e);
            }
        }
    }

    private void disconnect(){
        // The stop flag is set before the interrupts below, so the interrupted send loop treats
        // the interrupt as a stop and still sends its exit frames.
        if(conn!=null)
            conn.setState(1);
        UserConfig.isconnert = false;
        mHandler.sendEmptyMessage(R.string.disconnected);
        setConnectingThread( null );
        setConnection(null);
        stopForeground(true);
    }

    @Override
    public boolean handleMessage( final Message message ) {
        return true;
    }


    /**
     * The connection's thread (first) and its tun descriptor (second).
     */
    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd){
            super(thread, pfd);
        }
    }

}

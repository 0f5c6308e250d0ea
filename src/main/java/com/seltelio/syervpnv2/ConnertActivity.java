/*
 * Runs the main screen. It shows the connection state on RconnertButton and in a status text (1
 * not connected, 2 connecting, 3 connected) and the saved region, and it opens the other screens.
 * Connecting checks the account in UserConfig, gets VPN consent, then starts BlueTcpService; the
 * outcome arrives later as broadcasts whose "code" extra the receiver maps onto showState.
 * Stopping sends stop actions to the three services. The receiver is registered in onCreate and
 * unregistered in onDestroy, and the activity records itself in ActivityManager.connA.
 */
package com.seltelio.syervpnv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import im.crisp.client.external.Crisp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub: the connect button, the chosen region and the entries to the other screens. The VPN
 * services report through the broadcasts action.ServiceTCP and action.ServiceNeed.
 */
public class ConnertActivity extends AppCompatActivity {
    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_SERVER = 1;
    private static final int REQUEST_VPN = 2;

    private RconnertButton connertButton;
    private TextView connertState;
    private LinearLayoutCompat regionBar;

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a code reads as 0 and, like any unlisted code, changes nothing.
            switch (intent.getIntExtra("code", 0)) {
                case 1:
                case 20:
                    // Codes 1 and 20 mean connected.
                    showState(3);
                    break;
                case 33333:
                    // PayActivity opens a payment page next: the VPN goes down first.
                    stopVpn();
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                case 22:
                case 23:
                case 100100:
                    // These codes all return the screen to not connected.
                    showState(1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connert);
        ActivityManager.connA = this;
        Crisp.configure(getApplicationContext(), Config.crisp_website);
        connertButton = findViewById(R.id.connert_button);
        connertState = findViewById(R.id.connert_state);
        regionBar = findViewById(R.id.connert_region_bar);
        // The region is kept under "city" in the "account" preferences, with "default" before one
        // is chosen.
        showRegion(getSharedPreferences("account", MODE_PRIVATE).getString("city", "default"));
        // The static flags outlive the activity, so a recreated screen still shows a connection
        // that is up.
        showState(Config.Tcp_Connert || UserConfig.isconnert ? 3 : 1);

        connertButton.setOnClickListener(v -> {
            // Only state 1 connects; in states 2 and 3 a tap stops, so tapping while connecting
            // cancels.
            if (connertButton.getState() == 1) {
                connect();
            } else {
                stopVpn();
            }
        });
        regionBar.setOnClickListener(v -> startActivityForResult(new Intent(this, ServerActivity.class), REQUEST_SERVER));
        findViewById(R.id.connert_me).setOnClickListener(v -> startActivity(new Intent(this, MeActivity.class)));
        findViewById(R.id.connert_menu).setOnClickListener(v -> startActivity(new Intent(this, MenuActivity.class)));
        findViewById(R.id.connert_proxy).setOnClickListener(v -> startActivity(new Intent(this, ProxyActivity.class)));

        IntentFilter filter = new IntentFilter("action.ServiceTCP");
        filter.addAction("action.ServiceNeed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag keeps the receiver to this app's broadcasts; it exists only from API 33.
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReceiver);
        // Cleared only if it still points here, so a newer instance stays registered.
        if (ActivityManager.connA == this) {
            ActivityManager.connA = null;
        }
        super.onDestroy();
    }

    /** An expired or logged-out account is not connected. */
    private void connect() {
        // expired is in seconds and is scaled to milliseconds for the comparison, e.g. 100 becomes
        // 100000.
        if (!UserConfig.can_connert || UserConfig.expired * 1000 < System.currentTimeMillis()) {
            BlueAlertDialog alert = new BlueAlertDialog(this, R.style.BlueAlertDialog);
            alert.setAlertTitle("会员提示");
            alert.setAlertMessage(UserConfig.can_connert ? "您的会员已到期，请续费后再连接" : "账户已退出，请重新进入后再连接");
            alert.setKnowListener("知道了", null);
            alert.show();
            return;
        }
        // prepare returns null when consent was already given; that case takes the same path as a
        // granted consent.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    private void stopVpn() {
        startService(new Intent(this, BlueTcpService.class).setAction(BlueTcpService.action_stop));
        startService(new Intent(this, BlueVpnService.class).setAction(BlueVpnService.ACTION_DISCONNECT));
        startService(new Intent(this, ReconnertService.class).setAction(ReconnertService.RE_DISCONNECT));
        showState(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            // With no server chosen, the backend host is used.
            if (ConnertConfig.server.isEmpty()) {
                ConnertConfig.server = Config.server_host;
            }
            showState(2);
            startService(new Intent(this, BlueTcpService.class).setAction(BlueTcpService.action_start));
        } else if (requestCode == REQUEST_SERVER && resultCode == 310 && data != null) {
            String reg = data.getStringExtra("reg");
            getSharedPreferences("account", MODE_PRIVATE).edit().putString("city", reg).apply();
            UserConfig.server_city = reg;
            showRegion(reg);
        }
    }

    private void showState(int state) {
        connertButton.setState(state);
        // Any state other than 2 or 3 reads as not connected.
        connertState.setText(state == 3 ? "已连接" : state == 2 ? "正在连接" : "未连接");
    }

    /** The region row, drawn by ServerAdapter from its code. */
    private void showRegion(String reg) {
        // Builds a one-item list with fixed id, speed and group and the given city, so
        // ServerAdapter's row layout can draw the region.
        List<ServerHost> hosts = new ArrayList<>();
        try {
            hosts.add(new ServerHost(new JSONObject().put("id", "0").put("speed", "4").put("city", reg).put("group", "")));
        } catch (JSONException e) {
            // If the JSON cannot be built, the bar keeps its current row.
            return;
        }
        regionBar.removeAllViews();
        View row = new ServerAdapter(this, hosts, R.layout.server_item).getView(0, null, regionBar);
        // The row is not clickable, so taps fall through to regionBar and open ServerActivity.
        row.setClickable(false);
        regionBar.addView(row);
    }
}

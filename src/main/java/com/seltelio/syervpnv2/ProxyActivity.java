/*
 * Screen that shows the device's Wi-Fi IPv4 address and a switch bound to the static Config.proxy
 * flag. onCreate inflates the layout, then on Android 15 and later lays the content under the
 * status bar and sizes a top spacer view to the bar's height. It then wires the back button, fills
 * in the address, and syncs the switch and status label from Config.proxy. After that, each toggle
 * of the switch writes the flag and restyles the label.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ProxyActivity extends AppCompatActivity {

    private SwitchCompat proxySwitch;

    private AppCompatTextView proxyStatusText;
    private AppCompatTextView ip;

    /**
     * Label colours: blue while the proxy flag is on, red while it is off.
     */
    private String blue = "#03A9F4";
    private String red = "#EF6158";

    private LinearLayoutCompat udp;
    private LinearLayoutCompat tcp;

    private AppCompatImageView udpRouteIcon;
    private AppCompatImageView tcpRouteIcon;

    private AppCompatImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy);

        // Android 15 (API 35):
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            // On each inset dispatch the spacer's height is set to the status bar inset, so
            // content starts below the bar once decor fitting is off. The insets are returned
            // unconsumed so other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.proxy_bars_top), (v, insets) -> {
                Insets statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = statusBarInset.top;
                v.setLayoutParams(lp);
                return insets;
            });

            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), decorView);
            // Passing false requests light status bar icons, suited to a dark area behind the bar.
            if (wic != null) wic.setAppearanceLightStatusBars(false);
        }

        proxySwitch = findViewById(R.id.switch_proxy);
        proxyStatusText = findViewById(R.id.switch_proxy_status);
        ip = findViewById(R.id.proxy_ip);

        udp = findViewById(R.id.menu_table_route_udp);
        tcp = findViewById(R.id.menu_table_route_tcp);

        udpRouteIcon = findViewById(R.id.menu_table_route_udp_s1);
        tcpRouteIcon = findViewById(R.id.menu_table_route_tcp_s1);

        backButton = findViewById(R.id.proxy_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any exception from the Wi-Fi lookup is dropped, and the address view then keeps its
        // layout text.
        try {
            String wifiIpAddress = getWifiIpAddress(this);
            ip.setText(wifiIpAddress);
        } catch (Exception e) {

        }

        // The switch and the status text reflect Config.proxy; the switch sets it.
        proxySwitch.setChecked(Config.proxy);

        // The listener is attached after setChecked, so setting the initial state does not fire
        // it; the if block below paints the label for that state instead.
        proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.proxy = isChecked;
                proxyStatusText.setText(isChecked ? "运行中" : "未运行");
                proxyStatusText.setTextColor(Color.parseColor(isChecked ? blue : red));
            }
        });

        if(Config.proxy){
            proxyStatusText.setText("运行中");
            proxyStatusText.setTextColor(Color.parseColor(blue));
            System.out.println("运行中");
        }else{
            proxyStatusText.setText("未运行");
            proxyStatusText.setTextColor(Color.parseColor(red));
            System.out.println("未运行");
        }

    }

    /**
     * Returns null when the system gives no WifiManager. Otherwise it formats the int address from
     * getConnectionInfo as dotted IPv4 text.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return Formatter.formatIpAddress(ipAddress);
        }
        return null;
    }


}

/*
 * Shows the checkout screen for one membership purchase and turns the user's chosen payment
 * channel into an order on the app's server. onCreate reads the plan grade, duration and price
 * from the launching Intent, fills in the labels, and starts load_setting on a background thread
 * to fetch which channels are enabled. That reply is stored in persr and reaches the main thread
 * as message 1001 on the Handler he, which shows the matching rows and counts them in can_pay.
 * Pressing the pay button dispatches pay_code through How_Pay_Code, which either opens
 * UsdtActivity or runs one of three order runnables that register ordernum over a socket and post
 * 1002, 1003 or 1004. Those handler cases open AmusementActivity on a URL built from host and
 * ordernum; failures post 8099 or 10033, which show an error dialog.
 */
package com.seltelio.syervpnv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.seltelio.aestools.AesHelper;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network exchange runs on a plain Thread and reaches the views only through messages to he,
 * which is bound to the main looper. Fields such as persr, ordernum and host are written on those
 * threads and read in the handler only after the matching message arrives.
 */
public class PayActivity extends AppCompatActivity {
    private LinearLayoutCompat alipay;
    private LinearLayoutCompat paypal;
    private LinearLayoutCompat card;
    private AppCompatTextView pay_object;
    private AppCompatImageView ali_click;
    private AppCompatImageView pay_click;
    private AppCompatImageView card_click;
    private AppCompatTextView pay_got1;
    private AppCompatTextView pay_got2;
    private AppCompatTextView pay_vales;
    private ImageView pay_back;
    /**
     * Selected channel, dispatched by How_Pay_Code: 1 runs load_alipay, 2 runs load_wxpay, 3 opens
     * UsdtActivity and 4 runs load_paypal. select_paypal in onCreate overwrites the initial 1, so
     * a press before the settings reply uses 2.
     */
    private int pay_code = 1;
    private AppCompatButton gopay;
    /**
     * pay_time, pay_gra and pay_valueb hold the Intent extras pay_time, pay_grade and pay_vales.
     * onCreate fills them before any thread starts, and each order request sends them verbatim.
     */
    private String pay_time;
    private String pay_gra;
    private String pay_valueb;
    /**
     * Progress dialog shared by the three order runnables. How_Pay_Code creates it on first use
     * and reuses it afterwards, and handler cases 1002 to 1004 and 10033 dismiss it, so those
     * cases depend on How_Pay_Code having run first.
     */
    private LoadDialog wxpayl = null;
    /**
     * Dialog shown while load_setting runs. Case 1001 dismisses it 200 ms after the reply is
     * applied; case 8099 only hides it.
     */
    private LoadDialog load_pay;
    private AppCompatTextView contact_kf;
    /**
     * Channel settings decoded from the load_setting reply. Case 1001 reads its string flags
     * alipay, usdt and card, each compared with "1", and its host entry. It stays null until a
     * reply parses.
     */
    private JSONObject persr = null;
    private LinearLayoutCompat paypalss;
    private AppCompatImageView payss_click;
    /**
     * Number of channels counted by case 1001. How_Pay_Code refuses to pay while it is 0. Not
     * every row that case 1001 makes visible increments it.
     */
    private int can_pay = 0;
    private AlertDialog.Builder paysa = null;
    /**
     * Built on the first press that finds no channel counted, then shown again on later such
     * presses.
     */
    private BlueSaDialog bsa2 = null;

    /**
     * Stores this instance in ActivityManager.payA and reads the three extras before
     * setContentView. pay_graAndTime and setGot1 later switch on pay_time and pay_gra, and a
     * switch on a null String throws NullPointerException, so the launching Intent has to carry
     * pay_time and pay_grade.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.payA = this;
        Intent intent = this.getIntent();
        pay_time = intent.getStringExtra("pay_time");
        pay_gra = intent.getStringExtra("pay_grade");
        pay_valueb = intent.getStringExtra("pay_vales");
        setContentView(R.layout.activity_pay);
        //冲突问题处理（沉浸式状态栏）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Only on API 35 and above does the window draw behind the status bar. The listener
            // then sets the pay_bars_top spacer's height to the status bar's top inset (an inset
            // of 63 px gives a 63 px spacer) and returns the insets unchanged so other views still
            // receive them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(
                    R.id.pay_bars_top
            ), (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams lps = view.getLayoutParams();
                lps.height = bars.top;
                view.setLayoutParams(lps);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            if (insetsController != null) {
                insetsController.setAppearanceLightStatusBars(false); // 设置状态栏图标为浅色
            }
        }
        pay_back = findViewById(R.id.pay_back);
        alipay = findViewById(R.id.pay_lay1);
        paypal = findViewById(R.id.pay_lay2);
        card = findViewById(R.id.pay_lay3);
        paypalss = findViewById(R.id.pay_lay4);
        pay_object = findViewById(R.id.pay_obj);
        ali_click = findViewById(R.id.alipay_sl);
        pay_click = findViewById(R.id.paypal_sl);
        card_click = findViewById(R.id.card_sl);
        payss_click = findViewById(R.id.paypals_sl);
        pay_got1 = findViewById(R.id.pay_gets_1);
        pay_got2 = findViewById(R.id.pay_gets_2);
        pay_vales = findViewById(R.id.pay_value);
        gopay = findViewById(R.id.going_paybtn);
        contact_kf = findViewById(R.id.pay_question);
        // The nickname is set before ChatActivity opens, so the support conversation carries the
        // user's uuid.
        contact_kf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crisp.setUserNickname("用户ID:" + String.valueOf(UserConfig.uuid));
                Intent intent = new Intent(PayActivity.this, ChatActivity.class);
                startActivity(intent);
            }
        });
        // Removes the check marks before any row is chosen. The row listeners below change only
        // the check images and pay_code; nothing is sent until gopay is pressed.
        clear_select();
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_alipay();
            }
        });
        paypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_paypal();
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_card();
            }
        });
        paypalss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_payss();
            }
        });
        pay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayActivity.this.finish();
            }
        });
        // The press first broadcasts action.ServiceNeed with code 33333, then waits one second
        // before dispatching. The Handler is created on the main thread inside onClick, so
        // How_Pay_Code runs there and reads pay_code as it stands when the delay ends, not when
        // the button was pressed.
        gopay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent go_need_ask = new Intent();
                go_need_ask.setAction("action.ServiceNeed");
                go_need_ask.putExtra("code", 33333);
                PayActivity.this.sendBroadcast(go_need_ask);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        How_Pay_Code(pay_code);
                    }
                },1000);

            }
        });
        // The order matters here. select_paypal sets the default pay_code of 2, and the three
        // label setters need both the views found above and the extras read at the start.
        select_paypal();
        pay_graAndTime();
        setGot1();
        Pay_Valueb();
        // The loading dialog is marked not cancelable, and the screen stays covered until case
        // 1001 dismisses it or case 8099 hides it.
        load_pay = new LoadDialog(PayActivity.this, R.style.BlueAlertDialog);
        load_pay.setCancelable(false);
        load_pay.setMessager("加载付款信息");
        load_pay.show();
        // All channel rows start hidden. Only case 1001 makes rows visible, according to the flags
        // in persr.
        alipay.setVisibility(View.GONE);
        card.setVisibility(View.GONE);
        paypal.setVisibility(View.GONE);
        // load_setting runs off the main thread because it can block on a socket for up to three
        // attempts; it reports back only through he.
        new Thread(load_setting).start();
        // This runs on the main thread inside onCreate, so it completes before he can handle any
        // message from the thread just started. Case 1001 has no flag for paypalss, so this row
        // stays hidden.
        paypalss.setVisibility(View.GONE);

    }
    /**
     * Acts only once case 1001 has counted at least one channel. Codes 1, 2 and 4 show the shared
     * wxpayl dialog and start a fresh order thread, so every press creates a new order number.
     * Code 3 passes the price to UsdtActivity without contacting the server here.
     */
    private void How_Pay_Code(int codes){
        if(can_pay > 0) {
            switch (codes) {
                case 1: {
                    // Built once and then kept in the field. The same instance is shown again for
                    // later presses on codes 1, 2 and 4.
                    if (wxpayl == null) {
                        wxpayl = new LoadDialog(PayActivity.this, R.style.BlueAlertDialog);
                        wxpayl.setCancelable(false);
                        wxpayl.setMessager("正在加载付款");
                        wxpayl.show();
                    } else {
                        wxpayl.show();
                    }
                    new Thread(load_alipay).start();
                    return;
                }
                case 2: {
                    if (wxpayl == null) {
                        wxpayl = new LoadDialog(PayActivity.this, R.style.BlueAlertDialog);
                        wxpayl.setCancelable(false);
                        wxpayl.setMessager("正在加载付款");
                        wxpayl.show();
                    } else {
                        wxpayl.show();
                    }
                    new Thread(load_wxpay).start();
                    return;
                }
                case 3: {
                    // Code 3 uses no dialog and no order number; UsdtActivity receives only the
                    // price string.
                    Intent cardAask = new Intent(PayActivity.this, UsdtActivity.class);
                    cardAask.putExtra("value", pay_valueb);
                    startActivity(cardAask);
                    return;
                }
                case 4: {
                    if (wxpayl == null) {
                        wxpayl = new LoadDialog(PayActivity.this, R.style.BlueAlertDialog);
                        wxpayl.setCancelable(false);
                        wxpayl.setMessager("正在加载付款");
                        wxpayl.show();
                    } else {
                        wxpayl.show();
                    }
                    new Thread(load_paypal).start();
                    return;
                }
            }
        }else{
            //提示没有可用的通道
            if(bsa2 == null){
                // Reached when no channel has been counted, including before case 1001 arrives and
                // after load_setting has given up.
                bsa2 = new BlueSaDialog(PayActivity.this,R.style.BlueAlertDialog);
                bsa2.setSaMessage("现在还没有可用的付款通道哟");
                bsa2.setSaTitle("付款提示");
                bsa2.setTitleColor(Color.parseColor("#2196F3"));
                bsa2.setKnowListener("知道了",null);
                bsa2.show();
            }else{
                bsa2.show();
            }
        }
    }
    /**
     * Sleeps the calling thread for the given number of milliseconds. An interruption ends the
     * sleep early and is swallowed. Order threads call this after a state 1 reply, which delays
     * the success message by 600 ms.
     */
    private void seep(int times){
        try {
            Thread.sleep(times);
        }catch (Exception e){}
    }
    /**
     * Returns Settings.Secure.ANDROID_ID, or "" when the platform gives null, so it never returns
     * null. The order request RSA-encrypts the value in its android field.
     */
    public String getAndroidID() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            return "";
        } else {
            return id;
        }
    }
    /**
     * Builds six random decimal digits as a String; concatenation keeps leading zeros, so draws of
     * 0, 4, 2, 9, 1, 7 give "042917". The order runnables append System.currentTimeMillis() to
     * this to form the order number.
     */
    public static String getCard() {
        String number = "";
        Random random = new Random();
        for (int i = 0; i < 6; i++) {
            number += random.nextInt(10);
        }
        return number;
    }
    /**
     * Bound to the main looper, so every case may touch views and dialogs. Each case first checks
     * isDestroyed and isFinishing, because worker threads can post after the user has left the
     * screen.
     */
    Handler he = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Settings reply. A row is shown for each flag equal to "1", but can_pay counts
                // differently. An enabled alipay counts and takes the selection; usdt and card
                // count and take the selection only when alipay is not "1". Flags alipay=1,
                // usdt=1, card=1 give can_pay 1 with code 1. Flags alipay=0, usdt=1, card=1 give
                // can_pay 2 and end on code 3, because select_card runs last; the block below then
                // leaves for UsdtActivity.
                case 1001:{
                    if(!isDestroyed() && !isFinishing()) {
                        if (persr != null) {
                            clear_select();
                            try {
                                if (persr.getString("alipay").equals("1")) {
                                    alipay.setVisibility(View.VISIBLE);
                                    select_alipay();
                                    can_pay++;
                                }
                                if (persr.getString("usdt").equals("1")) {
                                    paypal.setVisibility(View.VISIBLE);
                                    // When alipay is enabled, the usdt row is shown but neither
                                    // selected nor counted, so the alipay selection made just
                                    // above is kept.
                                    if(!persr.getString("alipay").equals("1")) {
                                        select_paypal();
                                        can_pay++;
                                    }
                                }
                                if (persr.getString("card").equals("1")) {
                                    card.setVisibility(View.VISIBLE);
                                    if(!persr.getString("alipay").equals("1")) {
                                        select_card();
                                        can_pay++;
                                    }
                                }
                                // host is read last. A missing flag before it makes getString
                                // throw, the catch skips the remaining lines, and host keeps its
                                // initial "", which then appears in every payment URL.
                                host = persr.getString("host");
                            } catch (JSONException ignored) {
                            }
                        }
                        //if embed pay is disabled for loading card only
                        try{
                            // persr is non-null here because load_setting assigns it before
                            // sending 1001. With alipay "0" and card "1", the screen hands over to
                            // UsdtActivity with the price and finishes itself, whatever the usdt
                            // flag says.
                            if(persr.getString("alipay").equals("0") && persr.getString("card").equals("1")){
                                Intent refre = new Intent(PayActivity.this,UsdtActivity.class);
                                refre.putExtra("value", pay_valueb);
                                startActivity(refre);
                                PayActivity.this.finish();
                            }
                        }catch (JSONException f){}
                        // The Handler is created on the main thread, so the dismissal runs there
                        // 200 ms after the rows are updated.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                load_pay.dismiss();
                            }
                        }, 200);
                    }
                    break;
                }
                // Sent by load_setting after its third failed attempt. The loading dialog is
                // hidden, not dismissed. All rows stay hidden and can_pay stays 0, so a later pay
                // press shows the no-channel notice.
                case 8099:{
                    if(!isDestroyed() && !isFinishing()) {
                        BlueAlertDialog bsa = new BlueAlertDialog(PayActivity.this, R.style.BlueAlertDialog);
                        bsa.setAlertTitle("网络连接");
                        bsa.setAlertMessage("网络错误");
                        bsa.setKnowListener("知道了", null);
                        bsa.show();
                        load_pay.hide();
                    }
                    break;
                }
                // Sent by an order runnable when the server answers with a state other than 1, or
                // after three failed attempts. Each arrival builds a new dialog. wxpayl is
                // non-null here because How_Pay_Code created it before starting the runnable.
                case 10033:{
                    if(!isDestroyed() && !isFinishing()) {
                        BlueAlertDialog alert = new BlueAlertDialog(PayActivity.this, R.style.BlueAlertDialog);
                        alert.setAlertTitle("网络连接");
                        alert.setAlertMessage("网络错误");
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                di.dismiss();
                            }
                        });
                        alert.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
                            @Override
                            public void onKnow() {
                                alert.dismiss();
                            }
                        });
                        alert.show();
                        wxpayl.dismiss();
                    }
                    break;
                }
                // Success for load_wxpay. The URL joins host, ordernum, type=wxpay, the product
                // name from GetGods_Name and the price reparsed as a float, so a pay_valueb of
                // "30" is sent as value=30.0. ordernum holds the number the runnable registered,
                // assigned before this message was posted.
                case 1002:{
                    if(!isDestroyed() && !isFinishing()) {
                        wxpayl.dismiss();

                        Intent wxaa = new Intent(PayActivity.this, AmusementActivity.class);
                        wxaa.putExtra("title", "微信支付");
                        String orders = ordernum;
                        // pay_valueb has to parse as a number here; Float.parseFloat throws
                        // NumberFormatException otherwise.
                        float values = Float.parseFloat(pay_valueb);
                        String name = GetGods_Name(pay_valueb);
                        wxaa.putExtra("load", "http://" + host + "/syer/epayapi.php?orders=" + orders + "&type=wxpay&sub=" + name + "&value=" + String.valueOf(values));
                        startActivity(wxaa);
                        try {
                            // This sleep runs on the main thread and pauses the UI for 800 ms
                            // after startActivity and before the prompt is built.
                            Thread.sleep(800);
                        } catch (InterruptedException m) {
                        }
                        // The prompt belongs to this activity, so it is still there when the user
                        // returns from the payment page. 已支付 finishes both this screen and the one
                        // held in ActivityManager.shopA, so that field must be set by then. The
                        // other button opens support chat with the same nickname as contact_kf.
                        AlertDialog.Builder wxa = new AlertDialog.Builder(PayActivity.this);
                        wxa.setCancelable(true);
                        wxa.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        });

                        wxa.setTitle("支付提示");
                        wxa.setMessage("如果您已支付请稍等10-30秒内会员到账");
                        wxa.setPositiveButton("已支付", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PayActivity.this.finish();
                                ActivityManager.shopA.finish();
                            }
                        });
                        wxa.setNegativeButton("支付遇到问题?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Crisp.setUserNickname("用户ID:" + String.valueOf(UserConfig.uuid));
                                Intent intent = new Intent(PayActivity.this, ChatActivity.class);
                                startActivity(intent);
                            }
                        });
                        wxa.show();
                    }
                    break;
                }
                // Same flow as 1002, for load_alipay. Only the page title and type=alipay in the
                // URL differ.
                case 1003:{
                    if(!isDestroyed() && !isFinishing()) {
                        wxpayl.dismiss();

                        Intent wxaa = new Intent(PayActivity.this, AmusementActivity.class);
                        wxaa.putExtra("title", "支付宝支付");
                        String orders = ordernum;
                        float values = Float.parseFloat(pay_valueb);
                        String name = GetGods_Name(pay_valueb);
                        wxaa.putExtra("load", "http://" + host + "/syer/epayapi.php?orders=" + orders + "&type=alipay&sub=" + name + "&value=" + String.valueOf(values));
                        startActivity(wxaa);
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException m) {
                        }
                        AlertDialog.Builder wxa = new AlertDialog.Builder(PayActivity.this);
                        wxa.setCancelable(true);
                        wxa.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        });

                        wxa.setTitle("支付提示");
                        wxa.setMessage("如果您已支付请稍等10-30秒内会员到账");
                        wxa.setPositiveButton("已支付", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PayActivity.this.finish();
                                ActivityManager.shopA.finish();
                            }
                        });
                        wxa.setNegativeButton("支付遇到问题?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Crisp.setUserNickname("用户ID:" + String.valueOf(UserConfig.uuid));
                                Intent intent = new Intent(PayActivity.this, ChatActivity.class);
                                startActivity(intent);
                            }
                        });
                        wxa.show();
                    }
                    break;
                }
                // Same flow again, for load_paypal, with type=paypal in the URL.
                case 1004:{
                    if(!isDestroyed() && !isFinishing()) {
                        wxpayl.dismiss();

                        Intent wxaa = new Intent(PayActivity.this, AmusementActivity.class);
                        wxaa.putExtra("title", "PayPal支付");
                        String orders = ordernum;
                        float values = Float.parseFloat(pay_valueb);
                        String name = GetGods_Name(pay_valueb);
                        wxaa.putExtra("load", "http://" + host + "/syer/epayapi.php?orders=" + orders + "&type=paypal&sub=" + name + "&value=" + String.valueOf(values));
                        startActivity(wxaa);
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException m) {
                        }
                        AlertDialog.Builder wxa = new AlertDialog.Builder(PayActivity.this);
                        wxa.setCancelable(true);
                        wxa.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        });

                        wxa.setTitle("支付提示");
                        wxa.setMessage("如果您已支付请稍等10-30秒内会员到账");
                        wxa.setPositiveButton("已支付", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PayActivity.this.finish();
                                ActivityManager.shopA.finish();
                            }
                        });
                        wxa.setNegativeButton("支付遇到问题?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Crisp.setUserNickname("用户ID:" + String.valueOf(UserConfig.uuid));
                                Intent intent = new Intent(PayActivity.this, ChatActivity.class);
                                startActivity(intent);
                            }
                        });
                        wxa.show();
                    }
                    break;
                }
            }
        }
    };
    /**
     * Order number from the most recent order thread. That thread writes it before sending the
     * request, and cases 1002 to 1004 read it. A second press starts a new thread that overwrites
     * it.
     */
    String ordernum = null;
    /**
     * Registers one order for pay_code 2. The order number and the random password are created
     * once, outside the retry loop, so every retry resends the same order and expects a reply
     * encrypted with the same password. The loop runs until a reply is handled, three failures are
     * counted, or the activity is finishing. A state 1 reply posts 1002; any other state posts
     * 10033.
     */
    private Runnable load_wxpay = new Runnable() {
        @Override
        public void run() {
            String o = getCard() + String.valueOf(System.currentTimeMillis());
            ordernum = o;
            String glod = null;
            byte[] r = new byte[0];
            // UserConfig.now_pay_order is cleared first, then set to this order number at the
            // start of each attempt.
            UserConfig.now_pay_order = null;
            int numberse = 0;
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            // Password for this request. It is sent RSA-encrypted in the password field and is
            // also the key AesHelper uses to decrypt the reply, so one value covers both
            // directions.
            String password2 = PasswordUtils.getPsw(32);
            InputStream in = null;
            OutputStream out = null;
            Socket s = null;
            while (!(PayActivity.this.isDestroyed() | PayActivity.this.isFinishing())) {
                try {
                    UserConfig.now_pay_order = o;
                    s = new Socket();
                    // Connect and each read time out after 2 s. A silent server therefore costs
                    // about 2 s per attempt before read throws SocketTimeoutException, which is an
                    // IOException.
                    s.connect(inetSocketAddress, 2000);
                    s.setSoTimeout(2000);
                    out = s.getOutputStream();
                    // The RSA key text comes from the app-private file "key". load returns "" when
                    // that file is missing, and any exception RsaTools.encrypt then throws counts
                    // as a failed attempt.
                    String rsa_key = load("key");
                    // The request is a single JSON line. password, session, fingerprint and
                    // android are RSA-encrypted with that key; the order number, plan fields,
                    // price and device fields go as plain text. The trailing newline written below
                    // ends the request.
                    JSONObject mas = new JSONObject();
                    mas.put("type", "orders");
                    mas.put("password", RsaTools.encrypt(password2, rsa_key));
                    mas.put("session", RsaTools.encrypt(UserConfig.session, rsa_key));
                    mas.put("orders", o);
                    mas.put("grade", pay_gra);
                    mas.put("gods", pay_time);
                    mas.put("values", pay_valueb);
                    mas.put("models", Build.MODEL);
                    mas.put("fingerprint", RsaTools.encrypt(Build.FINGERPRINT, rsa_key));
                    mas.put("android", RsaTools.encrypt(getAndroidID(), rsa_key));
                    mas.put("brand", Build.BRAND);
                    mas.put("manufacturer", Build.MANUFACTURER);
                    mas.put("device", Build.DEVICE);
                    mas.put("board", Build.BOARD);
                    mas.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    mas.put("appversion", "1.15");
                    mas.put("appcode", "15");
                    out.write((mas.toString() + "\n").getBytes());
                    out.flush();
                    in = s.getInputStream();
                    // The reply is read in chunks of up to 1500 bytes into a 20480-byte buffer.
                    // Its end is recognised only when a read returns a chunk whose last byte is
                    // '\n', and that byte is dropped. A reply over 20480 bytes makes put throw
                    // BufferOverflowException, which the catch for Exception counts as a failed
                    // attempt.
                    byte[] bytes = new byte[1500];
                    int numApp = 0;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(20480);
                    // read until the newline that ends the reply, or until the stream ends
                    while ((numApp = in.read(bytes)) != -1) {
                        if (!(numApp > 0 && bytes[numApp - 1] == '\n')) {
                            byteBuffer.put(bytes, 0, numApp);
                        }
                        // If the server closes the connection without sending a newline, read
                        // returns -1 and the loop ends with whatever was buffered, which is still
                        // decoded below.
                        if (numApp > 0 && bytes[numApp - 1] == '\n') {
                            byteBuffer.put(bytes, 0, numApp - 1);
                            break;
                        }
                    }

                    // flip sets the limit to the number of bytes written, so only those become
                    // text. That text is hexadecimal; it is turned into bytes, AES-decrypted with
                    // password2 and parsed as UTF-8 JSON. A malformed reply throws and counts as a
                    // failed attempt.
                    byteBuffer.flip();
                    byte[] raw = HexUtil.parseHexString(new String(byteBuffer.array(), 0, byteBuffer.limit()));
                    r = AesHelper.decrypt(raw, password2);
                    glod = new String(r, "UTF-8");
                    JSONObject result = new JSONObject(glod);
                    // Only state 1 counts as success. getInt throws JSONException when state is
                    // missing, which is retried like any other failure. Any other state posts
                    // 10033 and ends the loop without a retry.
                    if (result.getInt("state") == 1) {
                        PayActivity.this.seep(600);
                        Message msf = new Message();
                        msf.what = 1002;
                        PayActivity.this.he.sendMessage(msf);
                    } else {
                        he.sendEmptyMessage(10033);
                    }

                    // On this path the streams and socket are closed here and the loop exits with
                    // break, so the close after the catch blocks does not run.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    break;
                } catch (IOException e4) {
                    // Each caught failure closes whatever was opened and adds one to numberse. On
                    // the third failure (numberse 3 > 2) the thread posts 10033 and returns;
                    // otherwise the loop tries again at once with a new socket, as long as the
                    // activity is alive.
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {

                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (JSONException e) {
                    // JSON failures, whether building the request or parsing the reply, share the
                    // same three-attempt count as socket failures.
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {

                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Exception e3) {
                    // Any other Exception, such as a runtime failure in decryption or a buffer
                    // overflow, counts toward the same limit.
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {

                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Throwable e5) {
                    // Throwables that are not Exceptions are not counted. The resources are closed
                    // and the Throwable is rethrown, which ends the thread without posting a
                    // message, so wxpayl stays on screen.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }

                    throw e5;
                }
                // Reached only after a counted failure that did not end the thread. s was assigned
                // at the start of the attempt, so it is not null, and closing an already closed
                // socket has no effect.
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    };
    /**
     * Same exchange as load_wxpay, for pay_code 4, with its own order number and password.
     */
    private Runnable load_paypal = new Runnable() {
        @Override
        public void run() {
            String o = getCard() + String.valueOf(System.currentTimeMillis());
            ordernum = o;
            String glod = null;
            byte[] r = new byte[0];
            UserConfig.now_pay_order = null;
            int numberse = 0;
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            String password2 = PasswordUtils.getPsw(32);
            InputStream in = null;
            OutputStream out = null;
            Socket s = null;
            while (!(PayActivity.this.isDestroyed() | PayActivity.this.isFinishing())) {
                try {
                    UserConfig.now_pay_order = o;
                    s = new Socket();
                    s.connect(inetSocketAddress, 2000);
                    s.setSoTimeout(2000);
                    out = s.getOutputStream();
                    String rsa_key = load("key");
                    JSONObject mas = new JSONObject();
                    mas.put("type", "orders");
                    mas.put("password", RsaTools.encrypt(password2, rsa_key));
                    mas.put("session", RsaTools.encrypt(UserConfig.session, rsa_key));
                    mas.put("orders", o);
                    mas.put("grade", pay_gra);
                    mas.put("gods", pay_time);
                    mas.put("values", pay_valueb);
                    mas.put("models", Build.MODEL);
                    mas.put("fingerprint", RsaTools.encrypt(Build.FINGERPRINT, rsa_key));
                    mas.put("android", RsaTools.encrypt(getAndroidID(), rsa_key));
                    mas.put("brand", Build.BRAND);
                    mas.put("manufacturer", Build.MANUFACTURER);
                    mas.put("device", Build.DEVICE);
                    mas.put("board", Build.BOARD);
                    mas.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    mas.put("appversion", "1.15");
                    mas.put("appcode", "15");
                    out.write((mas.toString() + "\n").getBytes());
                    out.flush();
                    in = s.getInputStream();
                    byte[] bytes = new byte[1500];
                    int numApp = 0;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(20480);
                    // read until the newline that ends the reply, or until the stream ends
                    while ((numApp = in.read(bytes)) != -1) {
                        if (!(numApp > 0 && bytes[numApp - 1] == '\n')) {
                            byteBuffer.put(bytes, 0, numApp);
                        }
                        if (numApp > 0 && bytes[numApp - 1] == '\n') {
                            byteBuffer.put(bytes, 0, numApp - 1);
                            break;
                        }
                    }

                    byteBuffer.flip();
                    byte[] raw = HexUtil.parseHexString(new String(byteBuffer.array(), 0, byteBuffer.limit()));
                    r = AesHelper.decrypt(raw, password2);
                    glod = new String(r, "UTF-8");
                    JSONObject result = new JSONObject(glod);
                    if (result.getInt("state") == 1) {
                        PayActivity.this.seep(600);
                        // Message 1004 makes the handler build the payment URL with type=paypal.
                        Message msf = new Message();
                        msf.what = 1004;
                        PayActivity.this.he.sendMessage(msf);
                    } else {
                        he.sendEmptyMessage(10033);
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    break;
                } catch (IOException e4) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // After three failures this posts the same 10033 as the other order runnables,
                    // so the error dialog does not show which channel failed.
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (JSONException e) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Exception e3) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Throwable e5) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }

                    throw e5;
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    };
    /**
     * Same exchange again, for pay_code 1. A state 1 reply posts 1003, which the handler turns
     * into a type=alipay URL.
     */
    private Runnable load_alipay = new Runnable() {
        @Override
        public void run() {
            String o = getCard() + String.valueOf(System.currentTimeMillis());
            ordernum = o;
            String glod = null;
            byte[] r = new byte[0];
            UserConfig.now_pay_order = null;
            int numberse = 0;
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            String password2 = PasswordUtils.getPsw(32);
            InputStream in = null;
            OutputStream out = null;
            Socket s = null;
            while (!(PayActivity.this.isDestroyed() | PayActivity.this.isFinishing())) {
                try {
                    UserConfig.now_pay_order = o;
                    s = new Socket();
                    s.connect(inetSocketAddress, 2000);
                    s.setSoTimeout(2000);
                    out = s.getOutputStream();
                    String rsa_key = load("key");
                    JSONObject mas = new JSONObject();
                    mas.put("type", "orders");
                    mas.put("password", RsaTools.encrypt(password2, rsa_key));
                    mas.put("session", RsaTools.encrypt(UserConfig.session, rsa_key));
                    mas.put("orders", o);
                    mas.put("grade", pay_gra);
                    mas.put("gods", pay_time);
                    mas.put("values", pay_valueb);
                    mas.put("models", Build.MODEL);
                    mas.put("fingerprint", RsaTools.encrypt(Build.FINGERPRINT, rsa_key));
                    mas.put("android", RsaTools.encrypt(getAndroidID(), rsa_key));
                    mas.put("brand", Build.BRAND);
                    mas.put("manufacturer", Build.MANUFACTURER);
                    mas.put("device", Build.DEVICE);
                    mas.put("board", Build.BOARD);
                    mas.put("version", String.valueOf(Build.VERSION.SDK_INT));
                    mas.put("appversion", "1.15");
                    mas.put("appcode", "15");
                    out.write((mas.toString() + "\n").getBytes());
                    out.flush();
                    in = s.getInputStream();
                    byte[] bytes = new byte[1500];
                    int numApp = 0;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(20480);
                    // read until the newline that ends the reply, or until the stream ends
                    while ((numApp = in.read(bytes)) != -1) {
                        if (!(numApp > 0 && bytes[numApp - 1] == '\n')) {
                            byteBuffer.put(bytes, 0, numApp);
                        }
                        if (numApp > 0 && bytes[numApp - 1] == '\n') {
                            byteBuffer.put(bytes, 0, numApp - 1);
                            break;
                        }
                    }

                    byteBuffer.flip();
                    byte[] raw = HexUtil.parseHexString(new String(byteBuffer.array(), 0, byteBuffer.limit()));
                    r = AesHelper.decrypt(raw, password2);
                    glod = new String(r, "UTF-8");
                    JSONObject result = new JSONObject(glod);
                    if (result.getInt("state") == 1) {
                        // The 600 ms pause runs on this worker thread before the success message
                        // is sent, so wxpayl stays on screen at least that long after the reply
                        // arrives.
                        PayActivity.this.seep(600);
                        Message msf = new Message();
                        msf.what = 1003;
                        PayActivity.this.he.sendMessage(msf);
                    } else {
                        he.sendEmptyMessage(10033);
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    break;
                } catch (IOException e4) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (JSONException e) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Exception e3) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 10033;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Throwable e5) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }

                    throw e5;
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    };

    private String host = "";
    /**
     * Fetches the channel settings once. Unlike the order requests, the whole JSON, including the
     * reply password under pnd, is RSA-encrypted as one string before the newline. Up to three
     * attempts are made, after which 8099 is posted. On success persr is assigned before 1001 is
     * sent, and case 1001 relies on that.
     */
    private Runnable load_setting = new Runnable() {
        @Override
        public void run() {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            String password2 = PasswordUtils.getPsw(32);
            Socket s = null;
            int numberse = 0;
            InputStream in = null;
            OutputStream out = null;
            while (!(PayActivity.this.isDestroyed() | PayActivity.this.isFinishing())) {
                try {
                    s = new Socket();
                    s.connect(inetSocketAddress, 3000);//3s
                    s.setSoTimeout(3500);//3.5s
                    out = s.getOutputStream();
                    String rsa_key = load("key");
                    JSONObject mas = new JSONObject();
                    mas.put("type", "pay_unit");
                    mas.put("pnd", password2);
                    out.write((RsaTools.encrypt(mas.toString(), rsa_key) + "\n").getBytes());
                    in = s.getInputStream();
                    byte[] bytes = new byte[1500];
                    int numApp = 0;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(20480);
                    while ((numApp = in.read(bytes)) != -1) {
                        if (!(numApp > 0 && bytes[numApp - 1] == '\n')) {
                            byteBuffer.put(bytes, 0, numApp);
                        }
                        if (numApp > 0 && bytes[numApp - 1] == '\n') {
                            byteBuffer.put(bytes, 0, numApp - 1);
                            break;
                        }
                    }
                    byteBuffer.flip();
                    // The reply is decoded the same way as an order reply: hex text, then AES with
                    // password2, then UTF-8 JSON.
                    byte[] raw = HexUtil.parseHexString(new String(byteBuffer.array(), 0, byteBuffer.limit()));
                    byte[] r = AesHelper.decrypt(raw, password2);
                    String glod = new String(r, "UTF-8");
                    // persr is written on this thread and read by case 1001 on the main thread;
                    // the message is sent only after the assignment. The whole decoded settings
                    // object is logged.
                    persr = new JSONObject(glod);
                    Log.i("com.seltelio.syervpn",persr.toString());
                    Message msg2 = new Message();
                    msg2.what = 1001;
                    he.sendMessage(msg2);
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    // This return, rather than a break, ends the method on success.
                    return;
                } catch (IOException e4) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // After the third counted failure the screen receives 8099 instead of 1001, so
                    // every channel row stays hidden.
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 8099;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (JSONException e) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 8099;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Exception e3) {
                    numberse++;
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (numberse > 2) {
                        Message msf = new Message();
                        msf.what = 8099;
                        he.sendMessage(msf);
                        return;
                    }
                } catch (Throwable e5) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }

                    throw e5;
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    };
    /**
     * Builds the plan label as grade text, a dash, then duration text. An unknown code adds
     * nothing, so grade A100 with time 33 gives "普通会员-1月", while an unknown grade with time 8
     * gives "-1周".
     */
    private void pay_graAndTime() {
        String object = "";
        switch (pay_gra) {
            case "A100": {
                object += "普通会员";
                break;
            }
            case "A1000": {
                object += "超级会员";
                break;
            }
        }

        object += "-";
        switch (pay_time) {
            case "8": {
                object += "1周";
                break;
            }
            case "16": {
                object += "半月";
                break;
            }
            case "33": {
                object += "1月";
                break;
            }
            case "96": {
                object += "3月";
                break;
            }
            case "376": {
                object += "1年";
                break;
            }
        }
        pay_object.setText(object);
    }

    /**
     * Splits pay_time into base days and bonus days. In each listed case they add up to the code:
     * 8 is 7 + 1, 33 is 31 + 2, and 376 is 366 + 10. An unlisted code leaves both values empty, so
     * each label shows only its prefix.
     */
    private void setGot1() {
        String got1 = "";
        String got2 = "";
        switch (pay_time) {
            case "8": {
                got1 = "7天";
                got2 = "1天";
                break;
            }
            case "16": {
                got1 = "15天";
                got2 = "1天";
                break;
            }
            case "33": {
                got1 = "31天";
                got2 = "2天";
                break;
            }
            case "96": {
                got1 = "92天";
                got2 = "4天";
                break;
            }
            case "376": {
                got1 = "366天";
                got2 = "10天";
                break;
            }
        }
        got1 = "基本天数:" + got1;
        got2 = "+赠送天数:" + got2;
        pay_got1.setText(got1);
        pay_got2.setText(got2);
    }

    /**
     * Maps a gateway code from the price list to the product name sent as sub in the payment URL.
     * Matching is exact and case-sensitive, and any code not listed gets the fallback name.
     */
    private String getGodname(String gateway) {
        switch (gateway) {
            case "P8":{
                return "普通8天";
            }case "S8":{
                return "超级8天";
            }case "S16":{
                return "超级16天";
            }case "P33":{
                return "普通33天";
            }
            case "S33": {
                return "超级33天";
            }
            case "P98":{
                return "普通96天";
            }
            case "S98":{
                return "超级96天";
            }case "P375":{
                return "普通376天";
            }
            case "S375":{
                return "超级376天";
            }
            default: {
                return "蓝猫服务";
            }
        }
    }

    /**
     * Returns the name for the first price_list entry whose prices string equals value. This is a
     * string comparison, so "30" does not match "30.0". Entries missing prices or gateway are
     * skipped by the catch. A null list or no match returns "", which leaves sub empty in the URL.
     */
    private String GetGods_Name(String value) {
        for (int i = 0; UserConfig.price_list != null && i < UserConfig.price_list.length(); i++) {
            try {
                JSONObject item = UserConfig.price_list.getJSONObject(i);
                String price = item.getString("prices");
                if (price.equals(value)) {
                    return getGodname(item.getString("gateway"));
                }
            } catch (JSONException ignored) {
            }
        }
        return "";
    }

    /**
     * Puts the ￥ sign in front of the raw price string, so "30" shows as "￥30"; the number is not
     * reformatted.
     */
    private void Pay_Valueb() {
        String valeb = "￥" + pay_valueb;
        pay_vales.setText(valeb);
    }

    /**
     * Clears the check images of three rows and leaves card_click as it is. pay_code does not
     * change, so the previous selection still decides what the pay button does.
     */
    private void clear_select() {
        ali_click.setImageResource(0);
        pay_click.setImageResource(0);
        payss_click.setImageResource(0);
    }

    /**
     * Each select_ method shows the check on one row, clears the other three and sets pay_code:
     * card 3, payss 4, alipay 1, paypal 2. How_Pay_Code dispatches that value, so the paypal row
     * leads to load_wxpay and the payss row to load_paypal.
     */
    private void select_card() {
        card_click.setImageResource(R.drawable.checks);
        ali_click.setImageResource(0);
        pay_click.setImageResource(0);
        payss_click.setImageResource(0);
        pay_code = 3;
    }
    private void select_payss(){
        card_click.setImageResource(0);
        ali_click.setImageResource(0);
        pay_click.setImageResource(0);
        payss_click.setImageResource(R.drawable.checks);
        pay_code = 4;
    }
    private void select_alipay() {
        ali_click.setImageResource(R.drawable.checks);
        pay_click.setImageResource(0);
        card_click.setImageResource(0);
        payss_click.setImageResource(0);
        pay_code = 1;
    }

    private void select_paypal() {
        ali_click.setImageResource(0);
        pay_click.setImageResource(R.drawable.checks);
        card_click.setImageResource(0);
        payss_click.setImageResource(0);
        pay_code = 2;
    }
    /**
     * Reads an app-private file line by line and joins the lines with no separator, so a key
     * stored over several lines comes back as one string. A missing file or read error is
     * swallowed, and the text read so far, possibly "", is returned.
     */
    public String load(String name) {
        StringBuilder sb = new StringBuilder();
        FileInputStream in = null;
        BufferedReader reader = null;

        try {
            in = openFileInput(name);
            reader = new BufferedReader(new InputStreamReader(in));

            String returnedData;
            while ((returnedData = reader.readLine()) != null) {
                sb.append(returnedData);
            }

        } catch (IOException e) {

        } finally {
            // Both streams are closed only when the reader was created. Closing the reader also
            // closes in, so the second close has no further effect.
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return sb.toString();
    }
}

/*
 * Shows a two-tier membership shop with four plans per tier, fills in prices fetched from a
 * server, and opens PayActivity with the chosen plan. onCreate binds the views, wires info dialogs
 * and purchase clicks, greys out the lower tier for an unexpired A1000 user, shows a blocking
 * loading dialog and starts three background threads. get_price fetches an encrypted price list
 * over a TCP socket, stores it in priced and UserConfig.price_list, and posts message 1, or
 * message 2 after three failed attempts. act asks the same server for a state that may open a
 * poster dialog, and get2text fetches a text notice over HTTPS. Every UI change runs in uiHandler
 * on the main looper, which reads priced and messager after the worker threads have set them and
 * posted their messages.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;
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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity {
    private ImageView app_goback;
    private AppCompatTextView supertitle, putontitle, shop_labler;
    /**
     * Price and label views: su_shop* show the super-tier prices, and the pu_shop*_value, _day and
     * _valuesday views belong to the four puton buttons that the disable_puton* methods grey out.
     */
    private AppCompatTextView su_shop8, pu_shop7_value, pu_shop7_day, su_shop33, pu_shop15_value, pu_shop15_day, pu_shop45_value, pu_shop45_day, su_shop98, su_shop375, pu_shop60_value, pu_shop60_day;
    private AppCompatTextView pu_shop8_average, pu_shop33_average, pu_shop98_average, pu_shop375_average;
    private AppCompatTextView su_shop8_average, su_shop33_average, su_shop98_average, su_shop375_average;
    private AppCompatTextView pu_shop7_valuesday, pu_shop15_valuesday, pu_shop45_valuesday, pu_shop60_valuesday;
    private Color title_color, message_color;
    /**
     * Loading dialog shown in onCreate; uiHandler dismisses it on message 1 or message 2.
     */
    private LoadDialog load_pay = null;
    /**
     * Written by the get_price worker thread and read on the main thread by the purchase clicks
     * and uiHandler. While it is null, the purchase clicks send hardcoded fallback prices instead
     * of calling getValue.
     */
    private JSONArray priced = null;
    /**
     * Notice text set by get2text before it posts message 15000, so the handler finds it filled
     * in.
     */
    private String messager = null;
    private LinearLayoutCompat super_shop7, super_shop15, super_shop90, puton_shop7, puton_shop15, puton_shop45, puton_shop60, super_shop365;
    private AppCompatImageView superbtn, putonbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance through a static field on ActivityManager.
        ActivityManager.shopA = this;
        setContentView(R.layout.activity_shop);
        // On API 35 and above the layout is drawn edge to edge, so the top spacer view must be
        // sized by hand to keep content below the status bar.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            // Sets the spacer's height to the status bar's top inset each time insets are applied,
            // and returns the insets unchanged so other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.shop_bars_top), (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = systemBars.top;
                v.setLayoutParams(layoutParams);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
            if (controller != null) {
                // False asks for light status bar icons, suited to a dark bar background.
                controller.setAppearanceLightStatusBars(false);
            }
        }
        supertitle = findViewById(R.id.super_title);
        putontitle = findViewById(R.id.putong_title);
        shop_labler = findViewById(R.id.super_lablers);
        // Seconds since the epoch, not milliseconds, because it is compared with
        // UserConfig.expired below.
        long now_timer = System.currentTimeMillis() / 1000L;
        superbtn = findViewById(R.id.super_title_btn);
        putonbtn = findViewById(R.id.putong_title_btn);
        super_shop7 = findViewById(R.id.super_btn1);
        super_shop15 = findViewById(R.id.super_btn2);
        super_shop90 = findViewById(R.id.super_btn3);
        super_shop365 = findViewById(R.id.super_btn4);
        puton_shop7 = findViewById(R.id.puton_btn1);
        puton_shop45 = findViewById(R.id.puton_btn3);
        puton_shop15 = findViewById(R.id.puton_btn2);
        puton_shop60 = findViewById(R.id.puton_btn4);

        pu_shop60_value = findViewById(R.id.puton_btn4_value);
        pu_shop60_day = findViewById(R.id.puton_btn4_day);
        pu_shop60_valuesday = findViewById(R.id.puton_btn4_daysvalue);

        pu_shop7_value = findViewById(R.id.puton_btn1_value);
        pu_shop7_day = findViewById(R.id.puton_btn1_day);
        pu_shop7_valuesday = findViewById(R.id.puton_btn1_daysvalue);

        pu_shop15_value = findViewById(R.id.puton_btn2_value);
        pu_shop15_day = findViewById(R.id.puton_btn2_day);
        pu_shop15_valuesday = findViewById(R.id.puton_btn2_daysvalue);

        pu_shop45_value = findViewById(R.id.puton_btn3_value);
        pu_shop45_day = findViewById(R.id.puton_btn3_day);
        pu_shop45_valuesday = findViewById(R.id.puton_btn3_daysvalue);

        su_shop8 = findViewById(R.id.s8_valued);
        su_shop33 = findViewById(R.id.s33_valued);
        su_shop98 = findViewById(R.id.s98_valued);
        su_shop375 = findViewById(R.id.s375_valued);

        // These four lookups reuse the puton_btn*_daysvalue IDs, so each pu_shop*_average field
        // refers to the same TextView as the matching pu_shop*_valuesday field; the average text
        // from message 1 lands in those views.
        pu_shop8_average = findViewById(R.id.puton_btn1_daysvalue);
        pu_shop33_average = findViewById(R.id.puton_btn2_daysvalue);
        pu_shop98_average = findViewById(R.id.puton_btn3_daysvalue);
        pu_shop375_average = findViewById(R.id.puton_btn4_daysvalue);

        su_shop8_average = findViewById(R.id.s8_average);
        su_shop33_average = findViewById(R.id.s33_average);
        su_shop98_average = findViewById(R.id.s98_average);
        su_shop375_average = findViewById(R.id.s375_average);

        // supertitle and superbtn open the same info dialog with a red title.
        supertitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlueSaDialog bsa = new BlueSaDialog(ShopActivity.this, R.style.BlueAlertDialog);
                String pred_head = "超级会员";
                String pred_body = "智能路由模式和全局路由模式随意切换，世界各地任意切换";
                String btn = "知道了";
                bsa.setSaMessage(pred_body);
                bsa.setSaTitle(pred_head);
                int colored = Color.RED;
                bsa.setTitleColor(colored);
                bsa.setKnowListener(btn, null);
                bsa.show();
            }
        });
        superbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlueSaDialog bsa = new BlueSaDialog(ShopActivity.this, R.style.BlueAlertDialog);
                String pred_head = "超级会员";
                String pred_body = "智能路由模式和全局路由模式随意切换，世界各地任意切换";
                String btn = "知道了";
                bsa.setSaMessage(pred_body);
                bsa.setSaTitle(pred_head);
                int colored = Color.RED;
                bsa.setTitleColor(colored);
                bsa.setKnowListener(btn, null);
                bsa.show();
            }
        });
        // putontitle and putonbtn open the same info dialog with a #2196F3 title.
        putontitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlueSaDialog bsa = new BlueSaDialog(ShopActivity.this, R.style.BlueAlertDialog);
                String pred_head = "普通会员";
                String pred_body = "智能路由模式，国内外应用分流，快且安全。可用全部亚洲及美国节点";
                String btn = "知道了";
                bsa.setSaMessage(pred_body);
                bsa.setSaTitle(pred_head);
                int colored = Color.parseColor("#2196F3");
                bsa.setTitleColor(colored);
                bsa.setKnowListener(btn, null);
                bsa.show();
            }
        });
        putonbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlueSaDialog bsa = new BlueSaDialog(ShopActivity.this, R.style.BlueAlertDialog);
                String pred_head = "普通会员";
                String pred_body = "智能路由模式，国内外应用分流，快且安全。可用全部亚洲及美国节点";
                String btn = "知道了";
                bsa.setSaMessage(pred_body);
                bsa.setSaTitle(pred_head);
                int colored = Color.parseColor("#2196F3");
                bsa.setTitleColor(colored);
                bsa.setKnowListener(btn, null);
                bsa.show();

            }
        });
        // Each super-tier button starts PayActivity with grade A1000, a fixed pay_time string and
        // the price for its gateway key (S8, S33, S98, S375).
        super_shop7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "16");
                paytent.putExtra("pay_grade", "A1000");
                // Once priced is loaded, a gateway key missing from the list yields "" from
                // getValue, not the fallback below.
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("S8"));
                } else {
                    paytent.putExtra("pay_vales", "30");
                }
                startActivity(paytent);
            }
        });
        super_shop15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "33");
                paytent.putExtra("pay_grade", "A1000");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("S33"));
                } else {
                    paytent.putExtra("pay_vales", "58");
                }
                startActivity(paytent);
            }
        });
        super_shop90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "96");
                paytent.putExtra("pay_grade", "A1000");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("S98"));
                } else {
                    paytent.putExtra("pay_vales", "150");
                }
                startActivity(paytent);
            }
        });
        super_shop365.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "376");
                paytent.putExtra("pay_grade", "A1000");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("S375"));
                } else {
                    paytent.putExtra("pay_vales", "500");
                }
                startActivity(paytent);
            }
        });
        // Each puton-tier button starts PayActivity with grade A100 and the price for its key (P8,
        // P33, P98, P375), falling back to a fixed string while priced is null.
        puton_shop7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "8");
                paytent.putExtra("pay_grade", "A100");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("P8"));
                } else {
                    paytent.putExtra("pay_vales", "12");
                }
                startActivity(paytent);
            }
        });
        puton_shop15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "33");
                paytent.putExtra("pay_grade", "A100");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("P33"));
                } else {
                    paytent.putExtra("pay_vales", "30");
                }
                startActivity(paytent);
            }
        });
        puton_shop45.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "96");
                paytent.putExtra("pay_grade", "A100");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("P98"));
                } else {
                    paytent.putExtra("pay_vales", "75");
                }
                startActivity(paytent);
            }
        });
        puton_shop60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paytent = new Intent(ShopActivity.this, PayActivity.class);
                paytent.putExtra("pay_time", "376");
                paytent.putExtra("pay_grade", "A100");
                if (priced != null) {
                    paytent.putExtra("pay_vales", getValue("P375"));
                } else {
                    paytent.putExtra("pay_vales", "282");
                }
                startActivity(paytent);
            }
        });
        setapp_back();
        // True once the expiry time lies before now. Example: expired = 1000 and now_timer = 999
        // gives false, while now_timer = 1001 gives true.
        UserConfig.grd_exp = UserConfig.expired < now_timer;
        // A current A1000 member gets the four puton buttons disabled, while the super-tier
        // buttons stay usable.
        if (UserConfig.grade.equals("A1000") && !UserConfig.grd_exp) {
            disable_puton7();
            disable_puton15();
            disable_puton45();
            disable_puton60();

        }
        // Shown non-cancelable, so the screen stays behind it until uiHandler handles message 1 or
        // message 2.
        if (load_pay == null) {
            load_pay = new LoadDialog(ShopActivity.this, R.style.BlueAlertDialog);
            load_pay.setCancelable(false);
            load_pay.setMessager("加载付款信息");
            load_pay.show();
        }
        // The three threads run at once with no order between them; each reports back only by
        // posting to uiHandler.
        Thread info_load = new Thread(act);
        info_load.start();
        Thread paol = new Thread(get_price);
        paol.start();
        Thread get2t = new Thread(get2text);
        get2t.start();
    }

    /**
     * Performs a GET with 8-second connect and read timeouts and returns the body joined by
     * newlines and trimmed. On a non-200 status it returns the error body instead. It returns ""
     * when an exception is thrown or there is no error stream, and never returns null.
     */
    private String requestTxt(String urlString) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        String message = "";
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept", "text/plain,text/html,*/*");
            // getResponseCode sends the request, so connect or read failures surface here and are
            // caught below.
            int code = connection.getResponseCode();
            if (code == 200) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                message = sb.toString().trim();
            } else {
                InputStream err = connection.getErrorStream();
                if (err != null) {
                    reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    message = sb.toString().trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return message;
    }

    /**
     * Fetches the notice text. A usable result is kept in messager and message 15000 is posted, so
     * the handler shows it in a dialog.
     */
    Runnable get2text = new Runnable() {
        @Override
        public void run() {
            String urlString = "https://config.example/notice/2.txt";
            String result = requestTxt(urlString);
            // Needs more than two characters after trimming. Example: "ok" shows nothing, "abc"
            // posts 15000; a failed request returns "" and also shows nothing.
            if (result != null && result.trim().length() > 2) {
                messager = result;
                if (result.length() > 2) {
                    Message message = new Message();
                    message.what = 15000;
                    uiHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * Non-cancelable, so only the button closes it.
     */
    private void showNoticeDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("重要通知")
                .setMessage(message)
                .setPositiveButton("知道了", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    /**
     * Sends an RSA-encrypted {"type":"act"} line to the server and posts 3333 when the JSON reply
     * has state 1. Every error, timeout or unparsable reply is swallowed and nothing is shown.
     */
    private Runnable act = new Runnable() {
        @Override
        public void run() {
            // Reads the RSA key text from the app-private file named key; load returns "" if that
            // file cannot be read.
            String rsaKey = load("key");
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            Socket socket = null;
            String tost = "act";
            try {
                socket = new Socket();
                // The same 3-second limit applies to connecting and to each blocking read.
                socket.setSoTimeout(3000);
                socket.connect(inetSocketAddress, 3000);
                OutputStream output = socket.getOutputStream();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", tost);
                String string_rj = jsonObject.toString();
                String text_number = RsaTools.encrypt(string_rj, rsaKey);
                // Requests and replies are single lines terminated by a newline.
                output.write((text_number + "\n").getBytes());
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[1500];
                int bytesRead = -1;
                // Holds up to 512 KiB; a longer reply throws BufferOverflowException, which the
                // empty catch swallows.
                ByteBuffer remainingBuffer = ByteBuffer.allocate(524288);
                // read until a chunk ends with a newline or the stream ends
                do {
                    bytesRead = input.read(buffer);
                    // The end of a reply is seen only when the newline is the last byte of a read,
                    // and that newline is dropped before storing.
                    if (bytesRead > 0 && buffer[bytesRead - 1] != '\n') {
                        remainingBuffer.put(buffer, 0, bytesRead);
                    }
                    if (bytesRead > 0 && buffer[bytesRead - 1] == '\n') {
                        remainingBuffer.put(buffer, 0, bytesRead - 1);
                        break;
                    }
                } while (bytesRead != -1);

                remainingBuffer.flip();

                // Decoded with the platform default charset.
                String data = new String(remainingBuffer.array(), 0, remainingBuffer.limit());
                JSONObject object = new JSONObject(data);
                // getInt throws if state is missing, which the catch swallows; any value other
                // than 1 does nothing.
                int c_state = object.getInt("state");
                if (c_state == 1) {
                    Message message = new Message();
                    message.what = 3333;
                    uiHandler.sendMessage(message);
                }
            } catch (Exception e) {
            } finally {
                try {
                    socket.close();
                } catch (IOException e2) {
                }
            }
        }
    };
    /**
     * Retries the price request while the activity is alive, up to three failed attempts, with no
     * pause between attempts. Each attempt uses a 2-second connect timeout and a 3.5-second read
     * timeout.
     */
    private Runnable get_price = new Runnable() {
        @Override
        public void run() {
            int failures = 0;
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Config.server_host, 26030);
            String rsaKey = load("key");

            // Stops early when the activity is destroyed or finishing; leaving this way posts no
            // message.
            while (!(isDestroyed() | isFinishing())) {
                Socket socket = new Socket();
                OutputStream output = null;
                InputStream input = null;
                try {
                    socket.connect(inetSocketAddress, 2000);
                    socket.setSoTimeout(3500);
                    output = socket.getOutputStream();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "priced2");
                    // A fresh AES key and IV are made for each attempt and sent inside the
                    // RSA-encrypted request. The reply is decrypted with this same key and IV.
                    SecretKey key = AesGcmK.generateKey();
                    String password = Base64.getEncoder().encodeToString(key.getEncoded());
                    byte[] iv = AesGcmK.generateIV();
                    jsonObject.put("password", password);
                    jsonObject.put("iv", Base64.getEncoder().encodeToString(iv));
                    String string_rj = jsonObject.toString();
                    String text_number = RsaTools.encrypt(string_rj, rsaKey);
                    output.write((text_number + "\n").getBytes());
                    input = socket.getInputStream();

                    byte[] buffer = new byte[1500];
                    int bytesRead = -1;
                    // Holds up to 10 KiB; a longer reply throws BufferOverflowException, which is
                    // caught below and counted as a failure.
                    ByteBuffer remainingBuffer = ByteBuffer.allocate(10240);
                    remainingBuffer.clear();
                    // read until a chunk ends with a newline or the stream ends
                    do {
                        bytesRead = input.read(buffer);
                        if (bytesRead > 0) {
                            if (buffer[bytesRead - 1] != '\n') {
                                remainingBuffer.put(buffer, 0, bytesRead);
                            }
                        }
                        if (bytesRead > 0) {
                            if (buffer[bytesRead - 1] == '\n') {
                                remainingBuffer.put(buffer, 0, bytesRead - 1);
                                break;
                            }
                        }
                    } while (bytesRead != -1);

                    remainingBuffer.flip();

                    text_number = new String(remainingBuffer.array(), 0, remainingBuffer.limit());
                    // The reply line is hex text of the AES-GCM ciphertext.
                    byte[] cipherBytes = HexUtil.parseHexString(text_number);

                    // Decrypts with the key bytes recovered from the Base64 string that was sent,
                    // using the same IV.
                    byte[] plainBytes = AesGcmK.decrypt(Base64.getDecoder().decode(password), iv, cipherBytes);

                    String priceJson = new String(plainBytes, "UTF-8");

                    // Assigned on this worker thread; uiHandler reads it only after message 1
                    // arrives.
                    priced = new JSONArray(priceJson);
                    Log.i("com.seltelio.network", priced.toString());
                    UserConfig.price_list = priced;
                    Thread.sleep(100);
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                    // Success ends the loop, so the failure counting below is skipped.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                // Only failed attempts reach here, because success breaks out above. Example:
                // failures leave the count at 1, 2, then 3, and at 3 the failure message is sent.
                failures += 1;
                if (failures > 2) {
                    Message message = new Message();
                    message.what = 2;
                    uiHandler.sendMessage(message);
                    return;
                }
            }
        }
    };

    /**
     * Returns the "prices" string of the first entry whose "gateway" equals gateway. Entries that are
     * not objects or lack either field are skipped. If nothing matches it returns "". priced must
     * be non-null; callers check this first or run after message 1.
     */
    private String getValue(String gateway) {
        String back = "";
        for (int i = 0; i < priced.length(); i++) {
            try {
                JSONObject object = priced.getJSONObject(i);
                if (object.getString("gateway").equals(gateway)) {
                    back = object.getString("prices");
                    return back;
                }

            } catch (JSONException e) {

            }
        }
        return back;
    }

    /**
     * Bound to the main looper, so every branch runs on the UI thread and may touch views. Each
     * branch first checks that the activity is still alive.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The & evaluates both checks, which have no side effects, so it acts like &&.
                    if (!isDestroyed() & !isFinishing()) {
                        if (load_pay != null) {
                            // Runs on the main thread, so this Handler uses the main looper too;
                            // the dialog closes 200 ms after the prices are shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    load_pay.dismiss();
                                }
                            }, 200);
                        }
                        // Each price label is "￥" followed by the prices string from the list,
                        // unchanged.
                        su_shop8.setText("￥" + getValue("S8"));

                        su_shop33.setText("￥" + getValue("S33"));

                        su_shop98.setText("￥" + getValue("S98"));

                        su_shop375.setText("￥" + getValue("S375"));

                        pu_shop7_value.setText("￥" + getValue("P8"));

                        pu_shop15_value.setText("￥" + getValue("P33"));

                        pu_shop45_value.setText("￥" + getValue("P98"));

                        pu_shop60_value.setText("￥" + getValue("P375"));

                        // Per-day figures divide the price as a float and format it to two
                        // decimals. Example: S8 = "30" gives 30 / 8 = 3.75, shown as 即￥3.75/天.
                        // Float.parseFloat throws on an empty or non-numeric price.
                        float sv1_average = (Float.parseFloat(getValue("S8")) / 8);

                        su_shop8_average.setText("即￥" + String.format("%.2f", sv1_average) + "/天");

                        // Divides by 34. Example: S33 = "58" gives 1.7058…, shown as 1.71.
                        float sv2_average = (Float.parseFloat(getValue("S33")) / 34);

                        su_shop33_average.setText("即￥" + String.format("%.2f", sv2_average) + "/天");

                        float sv3_average = (Float.parseFloat(getValue("S98")) / 102);

                        su_shop98_average.setText("即￥" + String.format("%.2f", sv3_average) + "/天");

                        float sv4_average = (Float.parseFloat(getValue("S375")) / 391);

                        su_shop375_average.setText("即￥" + String.format("%.2f", sv4_average) + "/天");

                        // Puton-tier averages use divisors 8, 33, 102 and 391, in the same
                        // pattern.
                        float pu1_average = (Float.parseFloat(getValue("P8")) / 8);

                        pu_shop8_average.setText("即￥" + String.format("%.2f", pu1_average) + "/天");

                        float pu2_average = (Float.parseFloat(getValue("P33")) / 33);

                        pu_shop33_average.setText("即￥" + String.format("%.2f", pu2_average) + "/天");

                        float pu3_average = (Float.parseFloat(getValue("P98")) / 102);

                        pu_shop98_average.setText("即￥" + String.format("%.2f", pu3_average) + "/天");

                        float pu4_average = (Float.parseFloat(getValue("P375")) / 391);

                        pu_shop375_average.setText("即￥" + String.format("%.2f", pu4_average) + "/天");

                    }
                    break;
                // Sent after three failed price fetches: closes the loading dialog at once and
                // shows an error dialog.
                case 2:
                    if (!isDestroyed() & !isFinishing()) {
                        if (load_pay != null) {
                            load_pay.dismiss();
                        }
                        BlueSaDialog bsa2 = new BlueSaDialog(ShopActivity.this, R.style.BlueAlertDialog);
                        String pred_head = "付款提示";
                        String pred_body = "网络出了点问题,加载付款 信息失败";
                        String btn = "知道了";
                        bsa2.setSaMessage(pred_body);
                        // Cancelling, for example with the back key, also dismisses the dialog.
                        bsa2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                bsa2.dismiss();
                            }
                        });
                        bsa2.setSaTitle(pred_head);
                        int bcolors = Color.parseColor("#2196F3");
                        bsa2.setTitleColor(bcolors);
                        bsa2.setKnowListener(btn, null);
                        bsa2.show();
                    }
                    break;
                // messager was set by get2text before this message was posted.
                case 15000:
                    if (!isDestroyed() & !isFinishing()) {
                        showNoticeDialog(messager);
                    }
                    break;
                // Shows the poster dialog at 87% width; the user can cancel it.
                case 3333:
                    if (!isDestroyed() & !isFinishing()) {
                        PosterDialog posterDialog = new PosterDialog(ShopActivity.this);
                        posterDialog.setWidthPercent(0.87f);
                        posterDialog.setCancelable(true);
                        posterDialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Gives the button the disabled background, colours its three labels #99D1FF, and disables it
     * so taps no longer start PayActivity. The other three disable_puton methods do the same for
     * their own buttons.
     */
    private void disable_puton45() {
        puton_shop45.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.puton_disable_shopbtn_off, null)
        );
        pu_shop45_value.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop45_day.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop45_valuesday.setTextColor(Color.parseColor("#99D1FF"));
        puton_shop45.setEnabled(false);
    }

    private void disable_puton60() {
        puton_shop60.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.puton_disable_shopbtn_off, null)
        );
        pu_shop60_value.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop60_day.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop60_valuesday.setTextColor(Color.parseColor("#99D1FF"));
        puton_shop60.setEnabled(false);
    }

    private void disable_puton7() {
        puton_shop7.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.puton_disable_shopbtn_off, null)
        );
        pu_shop7_value.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop7_day.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop7_valuesday.setTextColor(Color.parseColor("#99D1FF"));
        puton_shop7.setEnabled(false);
    }

    private void disable_puton15() {
        puton_shop15.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.puton_disable_shopbtn_off, null)
        );
        pu_shop15_value.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop15_day.setTextColor(Color.parseColor("#99D1FF"));
        pu_shop15_valuesday.setTextColor(Color.parseColor("#99D1FF"));
        puton_shop15.setEnabled(false);
    }

    /**
     * The back arrow in the top bar finishes this activity.
     */
    private void setapp_back() {
        app_goback = findViewById(R.id.shop_bars_goback);
        app_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Reads the app-private file with this name and joins its lines without separators. Returns ""
     * when the file is missing or a read fails, because the IOException is swallowed.
     */
    public String load(String key) {
        StringBuilder content = new StringBuilder();
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            in = openFileInput(key);
            // Decoded with the platform default charset.
            reader = new BufferedReader((new InputStreamReader(in)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            // The input stream is closed only when the reader was created; if openFileInput fails,
            // in is still null.
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return content.toString();
    }

    private void checkVoll() {

    }
}

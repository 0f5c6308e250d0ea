/*
 * Shows a payment screen that fetches a wallet address from a server, displays it with a
 * logo-centred QR code, and lets the user submit a transaction hash. onCreate reads the amount
 * from the launching intent, wires the copy, back and submit buttons, shows a non-cancelable
 * loading dialog and starts the blue_address thread. That thread sends a JSON request encrypted
 * with the key read from the private file "key", reads a newline-terminated reply and builds the
 * QR bitmap. It then posts message 100 so uiHandler fills the views on the main thread, or, after
 * four failed attempts, posts 102 to show a dialog that closes the screen. Submitting a hash
 * longer than 20 characters starts the check_payment thread, which retries until the server's
 * reply parses as JSON.
 */
package com.seltelio.syervpnv2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UsdtActivity extends AppCompatActivity {
    private AppCompatTextView address_trc20; //钱包地址
    private AppCompatTextView pay_value_text; //付款金额
    private AppCompatTextView copy_address; //复制地址
    private AppCompatButton finish_payment; //完成付款
    private AppCompatEditText finish_input; //完成付款交易哈希
    private ImageView back; //关闭按钮
    private String pay_value; //付款金额
    /**
     * Written by the blue_address thread before it posts message 100; the handler then copies it
     * into address_trc20.
     */
    private String addressT=""; //服务器返回钱包地址
    /**
     * Stays null when createQRCodeBitmap returns null, and the handler then leaves the QR view
     * blank.
     */
    private Bitmap qrBitmap=null; //带图标的二维码
    private AppCompatImageView app_code; //二维码
    /**
     * Can still be null when the address thread reaches QR building, because that thread is
     * started before onCreate decodes the image.
     */
    private Bitmap usdtLogo=null; //付款图标
    private LoadDialog load_pay; //加载付款地址
    private BlueAlertDialog timeout_dialog; //返回超时
    private BlueAlertDialog address_error; //地址验证错误
    /**
     * Bound to the main looper so the background threads can hand results to the views; code 100
     * means the address is ready and 102 means loading gave up.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100: //付款地址回调
                    // load_pay and timeout_dialog are assigned later in onCreate. That is still in time,
                    // because this handler cannot run until onCreate returns on the main thread.
                    load_pay.dismiss();
                    address_trc20.setText(addressT);
                    if(qrBitmap!=null){
                        app_code.setImageBitmap(qrBitmap);
                    }
                    break;
                case 102: //付款地址超时
                    timeout_dialog.show();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent!=null){
            // Stays null when the extra is missing; the amount view then keeps its layout text.
            pay_value = intent.getStringExtra("value");
        }
        setContentView(R.layout.activity_usdt);
        back = findViewById(R.id.usdt_back);
        address_trc20 = findViewById(R.id.trc20_address);
        copy_address = findViewById(R.id.trc20_address_copy);
        finish_input = findViewById(R.id.input_card);
        finish_payment = findViewById(R.id.finish_card_btn);
        copy_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //复制地址到剪切板
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever the view currently shows, so before message 100 arrives it
                // copies the layout's placeholder text.
                cmb.setPrimaryClip(ClipData.newPlainText(null, address_trc20.getText().toString()));
                Toast.makeText(UsdtActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        finish_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked: a 21-character input is sent, while 20 characters
                // shows address_error.
                if(finish_input.getText().toString().length()>20){
                    //检测用户支付是否完成
                    check_finish_paymant(finish_input.getText().toString());
                }else{
                    address_error.show();
                }

            }
        });
        app_code = findViewById(R.id.pay_qrcode);
        pay_value_text = findViewById(R.id.usdt_pay_value);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //返回
                finish();
            }
        });
        //连接服务器加载付款地址
        new Thread(blue_address).start();
        load_pay = new LoadDialog(this,R.style.BlueAlertDialog);
        load_pay.setCancelable(false);
        load_pay.setMessager("加载付款信息");
        load_pay.show();
        usdtLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.usdt_trcn);
        // Keeps the QR area blank until message 100 supplies qrBitmap.
        app_code.setImageResource(0);
        if (pay_value!=null){
            pay_value_text.setText(pay_value);
        }
        timeout_dialog = new BlueAlertDialog(this,R.style.BlueAlertDialog);
        timeout_dialog.setAlertTitle("付款信息");
        timeout_dialog.setAlertMessage("加载付款信息超时");
        timeout_dialog.setCancelable(false);
        timeout_dialog.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
            @Override
            public void onKnow() {
                finish();
            }
        });
        address_error = new BlueAlertDialog(this,R.style.BlueAlertDialog);
        address_error.setAlertTitle("付款信息");
        address_error.setAlertMessage("地址或哈希输入有误");
        address_error.setCancelable(false);
        address_error.setKnowListener("知道了", null);
    }

    /**
     * Each tap starts another thread; a later tap overwrites payment_ago for any earlier thread
     * that is still retrying.
     */
    private void check_finish_paymant(String s) {
        payment_ago = s;
        new Thread(check_payment).start();
    }

    /**
     * 添加logo图标
     */
    private static Bitmap addLogo(Bitmap bitmap, Bitmap logo, float logoPercent) {
        if (bitmap == null) {
            return null;
        }
        if (logo == null) {
            return bitmap;
        }

        // 传值不合法时使用默认值1/5
        if (logoPercent < 0 || logoPercent > 1) {
            logoPercent = 1 / 5F;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        // 创建画布
        Bitmap blankBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blankBitmap);

        // 在画布上绘制二维码
        canvas.drawBitmap(bitmap, 0, 0, null);

        // 计算logo绘制位置（居中）
        int x = width / 2;
        int y = height / 2;
        // Scaling is applied after the QR is drawn, so only the logo is resized.
        canvas.scale(width * logoPercent / logoWidth, height * logoPercent / logoHeight, x, y);
        canvas.drawBitmap(logo, x - logoWidth / 2, y - logoHeight / 2, null);

        return blankBitmap;
    }

    /**
     * 根据参数生成二维码
     * @param content 二维码内容
     * @param width 二维码大小
     * @param height 二维码大小
     * @param character_set 字符集
     * @param error_correction 纠错等级
     * @param margin 边界大小
     * @param color_black 二维码黑色部分
     * @param color_white 二维码白色部分
     * @param bitmap 中间图标
     * @param logo_percent 图标大小占比
     * @return 二维码
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin, int color_black, int color_white, Bitmap bitmap, float logo_percent) {
        // Null or empty content yields null instead of an encoding attempt.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (width < 0 || height < 0) {
            return null;
        }

        try {
            // The encoder reads these hints from their string form, as with "H" and "1" in the
            // address thread.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 设置空白边距的宽度
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] mPixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixels are stored row by row; at width 800, module (3, 2) lands at index
                        // 2*800+3 = 1603.
                        mPixels[y * width + x] = color_black;
                    } else {
                        mPixels[y * width + x] = color_white;
                    }
                }
            }
            Bitmap bitmapQR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapQR.setPixels(mPixels, 0, width, 0, 0, width, height);
            // Without a logo the plain QR is returned; otherwise addLogo returns a separate
            // composed bitmap.
            return bitmap == null ? bitmapQR : addLogo(bitmapQR, bitmap, logo_percent);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads an app-private file line by line and joins the lines without separators; if opening or
     * reading fails, it returns whatever was read before the failure.
     */
    public String load(String file_name) {
        StringBuilder content = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = openFileInput(file_name);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }
    //向服务器查询付款状态，失败时一直重试
    private Runnable check_payment = new Runnable() {
        @Override
        public void run() {
            Socket client = null;
            while (true){
                InetSocketAddress socketAddress = new InetSocketAddress(
                        Config.server_host, 26030
                );
                try {
                    client = new Socket();
                    client.connect(socketAddress, 3500);
                    // Each read waits at most 3.5 s; a timeout raises an IOException, which ends
                    // this attempt.
                    client.setSoTimeout(3500);
                    JSONObject jsonObject = new JSONObject();
                    String key = load("key");
                    jsonObject.put("type", "payment");
                    jsonObject.put("payments", payment_ago);
                    String send_data = RsaTools.encrypt(jsonObject.toString(), key);
                    client.getOutputStream().write((send_data+"\n").getBytes());
                    InputStream in = client.getInputStream();
                    int len = 0;
                    byte[] data = new byte[1500];
                    ByteBuffer buffer = ByteBuffer.allocate(2048);
                    while (len != -1){
                        // Reads arrive in chunks of up to 1500 bytes. Reading stops when a chunk
                        // ends in a newline or the stream closes. A reply longer than 2048 bytes
                        // overflows the buffer and counts as a failed attempt.
                        len = in.read(data);
                        if(len > 0 ){
                            buffer.put(data, 0, len);
                            if (data[len - 1] == '\n') {
                                break;
                            }
                        }
                        //数据没发回完，继续传
                    }
                    ((Buffer) buffer).flip();
                    String follow = new String(buffer.array(), 0, buffer.limit());
                    new JSONObject(follow);
                    break;
                }
                catch (IOException | JSONException ignored) {
                }catch (Exception e){
                } finally {
                    try {
                        if (client != null) {
                            client.close();
                        }
                    } catch (IOException e2) {
                    }
                }
            }
        }
    };
    /**
     * Set by check_finish_paymant before each check_payment thread starts, and read when that
     * thread builds its request.
     */
    private String payment_ago=null;
    //通过手机网络发送请求至服务器，获取支付地址
    private Runnable blue_address = new Runnable() {
        @Override
        public void run() {
            Socket client = null;
            int fail_count = 0;
            while (true){
                InetSocketAddress socketAddress = new InetSocketAddress(
                        Config.server_host, 26030
                );
                try {
                    client = new Socket();
                    client.connect(socketAddress, 3500);
                    client.setSoTimeout(3500);
                    JSONObject jsonObject = new JSONObject();
                    String key = load("key");
                    jsonObject.put("type", "address");
                    RsaTools.encrypt(UserConfig.session, key);
                    jsonObject.put("contant", UserConfig.session);
                    String send_data = RsaTools.encrypt(jsonObject.toString(), key);
                    // The trailing newline ends the request, matching the newline the reply loop
                    // waits for.
                    client.getOutputStream().write((send_data+"\n").getBytes());
                    InputStream in = client.getInputStream();
                    int len = 0;
                    byte[] data = new byte[1500];
                    ByteBuffer buffer = ByteBuffer.allocate(2048);
                    while (len != -1){
                        len = in.read(data);
                        if(len > 0 ){
                            buffer.put(data, 0, len);
                            if (data[len - 1] == '\n') {
                                break;
                            }
                        }
                        //数据没发回完，继续传
                    }
                    ((Buffer) buffer).flip();
                    String reply = new String(buffer.array(), 0, buffer.limit());
                    JSONObject return_data = new JSONObject(reply);
                    // A reply without "address" throws JSONException here, so it is counted as a
                    // failure and retried.
                    addressT = return_data.getString("address");
                    if(null==usdtLogo){
                        usdtLogo = BitmapFactory.decodeResource(UsdtActivity.this.getResources(), R.drawable.usdt_trcn);
                    }
                    // Builds an 800x800 UTF-8 code with error-correction level "H", a margin of 1
                    // and the logo at 0.2 of each side.
                    qrBitmap = UsdtActivity.createQRCodeBitmap(addressT, 800, 800,
                            "UTF-8", "H", "1", Color.BLACK, Color.WHITE, usdtLogo, 0.2F);
                    System.out.println(return_data.toString());
                    // Delays the post by 600 ms, so the loading dialog stays up that much longer.
                    // An interruption lands in the generic catch and counts as a failure.
                    Thread.sleep(600);
                    // addressT and qrBitmap are written before this message is posted, so the
                    // handler reads the finished values.
                    uiHandler.sendEmptyMessage(100);
                    break;
                }
                catch (IOException | JSONException e) {
                    fail_count++;
                    e.printStackTrace();
                }catch (Exception e){
                    fail_count++;
                    e.printStackTrace();
                } finally {
                    try {
                        if (client != null) {
                            client.close();
                        }
                    } catch (IOException e2) {
                    }
                }
                // fail_count goes 1, 2, 3, 4 over four failed attempts, so the fourth failure
                // posts 102 and ends the thread.
                if(fail_count>3){
                    Message message = new Message();
                    message.what = 102;
                    uiHandler.sendMessage(message);
                    break;
                }
            }
        }
    };
}

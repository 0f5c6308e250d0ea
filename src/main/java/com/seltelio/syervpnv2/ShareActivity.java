/*
 * Shows a share link and its QR code. On creation it starts a background thread that asks the
 * server for a link, stores the reply in share_path and posts message 101 to the main-thread
 * handler, which draws the link as a 450x450 QR code and reveals the icon that was hidden at
 * start. The copy button copies whatever share_path holds at that moment, so before a reply
 * arrives it copies the default link. Each request is a JSON object that carries a fresh AES key
 * and IV, encrypted with the server's RSA public key read from the private file "key"; the hex
 * reply is decrypted with that same key and IV.
 */
package com.seltelio.syervpnv2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {

    private AppCompatButton share_save;
    private ImageView shareBack;
    /**
     * Default link. It is replaced by the server's "share" value once a fetch succeeds, and both
     * the copy button and the QR handler read it.
     */
    private String share_path="https://www.share-link.example/";
    private AppCompatImageView share_icons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        shareBack = findViewById(R.id.share_back);
        shareBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen; the fetch thread sees this before its next attempt and stops.
                finish();
            }
        });

        share_save = findViewById(R.id.save_share_images);
        share_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(share_path);
                Toast.makeText(ShareActivity.this,"复制成功", Toast.LENGTH_LONG).show();

            }
        });
        share_icons = findViewById(R.id.share_icons);
        // Stays hidden until the handler has a QR bitmap to show.
        share_icons.setVisibility(View.GONE);
        // Network work runs off the main thread, and its result comes back through h1.
        new Thread(get_share).start();

    }





    /**
     * Replaces the clipboard's primary clip with content as plain text under the label "label".
     */
    public void copy(String content){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("label", content);
        clipboardManager.setPrimaryClip(mClipData);
    }


    /**
     * Returns content as a black-on-white ARGB QR bitmap, or null for empty content, a
     * non-positive size or an encoding failure.
     */
    public static Bitmap createQRCode(String content, int width, int height) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            if (width <= 0 || height <= 0) {
                return null;
            }
            // Asks for UTF-8 text, the highest error-correction level "H" and a quiet zone of 2
            // modules.
            Map<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, "H");
            hints.put(EncodeHintType.MARGIN, "2");//边框的宽度

            QRCodeWriter writer = new QRCodeWriter();
            // The writer scales the code to the requested size, so each matrix cell maps to
            // exactly one pixel.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixels are stored row by row: for width 450, the cell at x=3, y=2 lands
                        // at index 2*450+3 = 903.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException ex) {
            // 编码失败时返回 null
        }
        return null;
    }



    private void SaveImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.raw.bc_vpn);

                    Uri imgUri = ShareActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    if (TextUtils.isEmpty(imgUri.toString())){
                        Looper.prepare();
                        Toast.makeText(ShareActivity.this,"保存失败！",Toast.LENGTH_SHORT).show();
                        Looper.loop();
                    }else {
                        OutputStream imageOut = ShareActivity.this.getContentResolver().openOutputStream(imgUri);
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut)){
                            Looper.prepare();
                            Toast.makeText(ShareActivity.this,"保存成功！",Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        }else {
                            Looper.prepare();
                            Toast.makeText(ShareActivity.this,"保存失败！",Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        }
                    }
                } catch ( Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }



    /**
     * Makes up to three attempts to fetch the link and stops early on success or once the activity
     * is finishing or destroyed. Each attempt opens a new socket with a 2-second connect timeout
     * and a 2-second read timeout.
     */
    private Runnable get_share = new Runnable() {
        @Override
        public void run() {
            InetSocketAddress socketAddress = new InetSocketAddress(Config.server_host, 26030);
            // The server's RSA public key is read once and reused for every attempt.
            String server_publicKey = load("key");
            int count = 0;
            while (true) {
                // Checked before every attempt, so retries stop once the screen is gone.
                if (isDestroyed()|isFinishing()) {
                    break;
                }

                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(socketAddress, 2000);
                    socket.setSoTimeout(2000);
                    OutputStream os = socket.getOutputStream();
                    JSONObject info = new JSONObject();

                    info.put("type", "shared");

                    // A new AES key and IV are made for each attempt. The server receives them
                    // inside the RSA-encrypted request and uses them for its reply, so the same
                    // values must decrypt it below.
                    SecretKey secretKey = AesGcmK.generateKey();
                    String randomPassword = Base64.getEncoder().encodeToString(secretKey.getEncoded());
                    byte[] aesiv =  AesGcmK.generateIV();
                    info.put("password", randomPassword);
                    info.put("iv", Base64.getEncoder().encodeToString(aesiv));
                    String encryptedContent = RsaTools.encrypt(info.toString(), server_publicKey);
                    // The trailing newline marks the end of the request.
                    String send_data = encryptedContent + "\n";
                    os.write(send_data.getBytes());
                    InputStream in = socket.getInputStream();
                    // Reply bytes collect here. A reply larger than 10240 bytes makes put throw,
                    // and that counts as a failed attempt.
                    ByteBuffer buf = ByteBuffer.allocate(10240);
                    buf.clear();
                    byte[] temp = new byte[1500];
                    int len = 0;
                    // 读到换行符或流结束为止
                    while (len != -1) {
                        // Reading stops when a chunk ends in a newline, at end of stream, or when
                        // the read timeout throws. A newline inside a chunk, but not at its end,
                        // does not stop the loop.
                        len = in.read(temp);
                        if (len <= 0) {
                            continue;
                        }
                        buf.put(temp, 0, len);
                        if (temp[len - 1] == '\n') {
                            break;
                        }
                    }

                    buf.flip();
                    // The received bytes form hex text, which is decoded into the AES-GCM
                    // ciphertext.
                    String encrypted_serl = new String(buf.array(), 0, buf.limit());
                    byte[] body = HexUtil.parseHexString(encrypted_serl);
                    byte[] decrypted = AesGcmK.decrypt(Base64.getDecoder().decode(randomPassword), aesiv, body);
                    String plain = new String(decrypted, "UTF-8");

                    JSONObject reply = new JSONObject(plain);
                    System.out.println("获得分享连接:" + reply.toString());
                    // A missing field, a parse error or a decryption failure throws to the catch
                    // and counts as one failed attempt.
                    share_path = reply.getString("share");
                    Message msg = new Message();
                    msg.what = 101;
                    // Hands the drawing to the main thread, since views may only be changed there.
                    h1.sendMessage(msg);
                    break;



                } catch (Exception e) {
                    // After the third failure the loop gives up and the default link stays in
                    // place.
                    count += 1;
                    if (count > 2) {
                        break;
                    }
                } finally {
                    // The socket is closed on every path, success or failure.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                        }
                    }
                }
            }


        }
    };


    /**
     * Bound to the main looper, so handleMessage runs on the UI thread; it acts only on what =
     * 101.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Reads the share_path value that the worker thread wrote just before it sent
                    // the message.
                    share_icons.setImageBitmap(createQRCode(share_path, 450, 450));
                    share_icons.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };





    //读取
    public String load(String fileName) {
        FileInputStream in = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            in = openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // Lines are joined with their line breaks dropped, so a key written over several lines
            // comes back as one string.
            while ((line = reader.readLine() )!= null) {
                content.append(line);
            }
        } catch (IOException e) {
            // 读取失败时返回已读到的内容
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {
                    // 忽略关闭失败
                }
            }
        }
        // On a missing or unreadable file this returns whatever was read before the failure.
        return content.toString();
    }


}

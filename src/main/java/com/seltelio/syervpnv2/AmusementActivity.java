/*
 * Shows a WebView that loads the URL from the "load" intent extra under the title from the "title"
 * extra. Each navigation request passes through home_client. It reloads http and https links
 * itself, with a Referer built from the previous origin, and hands other schemes to external apps,
 * recording UserConfig.now_pay_order in UserConfig.orders. It also calls bridgeFor, so the
 * "Android" JavaScript bridge is attached only while the page shares the scheme, host and port of
 * the starting URL. Pages call WebAppInterface to open the store or a site, or to report payment
 * success or failure, which closes this screen.
 */
package com.seltelio.syervpnv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.HashMap;
import java.util.Map;

public class AmusementActivity extends AppCompatActivity {

    private TextView titles;
    private ImageView back;
    private WebView home_page;
    private ProgressBar home_load;
    /**
     * Button that opens the current page in an external app; it stays hidden until a page finishes
     * loading on one of the two payment titles.
     */
    private AppCompatImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amusement);
        // On API 35 and later the window draws edge to edge, so the top spacer view is resized to
        // the status bar height on every insets pass, and the status bar icons are set for a dark
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.amus_bars_top), (v, insets) -> {
                Insets barsinsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = barsinsets.top;
                v.setLayoutParams(params);
                return insets;
            });
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(),decorView);
            if (insetsController != null ){
                insetsController.setAppearanceLightStatusBars(false);
            }
        }
        titles = findViewById(R.id.amu_title);
        back = findViewById(R.id.amu_back);
        home_load = findViewById(R.id.amus_reg);
        image = findViewById(R.id.open_browers);
        image.setVisibility(View.GONE);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Passes the WebView's current URL to whichever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(home_page.getUrl().toString()));
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes at once, ignoring WebView history, unlike the hardware
                // back key in onKeyDown.
                finish();
            }
        });
        // home_page is looked up after the image listener is created; that listener reads it only
        // when clicked, by which time it is set.
        home_page = findViewById( R.id.player_home);
        WebSettings settings = home_page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDomStorageEnabled(true);
        // home_client handles navigation, progress and certificate errors; home_chrome_client only
        // answers JavaScript alerts.
        home_page.setWebViewClient(home_client);
        home_page.setWebChromeClient(home_chrome_client);

        // A page is loaded only when a title extra is present; the "load" extra is the starting
        // URL and also the origin that bridgeFor compares against.
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String load = intent.getStringExtra("load");
        if (intent != null && title != null){
            titles.setText(title);
            home_page.loadUrl(load);
        }
        // The bridge is attached here for the first page; later navigations go through bridgeFor,
        // which adds or removes it.
        home_page.addJavascriptInterface(new WebAppInterface(this),"Android");
    }
    /**
     * Reports whether the hard-coded package is installed by asking PackageManager for its info;
     * NameNotFoundException means it is absent.
     */
    private boolean isAlipayInstalled() {
        String packageName = "com.eg.android.AlipayGphone";
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Builds a VIEW intent for a custom-scheme URI and returns true only if some activity resolves
     * it, so an installed app that does not register that URI still gives false.
     */
    public boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
    /**
     * Confirms every JavaScript alert at once and returns true, so no dialog is shown and the page
     * script continues.
     */
    private WebChromeClient home_chrome_client = new WebChromeClient(){
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    };
    /**
     * Installs a client with three cases: the payment host path is reloaded with a fixed Referer;
     * the pay scheme is opened by an external app and the current order is appended to
     * UserConfig.orders; any other URL is loaded in the given WebView. Every case returns true, so
     * the WebView never loads a URL on its own.
     */
    private void webViewSetting(final WebView webview){
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("wx.tenpay.com/cgi-bin")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://www.payment.example");
                    view.loadUrl(url, extraHeaders);
                    return true;
                }else if (url.startsWith("weixin://wap/pay?")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    UserConfig.orders.add(UserConfig.now_pay_order);
                    return true;
                }else{
                    webview.loadUrl(url);
                    return true;
                }

            }
        });
    }
    /** The bridge is given only to pages of the site this screen was opened with. */
    private void bridgeFor(Uri page) {
        Uri own = Uri.parse(getIntent().getStringExtra("load"));
        if (own.getScheme().equals(page.getScheme()) && own.getHost().equals(page.getHost()) && own.getPort() == page.getPort()) {
            home_page.addJavascriptInterface(new WebAppInterface(this), "Android");
        } else {
            home_page.removeJavascriptInterface("Android");
        }
    }
    /**
     * Origins of the previous and the current navigation, as scheme plus host; lastWeb becomes the
     * Referer of the next load, so the first intercepted load gets an empty Referer value.
     */
    private String lastWeb = "";
    private String nowWeb = "";
    private WebViewClient home_client = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            lastWeb = nowWeb;
            String scheme = "http://";
            if (request.getUrl().toString().startsWith("https")) {
                scheme = "https://";
            }
            nowWeb = scheme + request.getUrl().getHost();
            System.out.println("Form："+request.getUrl());
            System.out.println("Load-URL:"+request.getUrl().toString());
            // For web URLs the bridge is updated first; then every page except the payment host
            // path is reloaded here with lastWeb as Referer, and the request is consumed.
            if (request.getUrl().toString().startsWith("http")|request.getUrl().toString().startsWith("https")){
                bridgeFor(request.getUrl());
                if (!request.getUrl().toString().contains("wx.tenpay.com/cgi-bin")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", lastWeb);
                    view.loadUrl(request.getUrl().toString(), extraHeaders);
                    return true;
                }
            }
            // The payment host path arrives here from the web branch and gets the same Referer
            // load.
            if (request.getUrl().toString().contains("wx.tenpay.com/cgi-bin")) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", lastWeb);
                view.loadUrl(request.getUrl().toString(), extraHeaders);
                return true;
            }
            else if (request.getUrl().toString().startsWith("weixin://")){
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    UserConfig.orders.add(UserConfig.now_pay_order);
                }catch (Exception e){

                }
                return true;
            }else {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    UserConfig.orders.add(UserConfig.now_pay_order);
                }catch (Exception e){

                }
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {


            AlertDialog.Builder builder = new AlertDialog.Builder(AmusementActivity.this);
            builder.setMessage("ssl证书验证失败");
            builder.setPositiveButton("继续", (dialog, which) -> handler.proceed());
            builder.setNegativeButton("取消", (dialog, which) -> handler.cancel());
            // Releasing the back key cancels the load and closes the dialog, consuming the event.
            builder.setOnKeyListener((dialog, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The spinner shows and the browser button hides on every page start, including the
            // reloads issued from shouldOverrideUrlLoading.
            home_load.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            home_load.setVisibility(View.GONE);
            // The check uses the screen title from the launching intent, which does not change
            // with the page.
            if (titles.getText().toString().equals("微信支付") | titles.getText().toString().equals("支付宝支付")){
                image.setVisibility(View.VISIBLE);
            }
            super.onPageFinished(view, url);
        }
    };

    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @android.webkit.JavascriptInterface
        public void openAppStroe(String AppID){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+AppID));
            startActivity(intent);
        }
        @android.webkit.JavascriptInterface
        public void openWebSite(String WebSite){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(WebSite));
            startActivity(intent);
        }

        @android.webkit.JavascriptInterface
        public void openPayFinsih(){
            final BlueAlertDialog alerts = new BlueAlertDialog(AmusementActivity.this,R.style.BlueAlertDialog);
            alerts.setAlertTitle("支付提示");
            alerts.setCancelable(false);
            alerts.setAlertMessage("支付成功，请查看会员时长");
            alerts.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
                @Override
                public void onKnow() {
                    alerts.dismiss();
                    finish();
                    ActivityManager.payA.finish();
                    ActivityManager.shopA.finish();
                }
            });
            alerts.show();
        }
        @android.webkit.JavascriptInterface
        public void openPayError(){
            final BlueAlertDialog alerts = new BlueAlertDialog(AmusementActivity.this,R.style.BlueAlertDialog);
            alerts.setAlertTitle("支付提示");
            alerts.setCancelable(false);
            alerts.setAlertMessage("未支付成功,您可以返回重新尝试");
            alerts.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
                @Override
                public void onKnow() {
                    alerts.dismiss();
                    finish();
                }
            });
            alerts.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history while there is any; goBack does not pass through
        // shouldOverrideUrlLoading, so the bridge is first set for the previous entry's URL, whose
        // index is valid because canGoBack() is true.
        if(keyCode == KeyEvent.KEYCODE_BACK && home_page.canGoBack()){
            WebBackForwardList pages = home_page.copyBackForwardList();
            bridgeFor(Uri.parse(pages.getItemAtIndex(pages.getCurrentIndex() - 1).getUrl()));
            home_page.goBack();
            return true;
        }
        // With no history left, the key falls through to default back handling.
        return super.onKeyDown(keyCode, event);
    }
}

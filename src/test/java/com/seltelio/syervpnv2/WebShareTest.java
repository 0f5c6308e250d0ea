/*
 * Tests the WebView screen and the share screen opened from the items of the activity that
 * ShopPayTest.me() returns. The WebView tests drive the shadow WebView's clients by hand. They
 * check the loaded URL, the JavaScript alert handling, the "Android" bridge with its pay-error
 * dialog, and back-key navigation. The share test decodes the drawn QR code with ZXing and checks
 * that the copy button puts the same link on the clipboard.
 */
package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebShareTest {
    @Before
    public void backend() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void noticePageLoadsItsAddressAndTheBridgeAnswersThePage() {
        Activity me = ShopPayTest.me();
        me.findViewById(R.id.notice_item).performClick();
        AmusementActivity web = AndroidHost.follow(5000);
        WebView view = web.findViewById(R.id.player_home);
        assertEquals("通知消息", ShopPayTest.text(web, R.id.amu_title));
        // The shadow records the last URL passed to loadUrl, so this is the address the activity
        // loaded.
        assertEquals("https://www.app-site.example/notice", shadowOf(view).getLastLoadedUrl());

        boolean[] answered = {false};
        // The receiver in the JsResult runs only once the chrome client confirms or cancels the
        // alert. A page whose alert() was never answered would leave it false.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "hello", new JsResult(result -> answered[0] = true));
        assertTrue("a page alert() returns", answered[0]);

        ((AmusementActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("Android")).openPayError();
        assertEquals("未支付成功,您可以返回重新尝试", ShopPayTest.text(ShadowDialog.getLatestDialog(), R.id.bluealert_message));
        // Confirming the pay-error dialog must also close the web activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.bluealert_power).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyTheOpenedSiteGetsTheBridgeAndBackLeavesTheFirstPage() {
        Activity me = ShopPayTest.me();
        me.findViewById(R.id.player_item).performClick();
        AmusementActivity web = AndroidHost.follow(5000);
        WebView view = web.findViewById(R.id.player_home);
        // False from onKeyDown means that the activity leaves the volume key to the system.
        assertFalse("a volume key is left to the system", web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The history is built by hand so that the back steps later have earlier pages to return
        // to.
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl()); // the pages as the WebView keeps them
        String[] pages = {"https://downloads.example/app", "https://www.app-site.example/notice"};
        for (String page : pages) {
            // The proxy request stands in for a tap on a link. The client itself loads the page,
            // as the next assertion checks.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(page));
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
            shadowOf(view).pushEntryToHistory(page);
            // The page doubles as the failure message. The bridge is expected on the notice page
            // and absent on the download page.
            assertEquals(page, page == pages[1], shadowOf(view).getJavascriptInterface("Android") != null);
        }
        // The first back returns to the download page, which has no bridge. The second returns to
        // the first page, which has the bridge again.
        boolean[] bridged = {false, true};
        for (boolean bridge : bridged) {
            back(web);
            assertEquals(bridge, shadowOf(view).getJavascriptInterface("Android") != null);
        }
        // With activity checks on, startActivity throws for an Intent that no installed app
        // resolves.
        shadowOf(web.getApplication()).checkActivities(true); // no app here opens weixin://
        // Even when no app can open the link, the client reports the URL as handled and the
        // activity stays open.
        assertTrue("a WeChat link without WeChat", shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("weixin://wap/pay")));
        assertFalse(web.isFinishing());
        // When the history has no earlier page, back finishes the activity.
        back(web);
        assertTrue("back on the first page leaves", web.isFinishing());
    }

    private static WebResourceRequest request(String page) {
        // Every method called on the proxy returns the page's Uri, whatever the method.
        return (WebResourceRequest) Proxy.newProxyInstance(WebShareTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(page));
    }

    private static void back(Activity activity) {
        // A down and an up event make one full key press, so back handling that acts on either
        // event is reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shareShowsTheLinkAsQrCodeAndCopiesIt() throws Exception {
        Activity me = ShopPayTest.me();
        me.findViewById(R.id.shared_item).performClick();
        ShareActivity share = AndroidHost.follow(5000);
        ImageView icon = share.findViewById(R.id.share_icons);
        // The QR image appears only after the share link arrives, so the test waits up to 10 s for
        // the view to become visible.
        assertTrue(AndroidHost.runUntil(() -> icon.getVisibility() == View.VISIBLE, 10000));
        String link = "http://" + StandIns.backend.host() + "/syer/share";
        Bitmap qr = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // getPixels fills the array row by row with ARGB ints, which is the layout
        // RGBLuminanceSource expects for the ZXing decode.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        share.findViewById(R.id.save_share_images).performClick();
        // The copy button must place the same link as the first clipboard item.
        assertEquals(link, share.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }
}

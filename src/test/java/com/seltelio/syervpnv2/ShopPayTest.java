package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.ShopRequests;
import com.seltelio.stub.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import im.crisp.client.external.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ShopPayTest {
    /**
     * Plan codes, in the same order as PRICE_VIEWS, so index i pairs a code with the view showing
     * its price.
     */
    private static final String[] GATEWAYS = {"S8", "S33", "S98", "S375", "P8", "P33", "P98", "P375"};
    private static final int[] PRICE_VIEWS = {R.id.s8_valued, R.id.s33_valued, R.id.s98_valued, R.id.s375_valued,
            R.id.puton_btn1_value, R.id.puton_btn2_value, R.id.puton_btn3_value, R.id.puton_btn4_value};

    @Before
    public void backend() throws Exception {
        StandIns.startAll();
        UserConfig.price_list = null; // as in a fresh process
    }

    @Test
    public void shopListsThePlansWithTheStandInPricesAndAPlanOpensPayWithTheEnabledChannels() {
        // Turns the usdt channel off for this test only; it is turned back on in finally.
        ShopRequests.channels.put("usdt", "0");
        try {
            ShopActivity shop = shop(me());
            for (int i = 0; i < GATEWAYS.length; i++) {
                assertEquals("￥" + ShopRequests.prices.get(GATEWAYS[i]), text(shop, PRICE_VIEWS[i]));
            }
            assertEquals("即￥4.00/天", text(shop, R.id.s8_average)); // 32 / 8
            assertTrue("the poster", AndroidHost.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d instanceof PosterDialog && d.isShowing()), 5000));
            assertTrue("an unpaid account may buy ordinary plans", shop.findViewById(R.id.puton_btn1).isEnabled());

            // The second super plan: 33 days, grade A1000, price 61, as checked on the intent
            // below.
            PayActivity pay = pay(shop, R.id.super_btn2);
            Intent plan = pay.getIntent();
            assertEquals("33", plan.getStringExtra("pay_time"));
            assertEquals("A1000", plan.getStringExtra("pay_grade"));
            assertEquals("61", plan.getStringExtra("pay_vales"));
            assertEquals("￥61", text(pay, R.id.pay_value));
            assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_lay1).getVisibility());
            assertEquals(View.GONE, pay.findViewById(R.id.pay_lay2).getVisibility());
            assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_lay3).getVisibility());
            assertEquals(View.GONE, pay.findViewById(R.id.pay_lay4).getVisibility());
        } finally {
            ShopRequests.channels.put("usdt", "1");
        }
    }

    @Test
    public void aPosterReplyThatComesAfterTheShopIsClosedShowsNothing() {
        Activity me = me();
        ShopRequests.posterHeld = new CountDownLatch(1);
        try {
            me.findViewById(R.id.shop_grade_item).performClick();
            ShopActivity shop = AndroidHost.follow(5000);
            shop.findViewById(R.id.shop_bars_goback).performClick();
            assertTrue(shop.isFinishing());
        } finally {
            ShopRequests.posterHeld.countDown();
            ShopRequests.posterHeld = null;
        }
        // Waits the full 3000 ms and expects that no poster was shown for the closed shop.
        assertFalse("no poster for the closed shop", AndroidHost.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof PosterDialog), 3000));
    }

    @Test
    public void ordinaryPlansAreClosedOnlyToACurrentSuperMember() {
        Activity me = me();
        String grade = UserConfig.grade;
        long expired = UserConfig.expired;
        try {
            UserConfig.grade = "A1000";
            // expired is in seconds: 60 s in the past here, one day ahead below.
            UserConfig.expired = System.currentTimeMillis() / 1000 - 60;
            assertTrue("expired", shop(me).findViewById(R.id.puton_btn1).isEnabled());
            UserConfig.expired = System.currentTimeMillis() / 1000 + 86400;
            assertFalse("current", shop(me).findViewById(R.id.puton_btn4).isEnabled());
        } finally {
            UserConfig.grade = grade;
            UserConfig.expired = expired;
        }
    }

    @Test
    public void goPayCreatesAnUnpaidOrderAndOpensThePaymentPage() {
        ShopActivity shop = shop(me());
        PayActivity pay = pay(shop, R.id.super_btn2);
        Intent page = goPay(pay);
        ShopRequests.Order order = ShopRequests.orders.get(UserConfig.now_pay_order);
        assertNotNull("the stand-in took the order", order);
        assertEquals(UserConfig.session, order.device.session);
        assertEquals("A1000", order.grade);
        // The page URL carries the order id, channel, plan name and price, the price formatted as
        // 61.0.
        assertEquals("http://" + StandIns.backend.host() + "/syer/epayapi.php?orders=" + order.id
                + "&type=alipay&sub=超级33天&value=61.0", page.getStringExtra("load"));
        AmusementActivity web = AndroidHost.start(page);
        assertEquals("支付宝支付", text(web, R.id.amu_title));
        assertEquals(page.getStringExtra("load"),
                shadowOf((WebView) web.findViewById(R.id.player_home)).getLastLoadedUrl());

        // The dialog the payment page shows; its negative button opens chat.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 支付遇到问题?
        assertEquals(ChatActivity.class.getName(), AndroidHost.nextStarted(1000).getComponent().getClassName());

        // A second goPay makes a second order; its positive button closes both screens. Neither
        // order is marked paid, so the grade stays A10.
        goPay(pay);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 已支付
        assertTrue(AndroidHost.runUntil(() -> pay.isFinishing() && shop.isFinishing(), 1000));
        assertEquals(2, ShopRequests.orders.values().stream().filter(o -> o.device == order.device).count());
        assertFalse(ShopRequests.orders.values().stream().anyMatch(o -> o.device == order.device && o.paid));
        assertEquals("the account stays unpaid", "A10", BackendServer.grade(order.device));
        assertEquals("A10", UserConfig.grade);
    }

    @Test
    public void cardChannelOpensTheUsdtScreenWithAddressQrCodeCopyAndHashCheck() throws Exception {
        PayActivity pay = pay(shop(me()), R.id.puton_btn1);
        pay.findViewById(R.id.pay_lay3).performClick();
        pay.findViewById(R.id.going_paybtn).performClick();
        // Advances the main looper by one second so posted and delayed work runs before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent card = AndroidHost.nextStarted(1000);
        assertEquals(UsdtActivity.class.getName(), card.getComponent().getClassName());
        UsdtActivity usdt = AndroidHost.start(card);
        // The first ordinary plan costs 13.
        assertEquals("13", text(usdt, R.id.usdt_pay_value));
        String address = ShopRequests.address(UserConfig.session);
        assertTrue(AndroidHost.runUntil(() -> text(usdt, R.id.trc20_address).equals(address), 15000));
        Bitmap qr = ((BitmapDrawable) ((ImageView) usdt.findViewById(R.id.pay_qrcode)).getDrawable()).getBitmap();
        // The QR code is drawn at 800 pixels wide.
        assertEquals(800, qr.getWidth());

        usdt.findViewById(R.id.trc20_address_copy).performClick();
        ClipboardManager clipboard = usdt.getSystemService(ClipboardManager.class);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) usdt.findViewById(R.id.input_card)).setText("0x5f3a");
        usdt.findViewById(R.id.finish_card_btn).performClick();
        assertEquals("地址或哈希输入有误", text(ShadowDialog.getLatestDialog(), R.id.bluealert_message));
        // 64 hex characters, the length this input accepts.
        String hash = "7c1e9a0b5d2f4e6a8c0b1d3f5a7c9e1b3d5f7a9c0e2b4d6f8a0c2e4b6d8f0a1c";
        ((EditText) usdt.findViewById(R.id.input_card)).setText(hash);
        usdt.findViewById(R.id.finish_card_btn).performClick();
        assertTrue("the payment check got the hash",
                AndroidHost.runUntil(() -> ShopRequests.paymentChecks.contains(hash), 15000));
        assertEquals("A10", UserConfig.grade);
    }

    @Test
    public void payingWithoutLoadedPricesOrWithARefusedOrderClosesTheLoadingDialog() throws Exception {
        Activity me = me();
        ShopActivity shop;
        // The backend is stopped before the shop opens, so the price load fails; it is restarted
        // in finally.
        StandIns.backend.stop();
        try {
            me.findViewById(R.id.shop_grade_item).performClick();
            shop = AndroidHost.follow(5000);
            assertTrue("the price load fails", AndroidHost.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d instanceof BlueSaDialog && d.isShowing()), 15000));
        } finally {
            StandIns.backend.start();
        }
        // The plan goes on with its fixed price; the page opens though no price list came.
        PayActivity pay = pay(shop, R.id.super_btn2);
        // Without a price list the plan uses its fixed price 58, and the plan name in the URL is
        // empty.
        assertEquals("58", pay.getIntent().getStringExtra("pay_vales"));
        assertTrue(goPay(pay).getStringExtra("load").endsWith("&sub=&value=58.0"));

        // An order the backend refuses (unknown session) closes "正在加载付款" too.
        BackendServer.Device device = StandIns.backend.devices.remove(UserConfig.session);
        try {
            pay.findViewById(R.id.going_paybtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Finds the loading dialog by its message, since other dialogs may be showing.
            Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadDialog
                    && text(d, R.id.load_messager).equals("正在加载付款")).findFirst().get();
            assertTrue(AndroidHost.runUntil(() -> !loading.isShowing(), 15000));
            assertEquals("网络错误", text(ShadowDialog.getLatestDialog(), R.id.bluealert_message));
            // Exactly one order for this device, from the goPay above, so the refused request
            // stored none.
            assertEquals(1, ShopRequests.orders.values().stream().filter(o -> o.device == device).count());
        } finally {
            StandIns.backend.devices.put(device.session, device);
        }
    }

    /** The hub's account entry opens MeActivity. */
    static Activity me() {
        // Launches the app and waits up to 30000 ms for the hub before tapping the account entry.
        AndroidHost.start(AndroidHost.launcherIntent());
        Activity hub = AndroidHost.follow(30000);
        hub.findViewById(R.id.connert_me).performClick();
        return AndroidHost.follow(5000);
    }

    /** MeActivity's shop entry, until the prices are shown. */
    private static ShopActivity shop(Activity me) {
        me.findViewById(R.id.shop_grade_item).performClick();
        ShopActivity shop = AndroidHost.follow(5000);
        // "￥--" is the placeholder shown until prices arrive.
        assertTrue(AndroidHost.runUntil(() -> !text(shop, R.id.s8_valued).equals("￥--"), 15000));
        return shop;
    }

    /** A plan, until PayActivity shows the channels the stand-in enables. */
    private static PayActivity pay(ShopActivity shop, int plan) {
        shop.findViewById(plan).performClick();
        // The plan's intent is taken as it is started and then launched by hand, so the test gets
        // the PayActivity instance.
        PayActivity pay = AndroidHost.start(AndroidHost.nextStarted(1000));
        assertTrue(AndroidHost.runUntil(() -> pay.findViewById(R.id.pay_lay1).getVisibility() == View.VISIBLE, 15000));
        return pay;
    }

    /** "去支付" with the selected channel: the page PayActivity opens. */
    private static Intent goPay(PayActivity pay) {
        // Pays with whichever channel is currently selected; the payment page intent may take up
        // to 15000 ms to come.
        pay.findViewById(R.id.going_paybtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent page = AndroidHost.nextStarted(15000);
        assertEquals(AmusementActivity.class.getName(), page.getComponent().getClassName());
        return page;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.NoticeRequests;
import com.seltelio.stub.StandIns;

import im.crisp.client.external.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Notices, messages to support, update check, chat, proxy status, plain screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The hub screen each test starts from, set in startUp.
     */
    private Activity hub;

    @Before
    public void startUp() throws Exception {
        StandIns.startAll();
        AndroidHost.start(AndroidHost.launcherIntent());
        // Launch can take a while, so this waits up to 30000 ms, longer than the 5000 ms used for
        // later screens.
        hub = AndroidHost.follow(30000);
        assertTrue(hub instanceof ConnertActivity);
    }

    @Test
    public void noticesFromTheBackendThenTheCachedListOnTheNextOpen() {
        Activity menu = open(hub, R.id.connert_menu);
        List<NoticeRequests.Notice> served = NoticeRequests.notices;
        ListView list = notices(menu);
        assertEquals(served.size(), list.getCount());
        // Newest first means the last notice the backend serves is at list position 0.
        assertEquals("newest first", served.get(served.size() - 1).title, title(list, 0));

        // Same count on the backend: the next open shows the cached list, not the changed title.
        String title = served.get(0).title;
        served.get(0).title = "已修改";
        try {
            assertEquals(title, title(notices(menu), served.size() - 1));
        } finally {
            // Restored in finally because NoticeRequests.notices is static and read by other
            // tests.
            served.get(0).title = title;
        }
    }

    @Test
    public void noticesWithTheBackendDownShowTheTimeoutDialog() {
        Activity menu = open(hub, R.id.connert_menu);
        String host = Config.server_host;
        try {
            Config.server_host = "127.0.0.251";
            noticesTimeOut(menu, 2);
        } finally {
            Config.server_host = host;
        }
    }

    @Test
    public void noticesWithoutTheKeyFileShowTheTimeoutDialogOnTheCheckAndOnTheDownload() {
        Activity menu = open(hub, R.id.connert_menu);
        // deleteFile returns true only if the file existed, so this also proves the key file was
        // there before.
        assertTrue(menu.deleteFile("key"));
        // Each cached count runs in turn against the same menu screen. The key file stays deleted
        // for both runs.
        for (int cached : new int[] {2, 0}) {
            noticesTimeOut(menu, cached);
        }
    }

    /** Opens the notices with this cached count: the timeout dialog comes, and its button closes them. */
    private static void noticesTimeOut(Activity menu, int cached) {
        // commit writes synchronously, so the notices screen sees this count when it opens.
        menu.getSharedPreferences("account", Activity.MODE_PRIVATE).edit().putInt("notice_up", cached).commit();
        // Remembered so the wait below succeeds only when a new dialog appears, not on one left
        // over from an earlier run.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity notices = open(menu, R.id.notice_going);
        assertTrue("notice_up " + cached, AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != before, 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("加载通知超时", ((TextView) dialog.findViewById(R.id.bluealert_message)).getText().toString());
        dialog.findViewById(R.id.bluealert_power).performClick();
        // The dialog's button must close the notices screen, not just the dialog.
        assertTrue(notices.isFinishing());
    }

    @Test
    public void messageToSupportAndAQueuedReplyAppearAndStayInTheHistory() throws InterruptedException {
        Activity menu = open(hub, R.id.connert_menu);
        Activity send = open(menu, R.id.customer_menu);
        ListView list = send.findViewById(R.id.send_list);
        assertEquals("the greeting", 1, list.getCount());
        BackendServer.Device device = StandIns.backend.devices.get(UserConfig.session);
        EditText input = send.findViewById(R.id.send_inputs);
        input.setText("无法连接节点");
        device.replies.add("您好，请问有什么问题？");
        // The greeting plus the queued reply make two rows.
        assertTrue("the reply comes with the next poll", AndroidHost.runUntil(() -> list.getCount() == 2, 10000));
        assertEquals("您好，请问有什么问题？", row(list, 1));
        assertEquals("a reply keeps the text being typed", "无法连接节点", input.getText().toString());

        send.findViewById(R.id.send_btns).performClick();
        // Once the send's reply is in the history file, and before the main looper runs, the
        // list's adapter still holds what the list shows: a layout pass then would not throw.
        long end = System.currentTimeMillis() + 10000;
        // Polls the history file every 50 ms for up to 10000 ms without running the main looper,
        // so the list has not yet been told of the new row.
        while (!((SendActivity) send).load("messager").contains("无法连接节点") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // At this point the list and its adapter must still agree on 2, the state the comment
        // above requires.
        assertEquals(2, list.getCount());
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Once the looper runs, the sent message becomes the third row.
        assertTrue(AndroidHost.runUntil(() -> list.getCount() == 3, 10000));
        assertEquals("无法连接节点", row(list, 2));
        assertEquals(List.of("无法连接节点"), device.toSupport);
        assertEquals("the text sent is cleared", "", input.getText().toString());
        send.finish();

        ListView again = open(menu, R.id.customer_menu).findViewById(R.id.send_list);
        // The reopened screen rebuilds its list from the history file: greeting, reply, sent
        // message.
        assertEquals("the history file", 3, again.getCount());
        assertEquals("您好，请问有什么问题？", row(again, 1));
        ((Activity) again.getContext()).finish();
    }

    @Test
    public void updateCheckIsUpToDateThenANewerVersionsButtonOpensTheBrowser() {
        Activity updates = open(open(hub, R.id.connert_menu), R.id.menu_updates);
        assertTrue(AndroidHost.runUntil(() -> updates.findViewById(R.id.succed_ok_text).isShown(), 10000));
        assertFalse(updates.findViewById(R.id.update_ok_btn).isShown());

        // A version above the default "1.15" restored in finally makes the check offer a download.
        NoticeRequests.version = "1.16";
        try {
            // This run reaches the update screen through the account screen's update entry instead
            // of the menu.
            Activity newer = open(open(hub, R.id.connert_me), R.id.update_item);
            View download = newer.findViewById(R.id.update_ok_btn);
            assertTrue(AndroidHost.runUntil(download::isShown, 10000));
            download.performClick();
            Intent browser = AndroidHost.nextStarted(1000);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            // The download link is built from the backend host and the served version.
            assertEquals("http://" + Config.server_host + "/download/syervpn-1.16.apk", browser.getDataString());
        } finally {
            NoticeRequests.version = "1.15";
        }

        String host = Config.server_host;
        try {
            Config.server_host = "127.0.0.251";
            Activity down = open(open(hub, R.id.connert_menu), R.id.menu_updates);
            assertTrue("the backend down ends the spinner",
                    AndroidHost.runUntil(() -> !down.findViewById(R.id.updates_loadsf).isShown(), 10000));
            // A failed check both hides the spinner and shows this toast.
            assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        } finally {
            Config.server_host = host;
        }
    }

    @Test
    public void chatOpensFromMeAndFromPayWithTheNickname() {
        // Chat opened from the account screen; its first text view holds the prefilled user line
        // with the uuid and grade.
        Activity chat = open(open(hub, R.id.connert_me), R.id.leave_item);
        assertTrue(chat instanceof ChatActivity);
        assertFalse(chat.isFinishing());
        String shown = chatText(chat);
        assertTrue(shown, shown.startsWith("用户:" + UserConfig.uuid + "\n"));
        assertTrue(shown, shown.contains("grade: " + UserConfig.grade));

        // PayActivity as the shop opens it for a plan.
        Activity pay = AndroidHost.start(new Intent(hub, PayActivity.class)
                .putExtra("pay_time", "16").putExtra("pay_grade", "A1000").putExtra("pay_vales", "30"));
        // The pay screen's question button opens chat too, with a differently worded user line.
        Activity chat2 = open(pay, R.id.pay_question);
        assertFalse(chat2.isFinishing());
        assertTrue(chatText(chat2).startsWith("用户ID:" + UserConfig.uuid));
    }

    @Test
    public void proxyScreenShowsTheAddressAndTheSwitchSetsTheProxyState() {
        Activity proxy = open(hub, R.id.connert_proxy);
        assertEquals("0.0.0.0", ((TextView) proxy.findViewById(R.id.proxy_ip)).getText().toString());
        TextView status = proxy.findViewById(R.id.switch_proxy_status);
        assertEquals("未运行", status.getText().toString());
        try {
            proxy.findViewById(R.id.switch_proxy).performClick();
            assertTrue(Config.proxy);
            assertEquals("运行中", status.getText().toString());
        } finally {
            // Reset in finally so later tests start with the proxy off.
            Config.proxy = false;
        }
    }

    @Test
    public void plainScreensOpenAndTheUnusedDialogsShow() {
        Activity screen = null;
        // Each screen must inflate some content; the last one started becomes the context for the
        // dialogs below.
        for (Class<?> type : new Class<?>[] {Server2Activity.class, UpdateActivity.class, SessionActivity.class}) {
            screen = AndroidHost.start(new Intent(hub, type));
            assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        BluePicDialoig picture = new BluePicDialoig(screen, R.style.BlueAlertDialog);
        Drawable image = screen.getDrawable(R.drawable.play2);
        picture.setDrawables(image);
        picture.show();
        ZoomView zoom = picture.findViewById(R.id.back_zoompic);
        // The zoom view must show the same Drawable instance given to setDrawables.
        assertSame(image, zoom.getDrawable());
        zoom.performClick();
        assertFalse("a tap closes it", picture.isShowing());
        for (Dialog dialog : new Dialog[] {new ToastDialog(screen), new MenuDialog(screen)}) {
            dialog.show();
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.getWindow().getDecorView().findViewById(android.R.id.content));
        }
        // The latest dialog is the MenuDialog, shown last in the loop.
        assertEquals("the menu fills the screen", ViewGroup.LayoutParams.MATCH_PARENT,
                ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
    }

    /** Taps a view and starts the screen the app opens. */
    private static Activity open(Activity from, int id) {
        // Taps the view, then waits up to 5000 ms for the started activity and fails if none
        // comes.
        from.findViewById(id).performClick();
        Activity next = AndroidHost.follow(5000);
        assertNotNull(next);
        return next;
    }

    /**
     * Opens the notices screen and waits up to 10000 ms for the list to show.
     */
    private static ListView notices(Activity menu) {
        ListView list = open(menu, R.id.notice_going).findViewById(R.id.list_notice);
        assertTrue(AndroidHost.runUntil(list::isShown, 10000));
        return list;
    }

    private static String title(ListView list, int position) {
        // Reads the adapter's Notice_item, so the title check does not depend on layout.
        return ((Notice_item) list.getAdapter().getItem(position)).getTitle();
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row with a null convertView and reads the first child's text, so rows off
        // screen can be checked as well.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    private static String chatText(Activity chat) {
        // The chat screen's content placeholder; its first child is expected to be the text view
        // with the prefilled message.
        ViewGroup box = chat.findViewById(im.crisp.client.R.id.crisp_sdk_fragment_content_placeholder);
        return ((TextView) box.getChildAt(0)).getText().toString();
    }
}

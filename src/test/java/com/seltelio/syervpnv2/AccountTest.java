/*
 * Robolectric tests that drive the account screens as a user would, from the hub through Me, Menu,
 * register, login, password, details and device screens, and then check what the screens show,
 * what StandIns.backend holds and what the account preferences hold. Each test starts from a fresh
 * launch, and device() finds this device's backend record through the session that start-up saved
 * in preferences. Clicks go through helpers that run the work they queue. waitFor keeps advancing
 * the main looper's clock so that delayed posts and backend replies arrive. Tests set up paid,
 * full or stale accounts by editing backend records directly.
 */
package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.view.View;
import android.widget.TextView;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One day in seconds, the same unit as now() and the backend's expire fields.
     */
    private static final long DAY = 24 * 3600;
    /**
     * The hub of the current launch; the logout test replaces it after each reload, and prefs()
     * and device() read through whichever hub is current.
     */
    private Activity hub;

    @Before
    public void hub() throws Exception {
        StandIns.startAll();
        // These statics outlive a test, so the user id and the remembered Me and register
        // activities are cleared, and assertions then see only this launch's values.
        UserConfig.uuid = 0;
        ActivityManager.meA = ActivityManager.regA = null;
        // follow waits up to 30 s for the activity that the launch leads to, and start-up must end
        // on the hub.
        AndroidHost.start(AndroidHost.launcherIntent());
        hub = AndroidHost.follow(30000);
        assertTrue(hub instanceof ConnertActivity);
    }

    /**
     * Registering from Me must link the backend account to the device already in use, not to a new
     * device.
     */
    @Test
    public void registerFromMeLogsThisDeviceInToTheNewAccount() {
        assertEquals("the start-up id is in UserConfig at once", device().id, UserConfig.uuid);
        Activity me = open(hub, R.id.connert_me);
        Activity register = open(me, R.id.me_reg_or_log);
        fill(register, R.id.reg_username, "newuser1", R.id.reg_password, "pass12345");
        click(register, R.id.reg_btn1);
        // The register screen finishes only once its request has been answered, so the test waits
        // rather than checking at once.
        waitFor(register::isFinishing);
        assertEquals(200, shadowOf(register).getResultCode());
        // Robolectric does not deliver results by itself, so the register screen's code 200 and
        // its data are handed to Me here.
        shadowOf(me).receiveResult(new Intent(me, RegisterActivity.class), 200, shadowOf(register).getResultIntent());
        assertEquals("newuser1", text(me, R.id.username_titles));
        // With the login flag now 1, the same button offers logout.
        assertEquals("退出登录", text(me, R.id.me_reg_or_log));
        assertEquals(1, prefs().getInt("login", 0));
        assertEquals(StandIns.backend.accounts.get("newuser1"), device().account);
    }

    /**
     * Logging in on a device that still has gifted time must ask before trading that time for the
     * account's term.
     */
    @Test
    public void loginFromMenuGivesUpTheGiftedTrialAfterConfirming() {
        // The account is paid for 30 days, while this device holds its own 3-day gift.
        BackendServer.Account account = account("loginuser", "pass12345");
        account.grade = "A100";
        account.expire = now() + 30 * DAY;
        device().expire = now() + 3 * DAY;
        // Menu's entry opens the register screen, and its link leads on to login.
        Activity login = open(open(open(hub, R.id.connert_menu), R.id.menu_reg_or_log), R.id.reg_go_login);
        fill(login, R.id.login_username, "loginuser", R.id.login_password, "pass12345");
        Dialog prompt = dialogAfterClick(login.findViewById(R.id.login_btn1));
        assertTrue(message(prompt).contains("赠送"));
        // bluesa_canel is the choice that goes on with the login, as the checks below show.
        click(prompt.findViewById(R.id.bluesa_canel));
        waitFor(login::isFinishing);
        // Login also finishes the register screen under it, which is reached through
        // ActivityManager.regA.
        assertTrue(ActivityManager.regA.isFinishing());
        assertEquals(account, device().account);
        // The device's own expiry is ended, so its only time is now the account's.
        assertTrue("the trial is given up", device().expire <= now());
        // The app takes the grade and the expiry from the account, not from the device.
        assertEquals("A100", UserConfig.grade);
        assertEquals(account.expire, UserConfig.expired);
        assertEquals(device().id, UserConfig.uuid);
        assertEquals(1, prefs().getInt("login", 0));
    }

    /**
     * Changing the password must update both the backend and the saved credentials, and afterwards
     * only the new password must log in.
     */
    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        BackendServer.Account account = loggedIn("repassuser", "pass12345");
        Activity repass = open(open(hub, R.id.connert_me), R.id.repass_item);
        // loggedIn saved pass12345 in preferences, and the screen shows it as the current
        // password.
        assertEquals("pass12345", text(repass, R.id.now_pass_show));
        fill(repass, R.id.now_pass_show_reload, "newpass678");
        Dialog done = dialogAfterClick(repass.findViewById(R.id.repass_btn1));
        assertEquals("密码修改成功", message(done));
        assertEquals("newpass678", account.password);
        assertEquals("newpass678", prefs().getString("password", ""));
        // Dismissing the success alert closes the change-password screen.
        click(done.findViewById(R.id.bluealert_power));
        assertTrue(repass.isFinishing());

        // Logged out as a logout leaves it, then logged in again with the new password.
        device().account = null;
        // The device is unlinked on both sides and the login flag is dropped, so the login below
        // starts from a logged-out state.
        account.devices.clear();
        prefs().edit().putInt("login", 0).commit();
        Activity login = open(open(open(hub, R.id.connert_me), R.id.me_reg_or_log), R.id.reg_go_login);
        fill(login, R.id.login_username, "repassuser", R.id.login_password, "pass12345");
        // The old password is now refused with the wrong-credentials message.
        assertEquals("用户名或密码错误", message(dialogAfterClick(login.findViewById(R.id.login_btn1))));
        // Only the password field is refilled, and the username from the first try stays.
        fill(login, R.id.login_password, "newpass678");
        click(login, R.id.login_btn1);
        waitFor(login::isFinishing);
        assertEquals(account, device().account);
        assertEquals(1, prefs().getInt("login", 0));
    }

    /**
     * Logging out from either screen must reload the app as a fresh device, and a paid login
     * afterwards must be able to connect.
     */
    @Test
    public void logoutFromMeAndMenuReloadsIntoTheHubAndAPaidLoginConnectsAgain() {
        // Each pass logs in a fresh account and logs out from one of the two screens, and the
        // second pass starts from the hub that the first reload produced.
        for (int screen : new int[] {R.id.connert_me, R.id.connert_menu}) {
            BackendServer.Account account = loggedIn("logout" + screen, "pass12345");
            BackendServer.Device device = device();
            Activity from = open(hub, screen);
            click(from, screen == R.id.connert_me ? R.id.me_reg_or_log : R.id.menu_reg_or_log);
            // Logout restarts MainActivity with reload set to 1 instead of going back to the hub.
            Intent reload = AndroidHost.nextStarted(10000);
            assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
            assertEquals(1, reload.getIntExtra("reload", -1));
            assertTrue(from.isFinishing() && hub.isFinishing());
            // The spinner shown during logout has closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, prefs().getInt("login", 1));
            // The backend no longer lists this device under the account.
            assertTrue(account.devices.isEmpty());
            // Robolectric only records activity starts, so the reload intent is started here.
            AndroidHost.start(reload);
            hub = AndroidHost.follow(30000);
            assertTrue(hub instanceof ConnertActivity);
            // The reload gets a new backend device with its own session, and the app takes that
            // session and id.
            assertNotEquals(device, device());
            assertEquals(device().session, UserConfig.session);
            assertEquals(device().id, UserConfig.uuid);
        }
        // This account has 30 days of paid time, so a tap on connect leads to VPN consent instead
        // of a refusal.
        BackendServer.Account paid = account("paiduser", "pass12345");
        paid.expire = now() + 30 * DAY;
        Activity login = open(open(open(hub, R.id.connert_me), R.id.me_reg_or_log), R.id.reg_go_login);
        fill(login, R.id.login_username, "paiduser", R.id.login_password, "pass12345");
        click(login, R.id.login_btn1);
        waitFor(login::isFinishing);
        // prepare returns the consent intent, since no consent was given yet; filterEquals
        // compares action, data, type, component and categories, not extras.
        Intent consent = VpnService.prepare(hub);
        click(hub, R.id.connert_button);
        assertTrue("the VPN consent", consent.filterEquals(shadowOf(hub).getNextStartedActivityForResult().intent));
    }

    @Test
    public void accountDetailsShowGradeExpiryAndPassword() {
        BackendServer.Account account = loggedIn("infouser", "pass12345");
        // App and backend are given the same values, so the screen shows the same thing whichever
        // source it reads.
        account.grade = UserConfig.grade = "A1000";
        // 3 days plus 7800 s is 3 days, 2 hours and 10 minutes; the expected label carries days
        // and whole hours, so the minutes drop.
        account.expire = UserConfig.expired = now() + 3 * DAY + 7800;
        Activity info = open(open(hub, R.id.connert_me), R.id.reg_or_logins);
        assertEquals("超级会员", text(info, R.id.grade_info));
        assertEquals("3天2小时", text(info, R.id.expre_info));
        assertEquals("infouser", text(info, R.id.meinfo_account));
        // The eye button toggles: the first press shows the saved password, and the second masks
        // it with one asterisk per character, which is nine for pass12345.
        click(info, R.id.meinfo_seepass);
        assertEquals("pass12345", text(info, R.id.meinfo_pass_input));
        click(info, R.id.meinfo_seepass);
        assertEquals("*********", text(info, R.id.meinfo_pass_input));
    }

    /**
     * The details and device screens must both list the other device, and removing it must leave
     * only this one on the account.
     */
    @Test
    public void devicesListBothAndRemovingTheOtherLeavesOne() {
        BackendServer.Account account = loggedIn("deviceuser", "pass12345");
        // The second device has model Pixel 8 and version 34.
        otherDevice(account, "Pixel 8");
        Activity me = open(hub, R.id.connert_me);
        Activity info = open(me, R.id.reg_or_logins);
        // Both lists fill in after their screen opens, hence the waits on the label text.
        waitFor(() -> text(info, R.id.me_other_device_lable).equals("Pixel 8"));
        Activity devices = open(me, R.id.device_item);
        waitFor(() -> text(devices, R.id.other_device_lable).equals("Pixel 8"));
        assertEquals("本机设备", text(devices, R.id.main_device_lable));
        Dialog details = dialogAfterClick(devices.findViewById(R.id.other_device_bar));
        // Version 34 is Android API level 34, which the dialog shows as Android 14.
        assertEquals("安卓 14", ((TextView) details.findViewById(R.id.device_info_system)).getText().toString());
        // The removal runs behind a LoadDialog.
        Dialog removing = spinnerAfterClick(details.findViewById(R.id.device_info_delect));
        // The wait ends only when the slot is back to its empty label and the spinner has closed.
        waitFor(() -> text(devices, R.id.other_device_lable).equals("未登录") && !removing.isShowing());
        assertEquals(1, account.devices.size());
    }

    @Test
    public void copyTheUserId() {
        Activity me = open(hub, R.id.connert_me);
        click(me, R.id.copy_uuid);
        ClipboardManager clipboard = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the prefix ID: followed by the device's numeric id.
        assertEquals("ID:" + device().id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Register must refuse a bad field before anything else, and a taken name must leave that
     * account untouched.
     */
    @Test
    public void registerRefusesBadFieldsAndATakenName() {
        BackendServer.Account taken = account("takenname", "pass12345");
        Activity register = open(open(hub, R.id.connert_me), R.id.me_reg_or_log);
        // This username and password pair gets the incomplete-fields message.
        fill(register, R.id.reg_username, "1abcde", R.id.reg_password, "other1234");
        assertEquals("请完善用户信息", message(dialogAfterClick(register.findViewById(R.id.reg_btn1))));
        // Only the username changes here, and the backend then reports the name as taken.
        fill(register, R.id.reg_username, "takenname");
        assertEquals("这个用户名已存在", message(dialogAfterClick(register.findViewById(R.id.reg_btn1))));
        assertEquals("pass12345", taken.password);
        // The email field is still visible after the refusals.
        assertEquals(View.VISIBLE, register.findViewById(R.id.reg_email).getVisibility());
        assertEquals(0, prefs().getInt("login", 0));
    }

    /**
     * Login must refuse a wrong password and must also refuse an account that already has two
     * other devices, leaving the app logged out.
     */
    @Test
    public void loginRefusesAWrongPasswordAndAFullAccount() {
        BackendServer.Account account = account("fulluser", "pass12345");
        Activity login = open(open(open(hub, R.id.connert_me), R.id.me_reg_or_log), R.id.reg_go_login);
        fill(login, R.id.login_username, "fulluser", R.id.login_password, "wrong1234");
        assertEquals("用户名或密码错误", message(dialogAfterClick(login.findViewById(R.id.login_btn1))));
        // After these two devices are added, the correct password is refused with the device-limit
        // message.
        otherDevice(account, "Pixel 8");
        otherDevice(account, "Pixel 9");
        fill(login, R.id.login_password, "pass12345");
        assertTrue(message(dialogAfterClick(login.findViewById(R.id.login_btn1))).contains("上限"));
        // The refused login added no device to the account.
        assertEquals(2, account.devices.size());
        assertEquals(0, prefs().getInt("login", 0));
    }

    /**
     * A new password breaking the rule is refused by the app, and a stale current password is
     * refused by the backend.
     */
    @Test
    public void repassRefusesANewPasswordBreakingTheRuleAndAStaleOldOne() {
        BackendServer.Account account = loggedIn("ruleuser", "pass12345");
        Activity repass = open(open(hub, R.id.connert_me), R.id.repass_item);
        // Eight letters and no digit break the rule.
        fill(repass, R.id.now_pass_show_reload, "abcdefgh");
        assertEquals("密码需要至少8位，字母和数字。", message(dialogAfterClick(repass.findViewById(R.id.repass_btn1))));
        // The password is changed on the backend behind the app, so the current password the app
        // holds, pass12345, is stale.
        account.password = "changed123";
        fill(repass, R.id.now_pass_show_reload, "newpass678");
        assertTrue(message(dialogAfterClick(repass.findViewById(R.id.repass_btn1))).startsWith("密码修改失败"));
        assertEquals("changed123", account.password);
    }

    /**
     * Every spinner must close, whether the backend refuses a request or cannot be reached.
     */
    @Test
    public void refusedOrDownBackendClosesEverySpinner() {
        BackendServer.Account account = loggedIn("downuser", "pass12345");
        BackendServer.Device other = otherDevice(account, "Pixel 8");
        Activity me = open(hub, R.id.connert_me);
        Activity info = open(me, R.id.reg_or_logins);
        Activity devices = open(me, R.id.device_item);
        // Both screens must have loaded the other device before the removals below are tried.
        waitFor(() -> text(devices, R.id.other_device_lable).equals("Pixel 8")
                && text(info, R.id.me_other_device_lable).equals("Pixel 8"));
        // The device is dropped from the backend first, so both removals that follow are refused;
        // each spinner must still close.
        account.devices.remove(other);
        removeOther(devices, R.id.other_device_bar);
        removeOther(info, R.id.me_other_device_bar);
        // Config.server_host is static, so it is saved here and put back in finally to keep later
        // tests unaffected.
        String host = Config.server_host;
        try {
            // From here on requests go to a host with no backend.
            Config.server_host = "127.0.0.251";
            removeOther(devices, R.id.other_device_bar);
            removeOther(info, R.id.me_other_device_bar);
            Dialog leaving = spinnerAfterClick(me.findViewById(R.id.me_reg_or_log));
            waitFor(() -> !leaving.isShowing());
            Dialog leavingMenu = spinnerAfterClick(open(hub, R.id.connert_menu).findViewById(R.id.menu_reg_or_log));
            waitFor(() -> !leavingMenu.isShowing());
            // Logouts that cannot reach the backend leave the login flag at 1.
            assertEquals(1, prefs().getInt("login", 0));
            Activity list = open(me, R.id.device_item);
            // The device list's loading bar hides even though its request failed.
            waitFor(() -> list.findViewById(R.id.devices_loadsf).getVisibility() == View.GONE);
            Activity login = AndroidHost.start(new Intent(hub, LoginActivity.class));
            fill(login, R.id.login_username, "downuser", R.id.login_password, "pass12345");
            Dialog network = dialogAfterClick(login.findViewById(R.id.login_btn1));
            assertEquals("网络错误", ((TextView) network.findViewById(R.id.bluealert_title)).getText().toString());
            // A reload start-up while the backend is down ends in the check-the-network alert.
            AndroidHost.start(new Intent(hub, MainActivity.class).putExtra("reload", 1));
            // Requiring a dialog other than the login error keeps the earlier alert from
            // satisfying the wait.
            waitFor(() -> ShadowDialog.getLatestDialog() != network && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("请检查手机的网络状态", message(ShadowDialog.getLatestDialog()));
        } finally {
            Config.server_host = host;
        }
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        // The account preferences, read through the current hub; they hold session, username,
        // password, login and other values.
        return hub.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private BackendServer.Device device() {
        // Looks up the backend device by the session that the app saved, so the record changes
        // after a logout reload.
        return StandIns.backend.devices.get(prefs().getString("session", ""));
    }

    private static long now() {
        // Wall-clock seconds, the unit of every expiry here.
        return System.currentTimeMillis() / 1000;
    }

    private static BackendServer.Account account(String username, String password) {
        BackendServer.Account account = new BackendServer.Account();
        account.username = username;
        account.password = password;
        // A new account expires now, so it has no paid time unless a test sets one.
        account.expire = now();
        // Stored by username, replacing any account of the same name.
        StandIns.backend.accounts.put(username, account);
        return account;
    }

    /** This device logged in to a new account, as a login leaves it. */
    private BackendServer.Account loggedIn(String username, String password) {
        BackendServer.Account account = account(username, password);
        // Links both ways, so the backend sees the device under the account and the account under
        // the device.
        device().account = account;
        account.devices.add(device());
        // commit writes synchronously, so the next screen reads these values.
        prefs().edit().putString("username", username).putString("password", password).putInt("login", 1).commit();
        return account;
    }

    private static BackendServer.Device otherDevice(BackendServer.Account account, String models) {
        // The device is registered with an empty request body, and the fields that device lists
        // show are set afterwards.
        BackendServer.Device other = StandIns.backend.register(new org.json.JSONObject());
        other.models = models;
        other.version = "34";
        // Last logged in one day ago.
        other.loginTime = now() - DAY;
        other.account = account;
        account.devices.add(other);
        return other;
    }

    private static Activity open(Activity from, int id) {
        click(from, id);
        // The screen the click starts must appear within 10 s.
        return AndroidHost.follow(10000);
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(view.performClick());
        // Lets the work queued by the click run before the caller looks at the screen.
        AndroidHost.runUntil(() -> true, 0);
    }

    private static void fill(Activity activity, Object... idsAndTexts) {
        // Arguments come in id and text pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits while the main looper's clock runs on, so delayed posts come due. */
    private static void waitFor(BooleanSupplier condition) {
        assertTrue(AndroidHost.runUntil(() -> {
            // Each poll moves the main looper's clock on by 50 ms, so a post delayed by 1000 ms
            // comes due after about 20 polls.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The condition is re-read after every clock step, until it holds or the 15000 limit
            // passes.
            return condition.getAsBoolean();
        }, 15000));
    }

    /** Asks to remove the other device; the spinner closes whatever the reply. */
    private static void removeOther(Activity screen, int bar) {
        Dialog details = dialogAfterClick(screen.findViewById(bar));
        Dialog removing = spinnerAfterClick(details.findViewById(R.id.device_info_delect));
        // The wait ends when the spinner closes, whatever the reply was.
        waitFor(() -> !removing.isShowing());
    }

    private static Dialog spinnerAfterClick(View view) {
        // Nothing is run after the click, so the spinner is caught while it still shows, before
        // any reply can close it.
        assertTrue(view.performClick());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog dialogAfterClick(View view) {
        // Remembering the last dialog means that a dialog already on screen cannot satisfy the
        // wait.
        Dialog before = ShadowDialog.getLatestDialog();
        click(view);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        TextView alert = dialog.findViewById(R.id.bluealert_message);
        // Alerts carry bluealert_message and confirmation prompts carry bluesa_message; whichever
        // the dialog has is read.
        return (alert != null ? alert : (TextView) dialog.findViewById(R.id.bluesa_message)).getText().toString();
    }
}

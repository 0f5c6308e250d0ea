/*
 * The start command: runs the app in Robolectric the way Android does, from the launcher Intent,
 * against the stand-ins on this machine, and writes a PNG of each screen it reaches under
 * app/target/screens/. It starts the stand-ins itself unless they already run. It ends on the hub
 * refusing to connect the unpaid account of the fresh install.
 */
package com.seltelio.stub;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        StandIns.startAll();
        StandIns.pointSettings();
        run("fresh-install").finish();
        Activity hub = run("returning-user");
        hub.findViewById(com.seltelio.syervpnv2.R.id.connert_button).performClick();
        AndroidHost.runUntil(() -> false, 500);
        if (ShadowDialog.getLatestDialog() == null) {
            throw new AssertionError("the hub did not answer the connect tap");
        }
        AndroidHost.screenshot(hub, ShadowDialog.getLatestDialog(), "returning-user-connect-refused");
        System.out.println("connect: the hub refused the unpaid account");
    }

    private Activity run(String name) throws Exception {
        Activity splash = AndroidHost.start(AndroidHost.launcherIntent());
        AndroidHost.screenshot(splash, name + "-splash");
        Activity next = AndroidHost.follow(30000);
        if (next == null) {
            AndroidHost.screenshot(splash, name + "-no-hub");
            throw new AssertionError(name + ": the app did not leave the splash screen");
        }
        AndroidHost.runUntil(() -> false, 500);
        AndroidHost.screenshot(next, name + "-" + next.getClass().getSimpleName());
        System.out.println(name + ": reached " + next.getClass().getName());
        return next;
    }
}

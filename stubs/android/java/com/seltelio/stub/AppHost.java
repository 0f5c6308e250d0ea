/*
 * The start command: runs the app in Robolectric the way Android does, from the launcher Intent,
 * against the stand-ins on this machine, and writes a PNG of each screen it reaches under
 * app/target/screens/. It starts the stand-ins itself unless they already run.
 */
package com.seltelio.stub;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        StandIns.startAll();
        run("fresh-install");
        run("returning-user");
    }

    private void run(String name) throws Exception {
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
        next.finish();
    }
}

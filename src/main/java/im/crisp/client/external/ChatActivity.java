/*
 * Hosts a chat screen in an activity: onCreate checks configuration, sets theme and layout,
 * attaches window inset handling to the overlay, then passes the launch intent to handleIntent, as
 * onNewIntent does for later intents. handleIntent either switches to the session a notification
 * intent names, finishing when that session is absent, or resumes the current session and, only on
 * a cold start, adds the chat fragment. A switch removes any existing fragment first, then
 * reconfigures with the intent's website and reenters handleIntent as a cold start.
 */
package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.L.l;
import im.crisp.client.internal.b.a;
import im.crisp.client.internal.f.d;
import im.crisp.client.internal.l.b;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.v.g;
import im.crisp.client.internal.backport.o;

public final class ChatActivity extends AppCompatActivity {

    /**
     * Assigned only in setupBottomSheet, which must run before expandSheet.
     */
    private BottomSheetBehavior<FrameLayout> bottomSheet;

    /**
     * isColdStart is true only from onCreate without saved state or from configureAndOpen;
     * onNewIntent passes false, so a new intent never adds a second fragment through this path.
     */
    private void handleIntent(Intent intent, boolean isColdStart) {
        // Session identities are inserted into the log lines only when this is true; otherwise an
        // empty string takes their place.
        boolean isDebug = Crisp.e().isAtLeast(Logger.Level.DEBUG);
        // Only a recognized notification intent for a session other than the current one takes
        // this branch; every other intent falls through to resuming.
        if (CrispNotificationClient.isCrispIntent(intent)
            && !CrispNotificationClient.isCurrentSession(this, intent)) {
            String website = CrispNotificationClient.getWebsite(intent);
            String nickname = CrispNotificationClient.a(intent);
            // When either value is null, identity is null and string concatenation writes the text
            // null into the debug log line.
            String identity = (website == null || nickname == null)
                ? null
                : nickname + " (website: " + website + ") ";
            if (CrispNotificationClient.isSessionExist(this, intent)) {
                Crisp.a(Logger.Level.INFO,
                    "Crisp", "Session " + (isDebug ? identity : "") + "exists, switching website and opening chatbox...");
                this.reopenWithIntent(intent);
            } else {
                Crisp.a(Logger.Level.WARN,
                    "Crisp", "Session " + (isDebug ? identity : "") + "not found, abort chatbox opening...");
                this.finish();
            }
            // Both outcomes return here, so the resume steps below never run for an intent about
            // another session.
            return;
        }

        a storage = a.a(this);
        String websiteId = storage.y();
        // With no websiteId the lookup is skipped and sessionInfo stays null.
        SessionJoinedEvent sessionInfo = websiteId != null ? storage.a(websiteId) : null;
        String identity = (websiteId == null || sessionInfo == null)
            ? null
            : "" + sessionInfo.p() + " (website: " + websiteId + ")";
        Crisp.a(Logger.Level.INFO,
            "Crisp", "Resuming session " + (isDebug ? identity : "") + "...");

        im.crisp.client.internal.h.a.a(true);
        // After recreation the fragment manager restores the existing fragment, so adding one only
        // on a cold start avoids a duplicate.
        if (isColdStart) {
            this.showChatFragment();
        }
    }

    private void expandSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void showChatFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        g chatFragment = new g();
        // Uses the same placeholder id that reopenWithIntent looks up when it removes the
        // fragment.
        fragmentTransaction.add(R.id.crisp_sdk_fragment_content_placeholder, chatFragment);
        fragmentTransaction.commit();
    }

    public void setupBottomSheet() {
        FrameLayout bottomSheetView = findViewById(R.id.crisp_sdk_bottomsheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        // Starts hidden and skips the collapsed state, so the sheet moves only between hidden and
        // expanded; returning to hidden finishes the activity.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    // Zero animation resources suppress the window exit transition, so only the
                    // sheet's own slide is seen.
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        l.a(this::expandSheet, 0L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; if it calls finish, onCreate still goes on to set the layout
        // and handle the intent.
        this.ensureConfigured();
        Crisp.d(this);
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(o.b(this));
        setContentView(R.layout.crisp_sdk_activity_chat);

        Window window = getWindow();
        View overlay = findViewById(R.id.crisp_sdk_overlay);
        im.crisp.client.internal.z.l windowInsetsHandler = new im.crisp.client.internal.z.l(window);
        ViewCompat.setOnApplyWindowInsetsListener(overlay, windowInsetsHandler);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, windowInsetsHandler);

        Intent intent = getIntent();
        this.handleIntent(intent, savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent, false);
    }

    @Override
    protected void onPause() {
        // These two calls mirror b.b and Crisp.a in onPostResume, in reverse order around the
        // super call.
        Crisp.b(this);
        b.c(this.getApplicationContext());
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        b.b(this.getApplicationContext());
        Crisp.a(this);
    }

    /**
     * configureAndOpen runs through runOnCommit only after the old fragment is removed, so the
     * fragment added next never shares the placeholder with the old one.
     */
    private void reopenWithIntent(@NonNull Intent intent) {
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment existing = fm.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);

        if (existing != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(existing);
            transaction.runOnCommit(() -> configureAndOpen(intent));
            transaction.commit();
        } else {
            // With nothing to remove, reconfiguration happens immediately.
            configureAndOpen(intent);
        }
    }

    private void ensureConfigured() {
        // A null from y() is reported through Crisp.a as the SDK not being configured, and the
        // activity finishes.
        if (a.a(this.getApplicationContext()).y() == null) {
            Crisp.a("Crisp", new d("Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!"));
            this.finish();
        }
    }

    private void configureAndOpen(@NonNull Intent intent) {
        String website = CrispNotificationClient.getWebsite(intent);
        Crisp.configure(this, website);
        // isColdStart is true so that handleIntent adds a new chat fragment in place of the
        // removed one when it reaches the resume path.
        this.handleIntent(intent, true);
    }
}

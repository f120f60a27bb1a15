/*
 * Runs the splash screen against a shared backend whose version, maintenance and config answers
 * each test sets, and checks where the screen goes next. Normal answers open the landing screen
 * with the launch extras passed on or filled in. A newer optional version shows a dialog that lets
 * the user go on, while a higher minimum version or maintenance stops there. The backend starts
 * once per class, and its fields are reset before every test because tests change them. Waiting
 * advances the main looper's clock as well as real time, so delayed posts on the screen get to
 * run.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import app.attrs.AppConstants;
import app.ui.PrefsManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend serves every test in this class. The retry test stops it and replaces it,
        // which is why the field below is reassigned there.
        BackendStandIn.start();
        backend = BackendStandIn.current();
    }

    @Before
    public void resetBackend() {
        // With latest 5.7 and minimum 5.0 no dialog appears and the flow goes straight on. Tests
        // raise these values to trigger the update dialogs.
        backend.latestVersion = "5.7";
        backend.minimumVersion = "5.0";
        backend.maintenance = false;
        backend.appConfig.addProperty("enable_facebook_streaming", 1);
        // Sets the device's Android ID so the blank-udid test has a known value to expect.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-42");
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock forward 100 ms and sleeps 20 ms of real time, for up
        // to 200 rounds. It returns silently on timeout, so callers assert the outcome themselves
        // afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static SplashActivity launch(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A null bundle launches with no extras at all, which leads to the fallback values checked
        // in the no-extras test.
        if (extras != null)
            intent.putExtras(extras);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    static AlertDialog waitForDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The latest dialog is cast to AlertDialog so tests can reach its buttons. The message
        // text lives in a custom tvMsg view.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test
    public void currentVersionGoesOnToLandingWithTheGivenExtras() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("matchId", 77);
        extras.putString("accessToken", "token-1");
        extras.putString("udid", "phone-9");
        SplashActivity splash = launch(extras);
        // Only peeks at the started intent so that it is still there when getNextStartedActivity
        // reads it below.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StreamingLandingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(77, next.getIntExtra("matchId", 0));
        assertEquals("token-1", next.getStringExtra("accessToken"));
        assertEquals("phone-9", next.getStringExtra("udid"));
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noExtrasLaunchWithTheDemoMatchAndThisDevicesId() throws Exception {
        SplashActivity splash = launch(null);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        // With no extras, the screen passes on these fixed match, inning and udid values exactly
        // as asserted.
        assertEquals(2923574, next.getIntExtra("matchId", 0));
        assertEquals(2, next.getIntExtra("extra_streaming_purchased_plan_inning", 0));
        assertEquals("YOUR_DEVICE_ID", next.getStringExtra("udid"));
    }

    @Test
    public void blankUdidIsReplacedWithTheAndroidId() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("matchId", 5);
        extras.putString("accessToken", "t");
        // A udid holding only spaces counts as blank and is replaced by the Android ID set in
        // resetBackend.
        extras.putString("udid", "  ");
        SplashActivity splash = launch(extras);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals("device-42", shadowOf(splash).getNextStartedActivity().getStringExtra("udid"));
    }

    @Test
    public void appConfigIsStored() throws Exception {
        // The backend answers 0 for this flag, and the stored boolean must become false. The
        // default of true in the read shows that the key was written.
        backend.appConfig.addProperty("enable_facebook_streaming", 0);
        PrefsManager prefs = PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME);
        Bundle extras = new Bundle();
        extras.putString("accessToken", "token-1");
        SplashActivity splash = launch(extras);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertFalse(prefs.getBoolean("key_enable_facebook_streaming", true));
    }

    @Test
    public void failedVersionCheckOffersTryAgainWhichGoesOn() throws Exception {
        // Remembers the port before stopping the backend so it can restart on the same one, and
        // the address the client already uses answers again.
        int port = java.net.URI.create(backend.url()).getPort();
        backend.stop();
        SplashActivity splash = launch(null);
        waitUntil(() -> splash.tryButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.tryButton.getVisibility());
        // A failed check shows the try-again button and starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The backend field now holds the new instance, so later tests in this class use it.
        backend = BackendStandIn.start(port);
        splash.tryButton.performClick();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(StreamingLandingActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionalUpdateOffersToGoOn() throws Exception {
        backend.latestVersion = "5.8";
        SplashActivity splash = launch(null);
        AlertDialog dialog = waitForDialog();
        // Raising the latest version to 5.8 while the minimum stays 5.0 gives an optional update:
        // the dialog names the new version and canProceed stays true.
        assertEquals("Version 5.8 is available.", message(dialog));
        assertTrue(splash.canProceed);

        // The negative button declines the update and the flow goes on to the landing screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(StreamingLandingActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceUpdateStopsThere() throws Exception {
        backend.latestVersion = "6.1";
        backend.minimumVersion = "6.0";
        SplashActivity splash = launch(null);
        AlertDialog dialog = waitForDialog();
        // A minimum of 6.0 forces the update: pendingAction becomes 2 and canProceed is false, so
        // declining finishes the screen without starting anything.
        assertEquals(2, splash.pendingAction);
        assertFalse(splash.canProceed);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void maintenanceStopsThereEvenWhenTheVersionIsCurrent() throws Exception {
        backend.maintenance = true;
        SplashActivity splash = launch(null);
        AlertDialog dialog = waitForDialog();
        assertEquals("We are improving the service. Please try again later.", message(dialog));
        // Maintenance shows its own message and sets pendingAction to 1, even though the version
        // answers are the same current ones as in the first test.
        assertEquals(1, splash.pendingAction);

        // Five seconds of looper time pass and still nothing starts, so the screen does not move
        // on by itself after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

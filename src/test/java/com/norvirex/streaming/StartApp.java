/*
 * Launches the application under Robolectric as the launcher would and walks through up to five
 * screens, printing each screen's visible texts and saving a PNG of it. startStandIns runs once
 * first, so the backend, Graph, YouTube, S3 and SDK servers are running and their URLs are in
 * system properties before any activity is built. start resolves the launcher activity and then
 * loops: build the activity from the current intent, let settle run the main looper until the
 * screen moves on or shows a dialog, collect texts from the window and any dialog, and pass the
 * next started intent to the next round. save draws the window, with any dialog over a dimmed
 * backdrop, into a bitmap.
 */
package com.norvirex.streaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;
import standin.GraphServer;
import standin.S3Server;
import standin.SdkPassiveServer;
import standin.SdkSpeedServers;
import standin.YoutubeServer;

/**
 * The README's start command: starts the stand-ins, then the app as Android would, from the
 * manifest's launcher intent with the launch extras given as -Dextras=key=value,... (none by
 * default); prints each screen's texts and saves its screenshot under target/screens. Not part of
 * the test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    static BackendStandIn backend;

    /** Before the application starts, so that it reads the stand-ins' settings. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        backend = BackendStandIn.start(0);
        // getProperty uses the backend's current value as its default, so the backend keeps its
        // own answer when the property is absent.
        backend.latestVersion = System.getProperty("backend.latest_version", backend.latestVersion);
        backend.minimumVersion = System.getProperty("backend.minimum_version", backend.minimumVersion);
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; any other value, or no property, means no maintenance.
        backend.maintenance = Boolean.getBoolean("backend.maintenance");
        System.out.println("Backend stand-in at " + backend.url());
        // The Graph server gets one page, and its URL goes into facebook.graph.url before start
        // builds any activity.
        GraphServer graph = GraphServer.start(0);
        graph.addPage("Demo Cricket Club");
        System.setProperty("facebook.graph.url", graph.url());
        System.out.println("Graph stand-in at " + graph.url());
        YoutubeServer youtube = YoutubeServer.start(0);
        System.setProperty("youtube.api.url", youtube.url());
        System.out.println("YouTube Data API stand-in at " + youtube.url());
        // The S3 and speed servers are only started and printed; no property is set for them here.
        System.out.println("S3 stand-in at " + S3Server.start(0).url());
        System.out.println("SDK measurement servers at " + SdkSpeedServers.start(0));
        SdkPassiveServer passive = SdkPassiveServer.start("127.0.0.1", 0);
        System.setProperty("bradania.sdk.configUrl", passive.getBaseUrl() + "/config");
        System.setProperty("bradania.sdk.serverName", passive.getBaseUrl());
        System.out.println("SDK config/logPM stand-in at " + passive.getBaseUrl());
    }

    @Test
    public void start() throws Exception {

        // setPackage limits the query to this application's own launcher activities; get(0) takes
        // the first one and throws if the manifest declares none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // setClassName makes the query intent explicit for that activity; it returns the same
        // object as launcher.
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // With no -Dextras the spec is empty, "".split gives one empty pair, extras() skips it,
        // and the intent gets no extras.
        Bundle extras = extras(System.getProperty("extras", ""));
        if (!extras.isEmpty())
            intent.putExtras(extras);

        // The path is relative to the working directory, and the result of mkdirs is ignored, so
        // an existing folder is fine.
        File dir = new File("target/screens");
        dir.mkdirs();
        // At most five screens are captured; the loop also ends once settle returns null.
        for (int n = 1; intent != null && n <= 5; n++) {
            // The class named in the intent is loaded and checked to be an Activity; setup() takes
            // it through create, start, resume and visible before settle runs it.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Intent next = settle(activity);
            // getLatestDialog can return a dialog left over from an earlier screen, so it counts
            // only while isShowing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShown = dialog != null && dialog.isShowing();
            List<String> texts = new ArrayList<>();
            // The activity window's texts are printed first, then the dialog's.
            collectTexts(activity.getWindow().getDecorView(), texts);
            if (dialogShown)
                collectTexts(dialog.getWindow().getDecorView(), texts);
            // The name combines the screen number and the activity's simple class name, so a
            // second screen of class X is saved as 2-X.png.
            File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            save(activity, dialogShown ? dialog : null, png);
            System.out.println("Screen " + n + ": " + activity.getClass().getSimpleName() + (dialogShown ? " with a dialog" : ""));
            for (String text : texts)
                System.out.println("    " + text);
            System.out.println("    screenshot: " + png.getPath());
            // The intent returned by settle drives the next round; null ends the walk.
            intent = next;
        }
    }

    /** Runs the screen until it starts the next one or a dialog, or for a few seconds. */
    static Intent settle(Activity activity) throws InterruptedException {
        // 60 rounds of 100 ms looper time, each followed by a 50 ms real sleep, allow up to 6 s of
        // simulated time and about 3 s of wall time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent from the queue; an intent without a
            // component ends the walk, because start could not load a class for it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next.getComponent() != null ? next : null;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog stops the wait so the screen is captured with the dialog on it.
            if (dialog != null && dialog.isShowing())
                return null;
            // The real sleep gives threads outside the looper time to finish their work and post
            // results to it.
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Splits a comma-separated list of key=value pairs, splitting each on its first '='. Pairs
     * without '=' are skipped, and keys are trimmed but values are not. A value made of an
     * optional minus sign and one to nine digits is stored as an int, anything else as a string,
     * so "matchId=501,name=Final" gives int 501 and string "Final". The nine-digit limit keeps
     * parseInt within int range; a ten-digit number stays a string.
     */
    static Bundle extras(String spec) {
        Bundle extras = new Bundle();
        for (String pair : spec.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2)
                continue;
            if (kv[1].matches("-?\\d{1,9}"))
                extras.putInt(kv[0].trim(), Integer.parseInt(kv[1]));
            else
                extras.putString(kv[0].trim(), kv[1]);
        }
        return extras;
    }

    /**
     * Depth-first in child order, this adds the text of every shown, non-empty TextView, including
     * Buttons, which are TextViews. A view that isn't shown cuts off its whole subtree.
     */
    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The screen, with the dialog (if one shows) drawn centred over it. */
    static void save(Activity activity, Dialog dialog, File png) throws Exception {
        // The bitmap takes the decor view's laid-out size; the @Config qualifiers give a 360 x 640
        // dp screen at xhdpi's factor of 2, which is 720 x 1280 px.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Black at alpha 120 of 255 darkens the screen behind the dialog by about 47%.
            canvas.drawARGB(120, 0, 0, 0);
            // Moves the origin so the dialog is centred: for a 720 x 1280 root and a 600 x 400
            // dialog, the origin moves to (60, 440).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality hint, so 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

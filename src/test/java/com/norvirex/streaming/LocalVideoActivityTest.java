/*
 * Checks that the recordings screen lists, deletes and shares the video files saved for one match.
 * Each test writes real files into the app's external Pictures folder, under a NorviRexVideo
 * subfolder, before the activity starts, then reads the list's rows and taps their buttons with
 * touch events. Each file's contents are its own name, so a shared URI can be checked by reading
 * the bytes back through the content resolver.
 */
package com.norvirex.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoActivityTest {

    /** The recordings folder the stream screen writes, with the given files in it. */
    static File recordings(String... names) throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The test writes into the same folder the stream screen uses for recordings, so the
        // activity finds these files where it would find real ones.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "NorviRexVideo");
        dir.mkdirs();
        for (String name : names) {
            // Writes each file's own name as its contents, so the share test can compare the bytes
            // read through the content URI with the name.
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        return dir;
    }

    static ActivityController<LocalVideoActivity> open(int matchId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoActivity.class)
                .putExtra("matchId", matchId).putExtra("title", "A v B").putExtra("accessToken", "token");
        ActivityController<LocalVideoActivity> controller = Robolectric.buildActivity(LocalVideoActivity.class, intent).setup();
        // Idles the main looper so that the file listing posted at startup has filled the list
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Only rows that are attached as children are read. The names are sorted so the comparison
     * does not depend on the adapter's order.
     */
    static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvVideoName)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    /** Taps the child view of the row showing the given text, as a finger would. */
    static void tap(RecyclerView list, int rowTextId, String rowText, int childId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matching uses a prefix, so a short label such as "VID-1" finds the row showing the
            // full file name.
            if (((TextView) row.findViewById(rowTextId)).getText().toString().startsWith(rowText)) {
                View child = row.findViewById(childId);
                Rect rect = new Rect();
                child.getDrawingRect(rect);
                // Converts the child's bounds into the list's coordinates, so a down and up event
                // at its centre reach the child's click handler as a real tap would.
                list.offsetDescendantRectToMyCoords(child, rect);
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + rowText);
    }

    static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheMatchRecordingsDeletesOneAndSharesOne() throws Exception {
        File dir = recordings("VID-1-M_ID-12.mp4", "full-video-2-M_ID-12.mp4", "VID-3-M_ID-120.mp4", "VID-4-M_ID-312.mp4");
        LocalVideoActivity activity = open(12).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Only files ending in M_ID-12 are listed. M_ID-120 and M_ID-312 contain the same digits
        // but belong to other matches, so the match id must match whole, not as a substring.
        assertEquals(List.of("VID-1-M_ID-12.mp4", "full-video-2-M_ID-12.mp4"), rows(list));

        tap(list, R.id.tvVideoName, "VID-1", R.id.btnDelete);
        // Deleting asks for confirmation first. The positive button removes the file from disk and
        // its row from the list.
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "VID-1-M_ID-12.mp4").exists());
        assertEquals(List.of("full-video-2-M_ID-12.mp4"), rows(list));

        tap(list, R.id.tvVideoName, "full-video-2", R.id.btnShare);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent arrives wrapped in a chooser and is aimed at the YouTube app's package.
        assertEquals("com.google.android.youtube", share.getPackage());
        Uri video = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video is shared through the app's FileProvider authority, not as a plain file path.
        assertEquals("com.norvirex.streaming.provider", video.getAuthority());
        assertArrayEquals("full-video-2-M_ID-12.mp4".getBytes(), activity.getContentResolver().openInputStream(video).readAllBytes());
    }

    @Test
    public void permissionAnswerReloadsWithoutDuplicateRows() throws Exception {
        recordings("VID-5-M_ID-7.mp4");
        LocalVideoActivity activity = open(7).get();
        // A permission result arrives after setup has already loaded the list. The reload it
        // triggers must replace the rows, not add to them, so one file still shows one row.
        activity.onRequestPermissionsResult(LocalVideoActivity.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("VID-5-M_ID-7.mp4"), rows(activity.findViewById(R.id.recyclerView)));
    }
}

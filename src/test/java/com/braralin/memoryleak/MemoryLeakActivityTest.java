package com.braralin.memoryleak;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ProgressBar;

import com.braralin.cdoengine.SurfaceView;
import com.braralin.hack.AndroidWrapper;
import com.braralin.hack.MainScreen;
import com.braralin.hack.SettingsActivity;
import com.braralin.start.Start;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static com.braralin.natives.CdoEngineStandIn.ShadowEngine;
import static com.braralin.natives.CdoEngineStandIn.ShadowGame;
import static com.braralin.natives.CdoEngineStandIn.ShadowLocale;
import static com.braralin.natives.HackStandIn.ShadowDeepLinkManager;
import static com.braralin.natives.HackStandIn.ShadowMainScreen;
import static com.braralin.natives.HackStandIn.ShadowStartScreen;
import static com.braralin.natives.HackStandIn.ShadowStoryScreenController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemoryLeakActivityTest extends GameTest {
    /**
     * Held AsyncTask work, oldest first; each entry is an asset copy that runs only when copy()
     * takes it.
     */
    final List<Runnable> copies = new ArrayList<>();

    /** Creates another game activity whose asset copy waits until the test runs it. */
    MemoryLeakActivity create() {
        // Every AsyncTask executed from now on is queued here instead of run, so setup() returns
        // the activity with its copy still pending and its progress bar at 0.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        return Robolectric.buildActivity(MemoryLeakActivity.class).setup().get();
    }

    void copy() {
        // remove(0) takes the oldest held copy and throws IndexOutOfBoundsException when none is
        // held; idling the main looper then runs what the task posted back, such as progress
        // updates and its result handling.
        copies.remove(0).run();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startCopiesTheDataThenStartsTheEngineInTheGlView() {
        String files = activity.getFilesDir().getAbsolutePath();
        assertTrue(new File(files + "/Data/readme.txt").isFile());
        // Expected order of the engine's resource folders: the memoryleak and documents folders
        // under the files folder, then the cache subfolder named after the package.
        assertEquals(Arrays.asList(files + "/memoryleak", files + "/documents", activity.getCacheDir() + "/com.braralin.memoryleak"), ShadowEngine.resources);
        assertEquals(1, ShadowStoryScreenController.registrations);
        assertTrue(activity.getRootView() instanceof SurfaceView);
        assertTrue(activity.getRootView().isAttachedToWindow());
        // The progress bar belongs to the copy screen, so its absence means the GL view has
        // replaced it.
        assertNull(activity.findViewById(R.id.progressBar));
        // The wrapper has the activity and the handler: a URL it is asked to open starts from the activity.
        AndroidWrapper.openURL("https://studio.example");
        // Lets the work posted to the handler run, so the view intent has been started before it
        // is checked.
        settle();
        assertEquals(Uri.parse("https://studio.example"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void copyMovesTheProgressAndReplacesAnOlderVersion() throws Exception {
        // A leftover file and a stored version of 42. After the copy the version reads 43 and the
        // file is gone, so a lower stored version makes the copy clear Data first.
        File stale = new File(activity.getFilesDir(), "Data/stale.txt");
        assertTrue(stale.createNewFile());
        activity.getSharedPreferences("memoryleak", 0).edit().putInt("AssetsVersion", 42).commit();
        MemoryLeakActivity second = create();
        ProgressBar progress = second.findViewById(R.id.progressBar);
        assertEquals(0, progress.getProgress());
        copy();
        assertEquals(100, progress.getProgress());
        assertFalse(stale.exists());
        assertEquals(43, second.getSharedPreferences("memoryleak", 0).getInt("AssetsVersion", 0));
        assertTrue(second.getRootView() instanceof SurfaceView);
    }

    @Test
    public void copyFailureShowsTheDialogUntilARestartSucceeds() throws Exception {
        // Turns Data into a plain file so nothing can be copied into it; its children are deleted
        // first because File.delete does not remove a non-empty folder.
        File data = new File(activity.getFilesDir(), "Data");
        for (File file : data.listFiles()) {
            file.delete();
        }
        assertTrue(data.delete() && data.createNewFile());
        MemoryLeakActivity second = create();
        copy();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.not_enough_memory_title), shadowOf(dialog).getTitle());
        // With the copy failed there is no GL view, only the not-enough-memory dialog.
        assertNull(second.getRootView());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming while Data is still blocked shows a fresh dialog rather than the
        // old instance.
        second.onPause();
        second.onResume();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Once the blocking file is gone, the positive button queues a new copy, and copy() runs
        // it so the GL view appears.
        assertTrue(data.delete());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        copy();
        assertTrue(second.getRootView() instanceof SurfaceView);
    }

    @Test
    public void firstSurfaceChangeStartsTheGameAndFramesRunTheirTasks() {
        Start.surface(activity, 1080, 1920, 0);
        long game = renderer.getGame();
        // Locale.Init gets English and French, while the country and language come from the JVM's
        // default locale.
        assertEquals(Arrays.asList("en", "fr"), ShadowLocale.languages);
        assertEquals(java.util.Locale.getDefault().getCountry(), ShadowLocale.countryCode);
        assertEquals(java.util.Locale.getDefault().getLanguage(), ShadowLocale.currentLanguage);
        assertEquals(game, ShadowStartScreen.root);
        assertEquals("started", ShadowGame.states.get(game));
        assertEquals(1, ShadowDeepLinkManager.pushInits);
        // A second surface change, here rotated to 1920 by 1080, does not init push notifications
        // again.
        renderer.onSurfaceChanged(Start.GL, 1920, 1080);
        assertEquals(1, ShadowDeepLinkManager.pushInits);

        List<String> ran = new ArrayList<>();
        // Posted tasks wait for the next frame; pre-frame tasks run before post-frame ones
        // whatever order they were posted in.
        activity.postOnPostDrawFrame(() -> ran.add("post"));
        activity.postOnPreDrawFrame(() -> ran.add("pre"));
        assertTrue(ran.isEmpty());
        renderer.onDrawFrame(Start.GL);
        assertEquals(Arrays.asList("pre", "post"), ran);
    }

    @Test
    public void pausePausesTheGameAndRestoresTheSoundThenResumeResumesIt() {
        Start.surface(activity, 1080, 1920, 1);
        long game = renderer.getGame();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        controller.pause();
        assertEquals("paused", ShadowGame.states.get(game));
        controller.resume();
        // Resume mutes the system stream at once but resumes the game only on the next frame; the
        // following pause unmutes the stream.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals("paused", ShadowGame.states.get(game));
        renderer.onDrawFrame(Start.GL);
        assertEquals("resumed", ShadowGame.states.get(game));
        controller.pause();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void backPressGoesToTheNavigationStackThenFinishesTheGame() {
        Start.surface(activity, 1080, 1920, 0);
        long game = renderer.getGame();
        MainScreen.getInstance().createScreen();
        MainScreen.getInstance().createScreen();
        // Two presses before one frame pop only one of the two screens; the third press and frame
        // pop the last one.
        activity.onBackPressed();
        activity.onBackPressed();
        renderer.onDrawFrame(Start.GL);
        assertEquals(1, ShadowMainScreen.screens.size());
        activity.onBackPressed();
        renderer.onDrawFrame(Start.GL);
        assertTrue(ShadowMainScreen.screens.isEmpty());

        SecurityManager system = System.getSecurityManager();
        // Lets every permission check pass, so the old manager can be put back in finally, but
        // makes System.exit throw SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("The test JVM stays alive.");
            }
        });
        try {
            activity.onBackPressed();
        } finally {
            System.setSecurityManager(system);
        }
        // A back press on an empty stack finishes the game without a frame, flushes once, cleans
        // the start screen and deinits the locale.
        assertEquals("finished", ShadowGame.states.get(game));
        assertEquals(1, ShadowGame.flushes);
        assertEquals(1, ShadowStartScreen.cleans);
        assertNull(ShadowLocale.languages);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentsReachTheWrapperOnlyOnceTheGlViewExists() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/memoryleak?giftcode=GIFT"));
        // The second activity's copy is never run, so it has no GL view and the link gives no
        // query; the inherited activity passes on the query part of the link.
        create().onNewIntent(link);
        settle();
        assertTrue(ShadowDeepLinkManager.queries.isEmpty());
        activity.onNewIntent(link);
        settle();
        assertEquals(Arrays.asList("giftcode=GIFT"), ShadowDeepLinkManager.queries);
    }
}

// The start: runs the real MemoryLeak application and MemoryLeakActivity in Robolectric (the game's Android host
// here) from a launch intent, with the native stand-in of stubs/host, does the GL thread's part and prints what
// the game did. Run it with: mvn -q test-compile exec:exec@start
package com.braralin.start;

import android.app.Application;
import android.content.Intent;

import com.braralin.cdoengine.Renderer;
import com.braralin.cdoengine.SurfaceView;
import com.braralin.memoryleak.MemoryLeakActivity;
import com.braralin.natives.CdoEngineStandIn.ShadowEngine;
import com.braralin.natives.CdoEngineStandIn.ShadowGame;
import com.braralin.natives.CdoEngineStandIn.ShadowLocale;
import com.braralin.natives.CdoEngineStandIn.ShadowRenderer;
import com.braralin.natives.HackStandIn.ShadowDeepLinkManager;
import com.braralin.natives.HackStandIn.ShadowStartScreen;
import com.braralin.natives.HackStandIn.ShadowStoryScreenController;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the app's Android code on the JVM. The imported Shadow classes record the
 * engine's native calls in static fields, and the test prints those fields at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Stands for the GL context, which no surface makes here: every string it is asked for is empty. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, arguments) -> method.getReturnType() == String.class ? "" : null);

    /**
     * Runs the one test through JUnit so its report goes to the console. The exit code is 0 only
     * when the test passed.
     */
    public static void main(String[] arguments) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the activity from the launch intent and waits until the asset copy has ended. */
    public static ActivityController<MemoryLeakActivity> launch() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher intent, so the activity starts as it would from the home
        // screen.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<MemoryLeakActivity> controller = Robolectric.buildActivity(MemoryLeakActivity.class, intent).setup();
        // The root view exists only once the asset copy has ended. waitFor gives up without
        // failing, so callers must check again.
        waitFor(() -> controller.get().getRootView() != null);
        return controller;
    }

    /** Runs the main looper until the condition holds, while background work (the copy, billing) goes on. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idle plus a 10 ms sleep, about 5 seconds. After that it
        // returns whether or not the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idling delivers what background threads posted to the main thread, and the sleep
            // gives those threads time to run.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle, so that tasks posted just as the condition turned true have run too.
        shadowOf(getMainLooper()).idle();
    }

    /** The GL thread's part: the surface is created and sized, then the frames are drawn. */
    public static Renderer surface(MemoryLeakActivity activity, int width, int height, int frames) {
        // Throws if the root view is null or is not the engine's SurfaceView.
        Renderer renderer = ((SurfaceView) activity.getRootView()).getRenderer();
        // Follows the GL thread's order: created, then sized, then frames. The config argument is
        // null.
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, width, height);
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(GL);
        }
        return renderer;
    }

    @Test
    public void start() throws Exception {
        MemoryLeakActivity activity = launch().get();
        if (activity.getRootView() == null) {
            throw new AssertionError("The game data was not copied: the not-enough-memory dialog is showing.");
        }
        System.out.println("Engine resources: " + ShadowEngine.resources);
        System.out.println("Story animations registered: " + ShadowStoryScreenController.registrations);
        Renderer renderer = surface(activity, 1080, 1920, 3);
        // The game handle exists only after onSurfaceCreated. It is the key into
        // ShadowGame.states.
        long game = renderer.getGame();
        System.out.println("Surface: " + ShadowRenderer.width + " x " + ShadowRenderer.height + " at scale " + ShadowRenderer.scale);
        System.out.println("Locale: languages " + ShadowLocale.languages + ", country " + ShadowLocale.countryCode
                + ", language " + ShadowLocale.currentLanguage);
        System.out.println("Game root: " + ShadowStartScreen.root + "; game " + game + " " + ShadowGame.states.get(game));
        System.out.println("Push notifications initialised: " + (ShadowDeepLinkManager.pushInits > 0));
        System.out.println("Frames drawn: " + ShadowRenderer.frames);
    }
}

package com.braralin.memoryleak;

import com.braralin.cdoengine.Renderer;
import com.braralin.cdoengine.SurfaceView;
import com.braralin.natives.CdoEngineStandIn;
import com.braralin.natives.HackStandIn;
import com.braralin.start.Start;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import io.fabric.sdk.android.Fabric;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static com.braralin.natives.HackStandIn.ShadowAndroidWrapper.calls;
import static org.robolectric.Shadows.shadowOf;

/** Starts the game's activity as the start does; the stand-ins and singletons that outlive a test start clean. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<MemoryLeakActivity> controller;
    protected MemoryLeakActivity activity;
    protected Renderer renderer;

    @Before
    public void launch() throws Exception {
        // Each reset clears static state left by the previous test, since the JVM is shared across
        // tests.
        CdoEngineStandIn.reset();
        HackStandIn.reset();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.setUnreachable(false);
        GameServer.getInstance().reset();
        FirebaseFunctions.setServer(GameServer.getInstance());
        Fabric.reset();
        MobileAds.getRewardedVideoAdInstance(null).reset();
        clear(Class.forName("com.braralin.hack.AndroidWrapper"), null, "signInAccount", "settingsDelegate", "settingsOnDismiss");
        // Every non-static object field of both singletons is nulled; primitive fields keep their
        // values.
        for (String name : new String[]{"com.braralin.hack.AdMobManager", "com.braralin.hack.PurchasesManager"}) {
            Object manager = field(Class.forName(name), "instance").get(null);
            for (Field field : manager.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(manager, null);
                }
            }
        }
        controller = Start.launch();
        activity = controller.get();
        // The cast only happens when a root view exists.
        renderer = activity.getRootView() != null ? ((SurfaceView) activity.getRootView()).getRenderer() : null;
    }

    /**
     * The game's start on the GL thread, as the start does it (the native game opens billing with these
     * products), then the UI thread runs what was posted to it.
     */
    protected void startGame(String... products) {
        // The native start reads these products when it opens billing.
        HackStandIn.ShadowStartScreen.products.addAll(List.of(products));
        Start.surface(activity, 1080, 1920, 0);
        shadowOf(getMainLooper()).idle();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets the named fields of the object (or of the class, for null) back to null or zero. */
    protected static void clear(Class<?> type, Object object, String... names) throws Exception {
        for (String name : names) {
            Field field = field(type, name);
            // A primitive field cannot be set to null, so long fields get 0L; any other primitive
            // type would make set throw.
            field.set(object, field.getType() == long.class ? (Object) 0L : null);
        }
    }

    /** Runs what was posted to the UI thread, then draws a frame, which runs the callbacks posted for native code. */
    protected List<String> settle() {
        shadowOf(getMainLooper()).idle();
        renderer.onDrawFrame(Start.GL);
        // The list returned is calls itself, not a copy, so a later clear empties it too.
        return calls;
    }

    protected static String last() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }
}

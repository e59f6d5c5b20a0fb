/*
 * Drives the engine-side Java classes against the recording shadows of the native side and checks
 * what arrives there. The areas covered are touch events turned into engine coordinates, the
 * renderer's lifecycle calls and scale, conversion of nested values into native arrays and JSON,
 * and the singleton calls of engine, game, locale, screens and player. Each test makes its calls
 * and then reads the shadows' static fields, so some expected values include what the inherited
 * setup already recorded. The activity inherited from GameTest serves only as the context for a
 * bare SurfaceView.
 */
package com.braralin.cdoengine;

import android.view.MotionEvent;

import com.braralin.hack.Achievement;
import com.braralin.hack.MainScreen;
import com.braralin.hack.NavigationStack;
import com.braralin.hack.PlayerController;
import com.braralin.hack.StartScreen;
import com.braralin.hack.StoryScreenController;
import com.braralin.memoryleak.GameTest;
import com.braralin.start.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static com.braralin.natives.CdoEngineStandIn.ShadowBase;
import static com.braralin.natives.CdoEngineStandIn.ShadowEngine;
import static com.braralin.natives.CdoEngineStandIn.ShadowGame;
import static com.braralin.natives.CdoEngineStandIn.ShadowLocale;
import static com.braralin.natives.CdoEngineStandIn.ShadowRenderer;
import static com.braralin.natives.CdoEngineStandIn.ShadowSurfaceView.Touch;
import static com.braralin.natives.CdoEngineStandIn.ShadowSurfaceView.touches;
import static com.braralin.natives.HackStandIn.ShadowMainScreen;
import static com.braralin.natives.HackStandIn.ShadowPlayerController;
import static com.braralin.natives.HackStandIn.ShadowStartScreen;
import static com.braralin.natives.HackStandIn.ShadowStoryScreenController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EngineTest extends GameTest {
    /**
     * Builds one MotionEvent from flat x, y pairs, giving pointer ids 0, 1, … in order. Four
     * floats make two pointers, and an odd trailing value is dropped by the integer division.
     */
    static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineDividedByTheScaleAndFlipped() {
        // Laying the view out at 500 x 1000 gives the height of 1000 against which the y
        // coordinate is flipped below.
        SurfaceView view = new SurfaceView(activity, null);
        view.layout(0, 0, 500, 1000);
        view.getRenderer().setScale(2);
        // Shifting 1 into the pointer-index bits makes the POINTER_DOWN and POINTER_UP actions
        // below refer to pointer 1 rather than pointer 0.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 100)));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 200, 100, 400, 300));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 220, 120, 420, 320));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 220, 120, 420, 320));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 220, 120));
        view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 0, 1000, 500, 0));
        // Each point is divided by the scale after y is flipped against the view height. The first
        // down at (200, 100) becomes x 200 / 2 = 100 and y (1000 - 100) / 2 = 450. POINTER_UP ends
        // only pointer 1 and UP then ends pointer 0. CANCEL reports every pointer still in the
        // event, so (500, 0) becomes 250, 500.
        assertEquals(Arrays.asList(new Touch("began", 0, 100, 450), new Touch("began", 1, 200, 350),
                new Touch("moved", 0, 110, 440), new Touch("moved", 1, 210, 340), new Touch("ended", 1, 210, 340),
                new Touch("ended", 0, 110, 440), new Touch("cancelled", 0, 0, 0), new Touch("cancelled", 1, 250, 500)), touches);
    }

    @Test
    public void rendererPushesItsStoredScaleAndHandsAReadyGameToItsListener() {
        List<String> heard = new ArrayList<>();
        Renderer renderer = new Renderer();
        // The listener records what the native side shows at each callback, which reveals whether
        // a callback runs before or after the matching native call.
        renderer.setListener(new Renderer.Listener() {
            public void onSurfaceCreated(Renderer r) {
                heard.add("created " + (r.getGame() != 0) + " " + ShadowRenderer.scale);
            }

            public void onSurfaceChanged(Renderer r, int width, int height) {
                heard.add("changed " + width + "x" + height);
            }

            public void onPreDrawFrame(Renderer r) {
                heard.add("pre " + ShadowRenderer.frames);
            }

            public void onPostDrawFrame(Renderer r) {
                heard.add("post " + ShadowRenderer.frames);
            }
        });
        // A scale set before any surface exists is only stored, so the native scale stays 0 until
        // onSurfaceCreated pushes it.
        renderer.setScale(3);
        assertEquals(0, ShadowRenderer.scale, 0);
        renderer.onSurfaceCreated(Start.GL, null);
        renderer.onSurfaceChanged(Start.GL, 640, 480);
        renderer.onDrawFrame(Start.GL);
        // Once the surface exists, setScale reaches the native side at once.
        renderer.setScale(2);
        assertEquals(2, ShadowRenderer.scale, 0);
        // "created true 3.0" shows that the game handle exists and the stored scale was pushed
        // before the listener ran. "pre 0" and "post 1" show that the native frame count goes from
        // 0 to 1 between the two draw callbacks.
        assertEquals(Arrays.asList("created true 3.0", "changed 640x480", "pre 0", "post 1"), heard);
    }

    @Test
    public void baseConvertsNestedListsAndMaps() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("none", null);
        inner.put("list", Arrays.asList(true, 2.5));
        // Nulls and false become 0L, true becomes 1L, ints and longs become longs, and doubles
        // become floats (0.1 becomes 0.1f). Lists and maps are converted recursively, so the map's
        // null also becomes 0L and its 2.5 becomes 2.5f.
        long array = Base.toArray(Arrays.asList(null, false, true, 7, 8L, 0.1, "text", Arrays.asList(1), inner));
        Map<String, Object> converted = new HashMap<>();
        converted.put("none", 0L);
        converted.put("list", Arrays.asList(1L, 2.5f));
        assertEquals(Arrays.asList(0L, 0L, 1L, 7L, 8L, 0.1f, "text", Arrays.asList(1L), converted), ShadowBase.get(array));
        // After freeArray the handle no longer resolves, so get returns null.
        Base.freeArray(array);
        assertNull(ShadowBase.get(array));
    }

    @Test
    public void jsonConverterReadsAndWritesNestedJson() {
        // Whole JSON numbers are read as Long and fractional ones as Double. JSON null stays null
        // and objects become HashMaps, which is why the expected map uses exactly these types.
        Object json = JsonConverter.toJsonObject("{\"a\": [1, 2.5, null, true, \"x\"], \"b\": {\"c\": -3}}");
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", Arrays.asList(1L, 2.5, null, true, "x"));
        expected.put("b", new HashMap<>(Map.of("c", -3L)));
        assertEquals(expected, json);
        // Writing the value and reading it back gives an equal structure.
        assertEquals(expected, JsonConverter.toJsonObject(JsonConverter.toJsonString(json)));
        // A value that is neither a number, boolean, list nor map, here a StringBuilder, is
        // written as a quoted string even when it holds digits.
        assertEquals("[\"1.0\",null]", JsonConverter.toJsonString(Arrays.asList(new StringBuilder("1.0"), null)));
        // Truncated JSON gives null rather than an exception.
        assertNull(JsonConverter.toJsonObject("{\"a\": "));
    }

    @Test
    public void engineCallsReachTheNativeSide() {
        // init hands the resource list to the native side and deinit clears it there.
        Engine.getInstance().init(new String[]{"resources"});
        assertEquals(Arrays.asList("resources"), ShadowEngine.resources);
        Engine.getInstance().deinit();
        assertNull(ShadowEngine.resources);

        Game game = Game.getInstance();
        // setRoot links game 7 to root 9. The state recorded after each call is the name of that
        // call's last transition, which is why it reads "paused" midway and "finished" at the end.
        game.setRoot(7, 9);
        game.start(7);
        game.pause(7);
        assertEquals("paused", ShadowGame.states.get(7L));
        game.resume(7);
        game.finish(7);
        game.flush();
        assertEquals(9L, (long) ShadowGame.roots.get(7L));
        assertEquals("finished", ShadowGame.states.get(7L));
        assertEquals(1, ShadowGame.flushes);

        Locale locale = Locale.getInstance();
        locale.init(new String[]{"en"});
        locale.setCountryCode("FR");
        locale.setCurrentLanguage("fr");
        assertEquals(Arrays.asList("en"), ShadowLocale.languages);
        assertEquals("FR", locale.getCountryCode());
        assertEquals("fr", locale.getCurrentLanguage());
        // With the country set to FR the locale reports GDPR as true.
        assertTrue(locale.isGDPR());
        // With a default given, the default is returned. With no default and no language, the key
        // itself comes back.
        assertEquals("Play", locale.getLocalizedString("Play_Key", "Play", "fr"));
        assertEquals("Play_Key", locale.getLocalizedString("Play_Key", null, null));

        // Creating a screen pushes it onto the navigation stack and releasing it empties the stack
        // again.
        long screen = MainScreen.getInstance().createScreen();
        assertFalse(NavigationStack.getInstance().isEmpty());
        MainScreen.getInstance().releaseScreen(screen);
        assertTrue(NavigationStack.getInstance().isEmpty());
        MainScreen.getInstance().createScreen();
        // Back on a non-empty stack reports true and releases the screen natively, leaving no
        // screen recorded.
        assertTrue(NavigationStack.getInstance().onBackPressed());
        assertTrue(ShadowMainScreen.screens.isEmpty());

        StartScreen.getInstance().setupGameRoot(5);
        StartScreen.getInstance().clean();
        StoryScreenController.registerAnimationValues();
        assertEquals(5, ShadowStartScreen.root);
        assertEquals(1, ShadowStartScreen.cleans);
        // The count is one more than the single call made here, so one registration had already
        // happened before this test's calls.
        assertEquals(2, ShadowStoryScreenController.registrations);

        PlayerController player = PlayerController.getInstance();
        // Each achievement becomes a native list of its name and its percentage as a float, and
        // freeing the array drops it.
        long achievements = player.getAchievementsArray(Arrays.asList(new Achievement("first", 100), new Achievement("second", 50)));
        assertEquals(Arrays.asList(Arrays.asList("first", 100f), Arrays.asList("second", 50f)), ShadowBase.get(achievements));
        player.freeAchievementsArray(achievements);
        assertNull(ShadowBase.get(achievements));
        player.setFCMToken("token");
        assertEquals("token", ShadowPlayerController.fcmToken);
    }
}

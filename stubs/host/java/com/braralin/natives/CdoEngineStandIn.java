// Stand-in for the native engine library cdoengine (not rebuilt): Robolectric shadows of the Java classes
// that hold its native methods. Each call is kept in static state, so a run or a test can read it back.
package com.braralin.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

public class CdoEngineStandIn {
    /** Robolectric calls no resetter of shadows it was not built with: a run or a test starts clean with this. */
    public static void reset() {
        ShadowBase.reset();
        ShadowEngine.reset();
        ShadowGame.reset();
        ShadowRenderer.reset();
        ShadowSurfaceView.resetTouches();
        ShadowLocale.reset();
    }

    /** Native arrays and dictionaries are Java lists and maps, found by their handle. */
    @Implements(className = "com.braralin.cdoengine.Base", isInAndroidSdk = false)
    public static class ShadowBase {
        static final Map<Long, Object> objects = new HashMap<>();
        static long lastHandle = 0;

        public static long alloc(Object object) {
            objects.put(++lastHandle, object);
            return lastHandle;
        }

        /** The list or map behind a handle; null once it was freed. */
        public static Object get(long handle) {
            return objects.get(handle);
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(long handle) {
            return (List<Object>) objects.get(handle);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(long handle) {
            return (Map<String, Object>) objects.get(handle);
        }

        public static void reset() {
            objects.clear();
        }

        @Implementation
        protected static long ArrayAlloc() {
            return alloc(new ArrayList<>());
        }

        @Implementation
        protected static void ArrayFree(long array) {
            objects.remove(array);
        }

        @Implementation
        protected static void ArrayAddArrayLast(long array, long value) {
            list(array).add(objects.get(value));
        }

        @Implementation
        protected static void ArrayAddDictionaryLast(long array, long value) {
            list(array).add(objects.get(value));
        }

        @Implementation
        protected static void ArrayAddLast(long array, long value) {
            list(array).add(value);
        }

        @Implementation
        protected static void ArrayAddLast(long array, float value) {
            list(array).add(value);
        }

        @Implementation
        protected static void ArrayAddLast(long array, String value) {
            list(array).add(value);
        }

        @Implementation
        protected static long DictionaryAlloc() {
            return alloc(new LinkedHashMap<>());
        }

        @Implementation
        protected static void DictionaryFree(long dictionary) {
            objects.remove(dictionary);
        }

        @Implementation
        protected static void DictionarySet(long dictionary, String key, long value) {
            map(dictionary).put(key, value);
        }

        @Implementation
        protected static void DictionarySet(long dictionary, String key, float value) {
            map(dictionary).put(key, value);
        }

        @Implementation
        protected static void DictionarySet(long dictionary, String key, String value) {
            map(dictionary).put(key, value);
        }

        @Implementation
        protected static void DictionarySetArray(long dictionary, String key, long value) {
            map(dictionary).put(key, objects.get(value));
        }

        @Implementation
        protected static void DictionarySetDictionary(long dictionary, String key, long value) {
            map(dictionary).put(key, objects.get(value));
        }
    }

    @Implements(className = "com.braralin.cdoengine.Engine", isInAndroidSdk = false)
    public static class ShadowEngine {
        /** The resource folders given to Init; null before it and after Deinit. */
        public static List<String> resources;

        public static void reset() {
            resources = null;
        }

        @Implementation
        protected void Init(String[] paths) {
            resources = Arrays.asList(paths);
        }

        @Implementation
        protected void Deinit() {
            resources = null;
        }
    }

    @Implements(className = "com.braralin.cdoengine.Game", isInAndroidSdk = false)
    public static class ShadowGame {
        /** Each game handle's last lifecycle call: "started", "paused", "resumed" or "finished". */
        public static final Map<Long, String> states = new HashMap<>();
        public static final Map<Long, Long> roots = new HashMap<>();
        public static int flushes = 0;

        public static void reset() {
            states.clear();
            roots.clear();
            flushes = 0;
        }

        @Implementation
        protected void SetRoot(long game, long scene) {
            roots.put(game, scene);
        }

        @Implementation
        protected void Start(long game) {
            states.put(game, "started");
        }

        @Implementation
        protected void Pause(long game) {
            states.put(game, "paused");
        }

        @Implementation
        protected void Resume(long game) {
            states.put(game, "resumed");
        }

        @Implementation
        protected void Finish(long game) {
            states.put(game, "finished");
        }

        @Implementation
        protected void Flush() {
            flushes++;
        }
    }

    @Implements(className = "com.braralin.cdoengine.Renderer", isInAndroidSdk = false)
    public static class ShadowRenderer {
        public static int width, height, frames;
        public static float scale;
        long game;

        public static void reset() {
            width = height = frames = 0;
            scale = 0;
        }

        @Implementation
        protected void OnSurfaceCreated() {
            game = ShadowBase.alloc("game");
        }

        @Implementation
        protected long GetGame() {
            return game;
        }

        @Implementation
        protected void OnSurfaceChanged(int width, int height) {
            ShadowRenderer.width = width;
            ShadowRenderer.height = height;
        }

        @Implementation
        protected void SetScale(float scale) {
            ShadowRenderer.scale = scale;
        }

        @Implementation
        protected void OnDrawFrame() {
            frames++;
        }
    }

    /** Extends Robolectric's own shadow of GLSurfaceView, which the view's framework part needs. */
    @Implements(className = "com.braralin.cdoengine.SurfaceView", isInAndroidSdk = false)
    public static class ShadowSurfaceView extends ShadowGLSurfaceView {
        public record Touch(String phase, long id, float x, float y) {
        }

        public static final List<Touch> touches = new ArrayList<>();

        public static void resetTouches() {
            touches.clear();
        }

        @Implementation
        protected void TouchBegan(long id, float x, float y) {
            touches.add(new Touch("began", id, x, y));
        }

        @Implementation
        protected void TouchMoved(long id, float x, float y) {
            touches.add(new Touch("moved", id, x, y));
        }

        @Implementation
        protected void TouchEnded(long id, float x, float y) {
            touches.add(new Touch("ended", id, x, y));
        }

        @Implementation
        protected void TouchCancelled(long id, float x, float y) {
            touches.add(new Touch("cancelled", id, x, y));
        }
    }

    @Implements(className = "com.braralin.cdoengine.Locale", isInAndroidSdk = false)
    public static class ShadowLocale {
        /** The EU and EEA countries and the United Kingdom. */
        static final Set<String> GDPR_COUNTRIES = Set.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
                "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
                "SE", "IS", "LI", "NO", "GB");

        /** The languages given to Init; null before it and after Deinit. */
        public static List<String> languages;
        public static String countryCode, currentLanguage;

        public static void reset() {
            languages = null;
            countryCode = currentLanguage = null;
        }

        @Implementation
        protected void Init(String[] localesResources) {
            languages = Arrays.asList(localesResources);
        }

        @Implementation
        protected void Deinit() {
            languages = null;
        }

        @Implementation
        protected String CountryCode() {
            return countryCode;
        }

        @Implementation
        protected void SetCountryCode(String countryCode) {
            ShadowLocale.countryCode = countryCode;
        }

        @Implementation
        protected boolean GDPR() {
            return GDPR_COUNTRIES.contains(countryCode);
        }

        @Implementation
        protected String CurrentLanguage() {
            return currentLanguage;
        }

        @Implementation
        protected void SetCurrentLanguage(String currentLanguage) {
            ShadowLocale.currentLanguage = currentLanguage;
        }

        @Implementation
        protected String LocalizedString(String key, String defaultValue, String language) {
            return defaultValue != null ? defaultValue : key;
        }
    }
}

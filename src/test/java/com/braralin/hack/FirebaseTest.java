/*
 * Checks the Firebase-facing helpers of AndroidWrapper: sign-in, server functions through
 * FirebaseFunctions and its GameServer, error parsing, analytics events and messaging. Each helper
 * takes three ints, and the callback lines show that the first is passed on both paths, the second
 * only on success and the third only on error. settle() runs the queued work and returns every
 * native callback recorded in the test so far, which is why the list is indexed from the start and
 * last() gives the newest.
 */
package com.braralin.hack;

import android.os.Bundle;
import android.util.Pair;

import com.braralin.memoryleak.GameTest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.GameServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.braralin.hack.AndroidWrapper.*;
import static com.braralin.natives.HackStandIn.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

public class FirebaseTest extends GameTest {
    static final int TZ = 1970170734;

    /**
     * Runs one server call that is meant to fail and checks the error line for callback ids 1 and
     * 3.
     */
    void fails(Runnable call, String error) {
        call.run();
        settle();
        assertEquals("FirebaseFunctionError[1, 3, " + error + "]", last());
    }

    @Test
    public void signInGivesTheUserUidOrAnError() {
        signInAnonymously(1, 2, 3);
        settle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("SignInSuccess[1, 2, " + uid + "]", last());
        // signIn without a stored account gives an error.
        signIn(4, 5, 6);
        settle();
        assertEquals("SignInError[4, 6]", last());
        activity.getSharedPreferences("google_sign_in", 0).edit().putString("account_id", "a").putString("server_auth_code", "c").commit();
        signIn(4, 5, 6);
        settle();
        // Once an account is stored, signIn gives a different user than the anonymous one.
        assertNotEquals(uid, uid = FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("SignInSuccess[4, 5, " + uid + "]", last());
        FirebaseAuth.setUnreachable(true);
        signInAnonymously(1, 2, 3);
        settle();
        signIn(4, 5, 6);
        // With auth unreachable both sign-ins fail, in call order, as entries 3 and 4 after the
        // three earlier callbacks.
        assertEquals(Arrays.asList("SignInError[1, 3]", "SignInError[4, 6]"), settle().subList(3, 5));
    }

    @Test
    public void serverFunctionsReachTheGameServerAndItsAnswersReachNativeCode() {
        // Preloads gift G so that addGift for G succeeds and returns the gift's fields, while H is
        // unknown.
        GameServer.getInstance().addGift("G", 5, 2, "i", 1.5f, 2, "t", "d", true);
        List<Runnable> game = Arrays.asList(() -> addGift("G", "android", "1.0", "p", "fr", 1, 2, 3),
                () -> registerPlayer("r", null, null, TZ, 1, 2, 3),
                () -> registerPlayer("p", "r", "fr", 60, 1, 2, 3),
                () -> editPlayerInfo("p", null, "en", TZ, "k", 1, 2, 3),
                () -> getPlayerInfo("p", 1, 2, 3),
                () -> sendReward("r", 7, 1, 2, 3),
                () -> consumeRewards("r", 1, 2, 3),
                () -> consumeRewards("r", 1, 2, 3),
                () -> getPlayerInfo("x", 1, 2, 3),
                () -> addGift("H", "android", "1.0", "p", "fr", 1, 2, 3));
        for (Runnable call : game) {
            call.run();
            settle();
        }
        // sendReward returns the player's record as a map. The first consumeRewards reports one
        // reward worth 7 and the second reports 0, 0. An unknown player and an unknown gift both
        // give not-found with code 5.
        assertEquals(Arrays.asList("AddGiftSuccess[1, 2, G, 5, 2, i, 1.5, 2.0, t, d, true]",
                "RegisterPlayerSuccess[1, 2, r, null, null, " + TZ + ", null]", "RegisterPlayerSuccess[1, 2, p, r, fr, 60, null]",
                "RegisterPlayerSuccess[1, 2, p, r, en, 60, k]", "RegisterPlayerSuccess[1, 2, p, r, en, 60, k]",
                "FirebaseFunctionSuccess[1, 2, {referrer=1, activity=7}]", "ConsumeRewardsSuccess[1, 2, 1, 7]",
                "ConsumeRewardsSuccess[1, 2, 0, 0]", "FirebaseFunctionError[1, 3, not-found, 5]",
                "FirebaseFunctionError[1, 3, not-found, 5]"), settle());
    }

    @Test
    public void serverErrorJsonGivesItsCodeAndMessage() {
        String[] error = {null};
        // The server throws with a message that the code reads as JSON. A code with no message
        // gives "null, 7", and a message with no code gives "internal, 0".
        FirebaseFunctions.setServer((n, d) -> { throw new Exception(error[0]); });
        error[0] = "{\"code\":7}";
        fails(() -> getPlayerInfo("p", 1, 2, 3), "null, 7");
        error[0] = "{\"message\":\"internal\"}";
        fails(() -> getPlayerInfo("p", 1, 2, 3), "internal, 0");
    }

    @Test
    public void otherFailuresGiveTheGenericError() {
        // With no server, or with error JSON that has neither code nor message, the error carries
        // an empty message and code 0.
        FirebaseFunctions.setServer(null);
        fails(() -> getPlayerInfo("p", 1, 2, 3), ", 0");
        FirebaseFunctions.setServer((n, d) -> { throw new Exception("{\"status\":\"x\"}"); });
        fails(() -> getPlayerInfo("p", 1, 2, 3), ", 0");
    }

    @Test
    public void aResultThatIsNoMapHasNoResponseOrIsARecordWithoutIdIsAnError() {
        // A result that is not a map, a map without "response", and a player record without an id
        // each end in that generic error.
        FirebaseFunctions.setServer((n, d) -> "ok");
        fails(() -> sendReward("p", 1, 1, 2, 3), ", 0");
        FirebaseFunctions.setServer((n, d) -> singletonMap("reward", 1));
        fails(() -> sendReward("p", 1, 1, 2, 3), ", 0");
        FirebaseFunctions.setServer((n, d) -> singletonMap("response", singletonMap("language", "fr")));
        fails(() -> registerPlayer("p", "r", "fr", 60, 1, 2, 3), ", 0");
    }

    @Test
    public void analyticsLogsScreenLevelsScoreAndCurrency() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        // Earlier events are cleared so that only this test's events are compared. Setting the
        // screen name adds no event, because the joined string starts at level_start.
        events.clear();
        firebaseSetScreenName("Shop", "ShopScreen");
        firebaseLevelStart(3);
        firebaseLevelEnd(3, true);
        firebasePostScore(3, 120);
        firebaseEarnVirtualCurrency("gold", 5);
        firebaseSpendVirtualCurrency("hat", "gold", 2);
        settle();
        assertEquals("Shop", FirebaseAnalytics.getInstance(activity).getCurrentScreenName());
        assertEquals("ShopScreen", FirebaseAnalytics.getInstance(activity).getCurrentScreenClass());
        StringBuilder s = new StringBuilder();
        for (Pair<String, Bundle> e : events) {
            Map<String, Object> m = new TreeMap<>();
            // A TreeMap sorts the bundle keys so the joined string does not depend on the bundle's
            // order.
            for (String k : e.second.keySet()) m.put(k, e.second.get(k));
            s.append(e.first).append(m);
        }
        assertEquals("level_start{level_name=3}level_end{level_name=3, success=true}post_score{level=3, score=120}"
                + "earn_virtual_currency{value=5, virtual_currency_name=gold}"
                + "spend_virtual_currency{item_name=hat, value=2, virtual_currency_name=gold}", s.toString());
    }

    @Test
    public void pushSubscribesGivesTheTokenAndHandlesMessages() {
        subscribeToTopic("news");
        settle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        // The token returned is the instance id's token.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), getFCMToken());
        assertNotNull(getFCMToken());
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // A new token is passed on to the player controller.
        service.onNewToken("tok");
        settle();
        assertEquals("tok", ShadowPlayerController.fcmToken);
        // An incoming message shows its text as a toast and forwards its data to the deep-link
        // notifications.
        service.onMessageReceived(new RemoteMessage("Hello", singletonMap("giftcode", "G")));
        settle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(singletonList(singletonMap("giftcode", "G")), ShadowDeepLinkManager.notifications);
    }
}

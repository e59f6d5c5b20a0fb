package com.braralin.hack;

import android.os.Bundle;
import android.util.Pair;

import com.braralin.memoryleak.GameTest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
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
    final List<String> got = new ArrayList<>();
    Object answer;

    void serve(Map<String, ?> extra) {
        FirebaseFunctions.setServer((n, d) -> {
            got.add(n + new TreeMap<>((Map) d));
            Map r = new TreeMap<>((Map) d);
            r.putAll(extra);
            return singletonMap("response", answer = r);
        });
    }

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
        activity.getSharedPreferences("google_sign_in", 0).edit().putString("account_id", "a").putString("server_auth_code", "c").commit();
        signIn(4, 5, 6);
        settle();
        assertNotEquals(uid, uid = FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("SignInSuccess[4, 5, " + uid + "]", last());
        FirebaseAuth.setUnreachable(true);
        signInAnonymously(1, 2, 3);
        settle();
        signIn(4, 5, 6);
        assertEquals(Arrays.asList("SignInError[1, 3]", "SignInError[4, 6]"), settle().subList(2, 4));
    }

    @Test
    public void serverFunctionsSendTheRequestAndReportTheResponse() {
        Map<String, Object> x = new HashMap<>(Map.of("gold", 5, "jelly", 2, "image", "i", "imageWidth", 1.5, "imageHeight", 2,
                "title", "t", "description", "d", "shareable", true, "referrer", 3, "activity", 4));
        x.put("id", "p");
        serve(x);
        addGift("G", "android", "1.0", "p", "fr", 1, 2, 3);
        settle();
        registerPlayer("p", null, null, TZ, 1, 2, 3);
        settle();
        registerPlayer("p", "r", "fr", 60, 1, 2, 3);
        settle();
        editPlayerInfo("p", null, null, TZ, null, 1, 2, 3);
        settle();
        editPlayerInfo("q", "r", "fr", 60, "k", 1, 2, 3);
        settle();
        getPlayerInfo("p", 1, 2, 3);
        settle();
        sendReward("p", 7, 1, 2, 3);
        settle();
        consumeRewards("p", 1, 2, 3);
        String no = "null, null, " + TZ + ", null]";
        assertEquals(Arrays.asList("AddGiftSuccess[1, 2, G, 5, 2, i, 1.5, 2.0, t, d, true]", "RegisterPlayerSuccess[1, 2, p, " + no,
                "RegisterPlayerSuccess[1, 2, p, r, fr, 60, null]", "RegisterPlayerSuccess[1, 2, p, " + no,
                "RegisterPlayerSuccess[1, 2, p, r, fr, 60, k]", "RegisterPlayerSuccess[1, 2, p, " + no,
                "FirebaseFunctionSuccess[1, 2, " + answer + "]", "ConsumeRewardsSuccess[1, 2, 3, 4]"), settle());
        assertEquals("[FirebaseFunction_AddGift{appVersion=1.0, code=G, language=fr, os=android, playerId=p}, "
                + "FirebaseFunction_RegisterPlayer{playerId=p}, "
                + "FirebaseFunction_RegisterPlayer{language=fr, playerId=p, referrerId=r, timeZone=60}, "
                + "FirebaseFunction_EditPlayerInfo{playerId=p}, "
                + "FirebaseFunction_EditPlayerInfo{fcmToken=k, language=fr, playerId=q, referrerId=r, timeZone=60}, "
                + "FirebaseFunction_GetPlayerInfo{playerId=p}, FirebaseFunction_SendReward{playerId=p, reward=7}, "
                + "FirebaseFunction_ConsumeRewards{playerId=p}]", got.toString());
    }

    @Test
    public void serverErrorJsonGivesItsCodeAndMessage() {
        String[] error = {null};
        FirebaseFunctions.setServer((n, d) -> { throw new Exception(error[0]); });
        error[0] = "{\"code\":5,\"message\":\"not-found\"}";
        fails(() -> getPlayerInfo("p", 1, 2, 3), "not-found, 5");
        error[0] = "{\"code\":7}";
        fails(() -> getPlayerInfo("p", 1, 2, 3), "null, 7");
        error[0] = "{\"message\":\"internal\"}";
        fails(() -> getPlayerInfo("p", 1, 2, 3), "internal, 0");
    }

    @Test
    public void otherFailuresGiveTheGenericError() {
        fails(() -> getPlayerInfo("p", 1, 2, 3), ", 0");
        FirebaseFunctions.setServer((n, d) -> { throw new Exception("{\"status\":\"x\"}"); });
        fails(() -> getPlayerInfo("p", 1, 2, 3), ", 0");
    }

    @Test
    public void aResultThatIsNoMapOrHasNoResponseIsAnError() {
        FirebaseFunctions.setServer((n, d) -> "ok");
        fails(() -> sendReward("p", 1, 1, 2, 3), ", 0");
        FirebaseFunctions.setServer((n, d) -> singletonMap("reward", 1));
        fails(() -> sendReward("p", 1, 1, 2, 3), ", 0");
    }

    @Test
    public void aPlayerRecordWithoutIdIsAnError() {
        serve(emptyMap());
        fails(() -> registerPlayer("p", "r", "fr", 60, 1, 2, 3), ", 0");
    }

    @Test
    public void analyticsLogsScreenLevelsScoreAndCurrency() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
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
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), getFCMToken());
        assertNotNull(getFCMToken());
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onNewToken("tok");
        settle();
        assertEquals("tok", ShadowPlayerController.fcmToken);
        service.onMessageReceived(new RemoteMessage("Hello", singletonMap("giftcode", "G")));
        settle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(singletonList(singletonMap("giftcode", "G")), ShadowDeepLinkManager.notifications);
    }
}

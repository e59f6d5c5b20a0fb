/*
 * Checks the Google Play Games helpers of AndroidWrapper: sign-in at start, leaderboard scores,
 * the leaderboard and achievements dialog, and reporting and loading achievements. A signed-in
 * account is simulated by writing account fields to the google_sign_in preferences, and a call
 * made without such an account ends in the error callback with code 1. settle() returns every
 * native callback recorded so far, which is why later checks index further into the list.
 */
package com.braralin.hack;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.braralin.memoryleak.GameTest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.braralin.hack.AndroidWrapper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayGamesTest extends GameTest {
    /**
     * A null server auth code stores an account that does not count as authenticated.
     */
    void account(String code) {
        activity.getSharedPreferences("google_sign_in", 0).edit().putString("account_id", "a").putString("server_auth_code", code).commit();
    }

    AchievementsClient client() {
        return Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
    }

    /**
     * Takes the next activity started for a result and checks its request code.
     */
    IntentForResult started(int code) {
        IntentForResult i = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, i.requestCode);
        return i;
    }

    @Test
    public void initGameCenterSignsInSilentlyOrThroughTheSignInScreen() {
        // Without an account, initGameCenter reports nothing yet and starts the sign-in screen
        // with request code 9001.
        startGame();
        initGameCenter(1, 2, 3);
        settle();
        assertNull(last());
        // A result code of 0 from the sign-in screen gives the error with code 1.
        shadowOf(activity).receiveResult(started(9001).intent, 0, new Intent());
        assertEquals("GameCenterError[1, 3, 1]", settle().get(0));
        initGameCenter(4, 5, 6);
        settle();
        // A result of -1 with an account intent gives success, and the games client then draws its
        // popups over the game's root view.
        shadowOf(activity).receiveResult(started(9001).intent, -1, GoogleSignInResult.newResultIntent("a", "c"));
        assertEquals("GameCenterSuccess[4, 5]", settle().get(1));
        assertSame(activity.getRootView(), GamesClient.getViewForPopups(activity));
        Games.getGamesClient(activity, null).setViewForPopups(null);
        // With an account already stored, sign-in happens silently with no screen started, and the
        // popup view is set again after being cleared.
        initGameCenter(7, 8, 9);
        assertEquals("GameCenterSuccess[7, 8]", settle().get(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertSame(activity.getRootView(), GamesClient.getViewForPopups(activity));
    }

    @Test
    public void endlessScoreNeedsAnAccountWithServerAuthCode() {
        reportGameCenterEndlessScore(50, 1, 2, 3);
        settle();
        account(null);
        assertFalse(isGameCenterAuthenticated());
        reportGameCenterEndlessScore(50, 1, 2, 3);
        settle();
        account("c");
        assertTrue(isGameCenterAuthenticated());
        reportGameCenterEndlessScore(70, 4, 5, 6);
        // Both calls without a usable account fail. Once authenticated, only the score of 70 is
        // submitted to the endless leaderboard.
        assertEquals(Arrays.asList("GameCenterError[1, 3, 1]", "GameCenterError[1, 3, 1]", "GameCenterSuccess[4, 5]"), settle());
        assertEquals((Long) 70L, Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getSubmittedScore("YOUR_ENDLESS_LEADERBOARD_ID"));
    }

    @Test
    public void leaderboardDialogStartsLeaderboardsOrAchievements() {
        showGameCenterEndlessLeaderboard();
        settle();
        // Without an account no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        account("c");
        showGameCenterEndlessLeaderboard();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        int[] badges = {R.drawable.ic_play_games_badge_leaderboards_green, R.drawable.ic_play_games_badge_achievements_green};
        int[] names = {R.string.google_play_games_leaderboards, R.string.google_play_games_achievements};
        for (int i = 0; i < 2; i++) {
            // The positive button opens leaderboards and the negative one opens achievements, each
            // with its own badge. They start request codes 9002 and 9003.
            Button button = dialog.getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(activity.getString(names[i]), button.getText().toString());
            assertEquals(badges[i], shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
            button.performClick();
            settle();
            started(9002 + i);
        }
    }

    @Test
    public void achievementsUnlockOnlyWhenComplete() {
        reportGameCenterAchievements(Arrays.asList(new Achievement("a", 100)), 1, 2, 3);
        settle();
        account("c");
        reportGameCenterAchievements(Arrays.asList(new Achievement("a", 100), new Achievement("b", 99), new Achievement("c", 150)), 4, 5, 6);
        settle();
        // An empty achievement id makes this batch fail with code 0, yet d in the same batch is
        // still unlocked.
        reportGameCenterAchievements(Arrays.asList(new Achievement("", 100), new Achievement("d", 100)), 7, 8, 9);
        settle();
        reportGameCenterAchievements(Arrays.asList(new Achievement("e", 50)), 4, 5, 6);
        assertEquals(Arrays.asList("GameCenterError[1, 3, 1]", "GameCenterSuccess[4, 5]", "GameCenterError[7, 9, 0]", "GameCenterSuccess[4, 5]"), settle());
        String s = "";
        for (com.google.android.gms.games.achievement.Achievement a : client().load(false).getResult().get()) {
            s += a.getAchievementId() + a.getState();
        }
        // The loaded list holds a, c and d, each in state 0, so b at 99 and e at 50 are not
        // unlocked, while c at 150 is.
        assertEquals("a0c0d0", s);
    }

    @Test
    public void loadedAchievementsReachNativeCode() {
        loadGameCenterAchievements(1, 2, 3);
        assertEquals("GameCenterError[1, 3, 1]", settle().get(0));
        account("c");
        client().unlockImmediate("x");
        client().revealImmediate("y");
        loadGameCenterAchievements(1, 2, 3);
        // An unlocked achievement reaches native code as 100.0 and a revealed one as 0.0.
        assertEquals("GameCenterLoadAchievementsSuccess[1, 2, [[x, 100.0], [y, 0.0]]]", settle().get(1));
    }
}

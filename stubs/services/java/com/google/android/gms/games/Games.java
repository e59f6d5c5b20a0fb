// Stand-in for Google Play Games (not served here): each account's scores and achievements live in the app's SharedPreferences.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    /**
     * The account is ignored here, unlike Play Games, where the client acts for the given account.
     */
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient(activity.getApplicationContext());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(prefs(activity, account));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(prefs(activity, account));
    }

    private static SharedPreferences prefs(Activity activity, GoogleSignInAccount account) {
        return activity.getSharedPreferences("play_games_" + Uri.encode(account.getId()), Context.MODE_PRIVATE);
    }
}

// Stand-in for the Play Games leaderboards client (not served here): keeps the account's submitted scores.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences prefs;

    LeaderboardsClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void submitScore(String leaderboardId, long score) {
        // This stub overwrites with any score, even a lower one; Play Games keeps the best.
        prefs.edit().putLong("score:" + leaderboardId, score).commit();
    }

    // Read-back: the score last submitted to the leaderboard by this account, or null.
    public Long getSubmittedScore(String leaderboardId) {
        String key = "score:" + leaderboardId;
        return prefs.contains(key) ? prefs.getLong(key, 0) : null;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}

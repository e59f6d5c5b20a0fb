// Stand-in for the Play Games achievements client (not served here): keeps the state of each achievement the account touched.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AchievementsClient {
    private static final String KEY = "achievement:";
    private final SharedPreferences prefs;

    AchievementsClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public Task<Void> unlockImmediate(String id) {
        return advance(id, Achievement.STATE_UNLOCKED);
    }

    public Task<Void> revealImmediate(String id) {
        return advance(id, Achievement.STATE_REVEALED);
    }

    // States only move from hidden to revealed to unlocked; an empty id is refused.
    private Task<Void> advance(String id, int state) {
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Invalid achievement ID")));
        }
        synchronized (prefs) {
            if (prefs.getInt(KEY + id, Achievement.STATE_HIDDEN) > state) {
                prefs.edit().putInt(KEY + id, state).commit();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /**
     * forceReload is ignored, and the buffer lists only the achievements this account has revealed
     * or unlocked through this stub, sorted by id, unlike Play Games, which loads every
     * achievement the game defines.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs.getAll()).entrySet()) {
            if (entry.getKey().startsWith(KEY)) {
                achievements.add(new Achievement(entry.getKey().substring(KEY.length()), (Integer) entry.getValue()));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }
}

// Stand-in for the Google Mobile Ads rewarded video (not served here): a test ad answering on the main looper, with switches for failures.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * This is a concrete class, whereas the SDK's RewardedVideoAd is an interface. Nothing is fetched:
 * each load answers on the main looper with success unless a test switch says otherwise, and a
 * full show grants 10 "coins".
 */
public class RewardedVideoAd {
    private static final Integer NEVER_ANSWER = Integer.MIN_VALUE;

    private RewardedVideoAdListener listener;
    private Handler handler;
    private String adUnitId;
    private AdRequest lastRequest;
    private boolean loaded;
    private Integer nextLoadError;
    private boolean closeNextShowBeforeReward;
    private int loadCount;
    private int showCount;
    private int resumeCount;
    private int pauseCount;
    private int destroyCount;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        lastRequest = request;
        loadCount++;
        final Integer error = nextLoadError;
        nextLoadError = null;
        // A hang posts nothing, so no listener call follows and isLoaded keeps its earlier value;
        // an Integer.MIN_VALUE passed to failNextLoad hangs the same way.
        if (NEVER_ANSWER.equals(error)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(error);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showCount++;
        final boolean closeEarly = closeNextShowBeforeReward;
        closeNextShowBeforeReward = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                if (!closeEarly) {
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem("coins", 10));
                }
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Calls are only counted here, and no ad state is paused, resumed or released.
     */
    public void resume(Context context) {
        resumeCount++;
    }

    public void pause(Context context) {
        pauseCount++;
    }

    public void destroy(Context context) {
        destroyCount++;
    }

    private void post(Runnable runnable) {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    // Test hooks: each switch applies to the next loadAd / show only.
    public void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    public void hangNextLoad() {
        nextLoadError = NEVER_ANSWER;
    }

    public void closeNextShowBeforeReward() {
        closeNextShowBeforeReward = true;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public int getShowCount() {
        return showCount;
    }

    public int getResumeCount() {
        return resumeCount;
    }

    public int getPauseCount() {
        return pauseCount;
    }

    public int getDestroyCount() {
        return destroyCount;
    }

    // Clears switches, pending answers, the loaded state and the notes; the listener is kept.
    public void reset() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        adUnitId = null;
        lastRequest = null;
        loaded = false;
        nextLoadError = null;
        closeNextShowBeforeReward = false;
        loadCount = showCount = resumeCount = pauseCount = destroyCount = 0;
    }
}

// Stand-in for Twitter Kit's login client (not served here): starts the login screen for result and turns its result into a session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final int REQUEST_CODE = 140;
    public static final String ACTION_LOGIN = "com.twitter.sdk.android.core.identity.LOGIN";
    public static final String EXTRA_USER_NAME = "com.twitter.sdk.android.core.identity.USER_NAME";

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        String userName = data == null ? null : data.getStringExtra(EXTRA_USER_NAME);
        if (resultCode == Activity.RESULT_OK && userName != null) {
            // The session holds only the user name, without the auth token and user id that a
            // Twitter Kit session carries.
            TwitterSession session = new TwitterSession(userName);
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            pending.success(new Result<>(session));
        } else {
            pending.failure(new TwitterException("Authorization failed, result code " + resultCode));
        }
    }
}

// Stand-in for Twitter Kit's tweet composer screen (not served here): the Builder makes the intent that opens it.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {
    public static final String EXTRA_SESSION = "com.twitter.sdk.android.tweetcomposer.SESSION";
    public static final String EXTRA_TEXT = "com.twitter.sdk.android.tweetcomposer.TEXT";
    public static final String EXTRA_IMAGE_URI = "com.twitter.sdk.android.tweetcomposer.IMAGE_URI";

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * A null session is stored here and createIntent then builds the intent anyway, unlike
         * Twitter Kit, whose Builder throws when the session is missing.
         */
        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            return new Intent(context, ComposerActivity.class)
                    .putExtra(EXTRA_SESSION, session)
                    .putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_IMAGE_URI, image);
        }
    }
}

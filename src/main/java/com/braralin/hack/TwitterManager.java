/*
 * Builds a Twitter SDK configuration with debug-level logging, SDK debug mode off, and the app's
 * consumer key and secret, then initializes the SDK with it; MemoryLeak.onCreate calls this once.
 */
package com.braralin.hack;

import android.app.Application;
import android.util.Log;

import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class TwitterManager
{
	public static void initialize(Application context)
	{
		TwitterConfig config = new TwitterConfig.Builder(context)
				.logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(new TwitterAuthConfig(
						"YOUR_TWITTER_CONSUMER_KEY",				// Consumer key
						"YOUR_TWITTER_CONSUMER_SECRET"))	// Consumer secret
				.debug(false)
				.build();
		Twitter.initialize(config);
	}
}

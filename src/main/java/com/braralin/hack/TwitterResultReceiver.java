/*
 * Turns Twitter tweet-composer result broadcasts into AndroidWrapper calls, passing back the long
 * values stored by setup, which must run before a broadcast arrives. Success passes delegate, the
 * success value and context; failure and cancel pass delegate and their own value. Other actions
 * are ignored.
 */
package com.braralin.hack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TwitterResultReceiver extends BroadcastReceiver
{
	private long delegate;
	private long context;

	private long onSuccess;
	private long onCancel;
	private long onError;

	/**
	 * The arguments come in the order success, error, cancel, which differs from the order of the
	 * fields.
	 */
	public void setup(long theDelegate, long theContext, long theOnSuccess, long theOnError, long theOnCancel)
	{
		delegate = theDelegate;
		onSuccess = theOnSuccess;
		onCancel = theOnCancel;
		onError = theOnError;
		context = theContext;
	}

	@Override
	public void onReceive(Context broadcastContext, Intent intent)
	{
		if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction()))
		{
			AndroidWrapper.shareToTwitterSuccess(delegate, onSuccess, context);
		}
		else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction()))
		{
			AndroidWrapper.shareToTwitterError(delegate, onError);
		}
		else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction()))
		{
			AndroidWrapper.shareToTwitterCancel(delegate, onCancel);
		}
	}
}

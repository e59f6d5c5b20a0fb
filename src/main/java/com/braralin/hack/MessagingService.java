/*
 * Handles Firebase messaging events. New tokens are forwarded to PlayerController. For each
 * incoming message, the notification body is shown as a toast and the data map is passed on to
 * DeepLinkManager.
 */
package com.braralin.hack;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(final String token)
	{
		super.onNewToken(token);
		// The token is handed to AndroidWrapper.callback rather than set directly on the calling
		// thread.
		AndroidWrapper.callback(new Runnable() {
			public void run() {
				PlayerController.getInstance().setFCMToken(token);
			}
		});
	}

	/**
	 * Returns the token only if the instance-id task has already succeeded; it does not wait, so
	 * an unfinished task gives null.
	 */
	public static String getToken()
	{
		FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
		if (instance != null) {
			Task<InstanceIdResult> task = instance.getInstanceId();
			if (task.isSuccessful()) {
				return task.getResult().getToken();
			}
		}
		return null;
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);

		final RemoteMessage.Notification notification = message.getNotification();
		if (notification != null) {
			// Toasts must be shown from the main looper, hence the post.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
						notification.getBody(), Toast.LENGTH_LONG).show();
				}
			});
		}
		if (message.getData() != null) {
			DeepLinkManager.getInstance().processNotification(message.getData());
		}
	}
}

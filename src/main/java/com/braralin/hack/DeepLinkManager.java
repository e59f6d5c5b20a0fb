/*
 * Exposes native share-text and deep-link routines as a singleton, with lower-case Java wrappers
 * over the native methods. Query and notification processing are not run directly; they are handed
 * to AndroidWrapper.callback as runnables, so the native code runs wherever that wrapper schedules
 * them.
 */
package com.braralin.hack;

import com.braralin.cdoengine.Base;

import java.util.Map;

public class DeepLinkManager
{
	static {
		// Loading the library in the static initializer binds the native methods before the
		// singleton can call them.
		System.loadLibrary("hack");
    }

	private static final DeepLinkManager deepLinkManagerInstance = new DeepLinkManager();
	public static DeepLinkManager getInstance() {
		return deepLinkManagerInstance;
	}

	private DeepLinkManager() {}
	public native void InitPushNotifications();
	public void initPushNotifications() {
		InitPushNotifications();
	}
	public native String GetShareHtmlText(String link);
	public String getShareHtmlText(String link) {
		return GetShareHtmlText(link);
	}
	public native String GetShareUrl(String link);
	public String getShareUrl(String link) {
		return GetShareUrl(link);
	}
	public native String GetShareText(String link);
	public String getShareText(String link) {
		return GetShareText(link);
	}
	public native String GetShareLevelText();
	public String getShareLevelText() {
		return GetShareLevelText();
	}
	public native void ProcessUrlQuery(String query);
	public void processUrlQuery(final String query)
	{
		AndroidWrapper.callback(new Runnable() {
			@Override
			public void run() {
				ProcessUrlQuery(query);
			}
		});
	}
	public native void ProcessNotification(long notification);
	public void processNotification(final Map<String, String> notification)
	{
		AndroidWrapper.callback(new Runnable() {
			@Override
			public void run() {
				// The map becomes a native dictionary inside the runnable and is freed right after
				// ProcessNotification returns, so native code must not keep the handle.
				long dictionary = Base.toDictionary(notification);
				ProcessNotification(dictionary);
				Base.freeDictionary(dictionary);
			}
		});
	}
}

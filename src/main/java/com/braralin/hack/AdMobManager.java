/*
 * Runs one rewarded-video ad at a time for native callers and reports the outcome back through
 * AndroidWrapper, using the native handles stored in a Request. loadRequest stores the request,
 * starts a load with consent extras from buildRequest and arms a ten-second timeout; the listener
 * callbacks then send load, success or stop notifications. currentRequest, handler and timeout are
 * shared state, and whichever path finishes the request (timeout, failed load or ad closed) clears
 * currentRequest so the next request can start. getInstance must run before loadRequest so that
 * context and the listener are set.
 */
package com.braralin.hack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.braralin.cdoengine.Locale;
import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ironsource.mediationsdk.IronSource;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleConsent;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.warren.Vungle;

public class AdMobManager implements RewardedVideoAdListener
{
	/**
	 * Carries the placement id plus opaque native handles that are passed unchanged to
	 * AndroidWrapper; rewarded records whether onRewarded fired before the ad closed.
	 */
	static public class Request
	{
		String placementId = null;
		boolean rewarded = false;
		long delegate = 0;
		long onLoad = 0;
		long onSuccess = 0;
		long onStop = 0;
		long context = 0;

		public Request(String placementId,
			long delegate, long onLoad, long onSuccess, long onStop, long context)
		{
			this.placementId = placementId;
			this.rewarded = false;
			this.delegate = delegate;
			this.onLoad = onLoad;
			this.onSuccess = onSuccess;
			this.onStop = onStop;
			this.context = context;
		}

		public boolean isRewarded() {
			return rewarded;
		}

		public void setRewarded(boolean rewarded) {
			this.rewarded = rewarded;
		}
	}

	/**
	 * Created eagerly; its context stays null until getInstance supplies one.
	 */
	private static AdMobManager instance = new AdMobManager();

	/**
	 * Each call replaces the stored context and re-registers this instance as the listener on that
	 * context's rewarded-video object, so every later call uses the last caller's context.
	 */
	public static AdMobManager getInstance(Context context)
	{
		instance.context = context;
		MobileAds.getRewardedVideoAdInstance(context).setRewardedVideoAdListener(instance);
		return instance;
	}

	Context context = null;
	Request currentRequest = null;
	Handler handler = null;
	Runnable timeout = null;

	private AdMobManager()
	{
	}

	/**
	 * Reads per-network consent flags from the default shared preferences, each counting as
	 * consent (true) when unset. It pushes them into the network SDKs' global settings and returns
	 * an ad request carrying the extras bundles. Many of these calls set static SDK state, so they
	 * also hold for any later request.
	 */
	static public AdRequest buildRequest(final Context context) {
		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(context);

		Bundle admobExtras = new Bundle();
		// The value is the inverse of consent: a true admob_consent gives "0" and a false one
		// gives "1".
		admobExtras.putString(
			"npa",
			sharedPref.getBoolean("admob_consent", true) ? "0" : "1");
		AdColonyBundleBuilder.setGdprConsentString(
			sharedPref.getBoolean("adcolony_consent", true) ? "1" : "0");
		AdColonyBundleBuilder.setGdprRequired(
			Locale.getInstance().isGDPR());
		AdColonyBundleBuilder.setUserId("android_id");
		AdColonyBundleBuilder.setShowPrePopup(false);
		AdColonyBundleBuilder.setShowPostPopup(false);
		AppLovinPrivacySettings.setHasUserConsent(
			sharedPref.getBoolean("applovin_consent", true), context);
		Chartboost.setPIDataUseConsent(context,
			sharedPref.getBoolean("chartboost_consent", true)
			? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
			: Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
		IronSource.setConsent(
			sharedPref.getBoolean("ironsource_consent", true));
		Tapjoy.setUserConsent(
			sharedPref.getBoolean("tapjoy_consent", true) ? "1" : "0");
		MetaData unityMetaData = new MetaData(context);
		unityMetaData.set("gdpr.consent", sharedPref.getBoolean("unityads_consent", true));
		unityMetaData.commit();
		VungleConsent.updateConsentStatus(
			sharedPref.getBoolean("vungle_consent", true) ?
			Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
		final String[] vunglePlacements = { "REWARD-9841642" };
		Bundle vungleExtras = new VungleExtrasBuilder(vunglePlacements)
			.setSoundEnabled(true)
			.build();

		return new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, admobExtras)
			.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
			.addNetworkExtrasBundle(VungleAdapter.class, vungleExtras)
			.build();
	}

	/**
	 * Only one request may be pending. A second call while currentRequest is set is rejected at
	 * once with a stop notification on the new request's own callbacks, and the pending request is
	 * left untouched.
	 */
	public void loadRequest(final Request request)
	{
		if (currentRequest != null)
		{
			AndroidWrapper.adMobNotifyStop(
				request.delegate, request.onStop, request.context,
				Locale.getInstance().getLocalizedString(
					"PopUp_RewardedVideoPendingRequestMsg", null, null));
			return;
		}

		currentRequest = request;
		MobileAds.getRewardedVideoAdInstance(context).loadAd(request.placementId, buildRequest(context));
		// The timeout is posted to the main looper, whatever thread calls loadRequest.
		handler = new Handler(context.getMainLooper());
		timeout = new Runnable()
		{
			@Override
			public void run() {
				// Reports a stop only if no callback has already cleared the request, then resets
				// all shared state so a new load can begin.
				if (currentRequest != null)
				{
					AndroidWrapper.adMobNotifyStop(
						currentRequest.delegate, currentRequest.onStop, currentRequest.context,
						Locale.getInstance().getLocalizedString(
							"PopUp_RewardedVideoTimeoutMsg", null, null));
				}
				currentRequest = null;
				timeout = null;
				handler = null;
			}
		};
		// 10000 ms: if neither onRewardedVideoAdLoaded nor onRewardedVideoAdFailedToLoad cancels
		// it within ten seconds, the request is abandoned with the timeout message.
		handler.postDelayed(timeout, 10000);
	}

	/**
	 * These lifecycle forwards use the stored context, so getInstance must have set it first.
	 */
	public void onResume()
	{
		MobileAds.getRewardedVideoAdInstance(context).resume(context);
	}

	public void onPause()
	{
		MobileAds.getRewardedVideoAdInstance(context).pause(context);
	}

	public void onDestroy()
	{
		MobileAds.getRewardedVideoAdInstance(context).destroy(context);
	}

	/**
	 * Sends the success notification, then marks the request rewarded; onRewardedVideoAdClosed
	 * later reads that flag to choose its message.
	 */
	@Override
	public void onRewarded(RewardItem reward)
	{
		if (currentRequest != null)
		{
			AndroidWrapper.adMobNotifySuccess(
				currentRequest.delegate, currentRequest.onSuccess, currentRequest.context);
			currentRequest.setRewarded(true);
		}
	}

	/**
	 * Left-application, opened, started and completed events need no action; reward and close
	 * carry the outcome.
	 */
	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdClosed()
	{
		// A null message means a normal finish after the reward; otherwise the localized
		// close-before-reward text is passed. Clearing currentRequest afterwards frees the manager
		// for the next loadRequest.
		if (currentRequest != null)
		{
			AndroidWrapper.adMobNotifyStop(
				currentRequest.delegate, currentRequest.onStop, currentRequest.context,
				currentRequest.isRewarded() ? null :
				Locale.getInstance().getLocalizedString(
					"PopUp_RewardedVideoCloseBeforeRewardMsg", null, null));
		}
		currentRequest = null;
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode)
	{
		if (currentRequest != null)
		{
			String reason;
			// Maps the AdRequest error code to a fixed English reason; any other code, for example
			// 7, becomes "Unknown error: 7.".
			switch (errorCode)
			{
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					reason = "Internal error.";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					reason = "The ad request is invalid.";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					reason = "There was an error loading data from the network.";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					reason = "The ad request was successful, but no ad was returned.";
					break;
				default:
					reason = "Unknown error: " + errorCode + ".";
					break;
			}
			AndroidWrapper.adMobNotifyStop(
				currentRequest.delegate, currentRequest.onStop, currentRequest.context, reason);
		}
		// The pending timeout is cancelled, so it cannot stop a later request.
		if (timeout != null)
		{
			handler.removeCallbacks(timeout);
			timeout = null;
			handler = null;
		}
		currentRequest = null;
	}

	@Override
	public void onRewardedVideoAdLoaded()
	{
		// A load that arrives after the timeout has cleared the request is ignored, and the ad is
		// not shown.
		if (currentRequest == null)
			return;

		// Once the timeout is cancelled, the request no longer ends by timeout; a later callback
		// must clear it.
		if (timeout != null)
		{
			handler.removeCallbacks(timeout);
			timeout = null;
			handler = null;
		}

		// The native load callback fires before the ad is shown, and the show is skipped if the
		// SDK reports the ad as not loaded.
		AndroidWrapper.adMobNotifyLoad(
			currentRequest.delegate, currentRequest.onLoad, currentRequest.context);
		if (MobileAds.getRewardedVideoAdInstance(context).isLoaded()) {
			MobileAds.getRewardedVideoAdInstance(context).show();
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}

	@Override
	public void onRewardedVideoCompleted() {
	}
}

/*
 * A multidex Application that sets up app-wide services when the process starts: Adjust tracking
 * in the production environment, lifecycle callbacks that forward activity resume and pause to
 * Adjust, registration with AndroidWrapper as billing holder, and Twitter SDK init. It owns a
 * Checkout Billing object whose configuration supplies the Play license public key and a
 * PurchasesManager verifier built from that key. AndroidWrapper reaches this object through
 * getBilling once onCreate has registered it. onTerminate removes the registration and clears the
 * self-reference.
 */
package com.braralin.memoryleak;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.braralin.hack.AndroidWrapper;
import com.braralin.hack.PurchasesManager;
import com.braralin.hack.TwitterManager;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

public class MemoryLeak extends MultiDexApplication implements AndroidWrapper.BillingHolder
{
	MemoryLeak memoryLeak;

	/**
	 * Created by a field initializer, so it exists before onCreate runs. getPurchaseVerifier reads
	 * getPublicKey, so the verifier and the configuration share one key.
	 */
	private final Billing billing = new Billing(this, new Billing.DefaultConfiguration()
	{
		@Nonnull
		@Override
		public PurchaseVerifier getPurchaseVerifier()
		{
			return new PurchasesManager.PurchaseVerifier(getPublicKey());
		}

		@Nonnull
		@Override
		public String getPublicKey()
		{
			return "YOUR_GOOGLE_PLAY_LICENSE_PUBLIC_KEY";
		}
	});

	MemoryLeak getInstance()
	{
		return memoryLeak;
	}

	@Override
	public Billing getBilling()
	{
		return billing;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		memoryLeak = this;

		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = "production";

		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		// Placeholder app secret values
		config.setAppSecret(0L, 0L, 0L, 0L, 0L);
		Adjust.onCreate(config);
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

		AndroidWrapper.setBillingHolder(this);
		TwitterManager.initialize(this);
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		AndroidWrapper.setBillingHolder(null);
		memoryLeak = null;
	}

	/**
	 * Forwards only resume and pause of every activity to Adjust; the other callbacks do nothing.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			Adjust.onPause();
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}

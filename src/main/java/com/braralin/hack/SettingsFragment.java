/*
 * Builds a settings screen from one of two preference XML resources, picked by whether the engine
 * locale reports GDPR, and keeps groups of consent switches in step with a parent switch per
 * group. A static child-to-parent key map links each child switch to its parent. onCreate fills
 * the map once, then registers the fragment as change listener on every mapped switch found on the
 * loaded screen. onPreferenceChange uses the map either to push a parent's new value down to its
 * children or to recompute a parent from its children. The list is wrapped in a layout that paints
 * the theme background, and preference-click URIs get tokens in their query filled in.
 */
package com.braralin.hack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.braralin.cdoengine.Locale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
	/**
	 * Maps each child switch key to its parent switch key. Several children share one parent, so a
	 * parent's children are found by scanning values. The map is static, so it is shared by every
	 * instance and filled at most once per process.
	 */
	private static Map<String, String> sParentMap = new HashMap<>();

	/**
	 * Scans every entry and returns the keys whose parent equals parentKey, in HashMap order,
	 * which is unspecified. For example, "global_analytics_consent" yields its two analytics keys.
	 * A key that is nobody's parent, including any child key, yields an empty list;
	 * onPreferenceChange relies on that to tell parents from children.
	 */
	static List<String> getChildren(String parentKey)
	{
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, String> child : sParentMap.entrySet())
		{
			if (child.getValue().equals(parentKey))
			{
				result.add(child.getKey());
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The map is filled only while empty, so later fragment instances reuse the entries
		// already present.
		if (sParentMap.isEmpty())
		{
			sParentMap.put("admob_consent", "global_advertising_consent");
			sParentMap.put("adcolony_consent", "global_advertising_consent");
			sParentMap.put("applovin_consent", "global_advertising_consent");
			sParentMap.put("chartboost_consent", "global_advertising_consent");
			sParentMap.put("facebookads_consent", "global_advertising_consent");
			sParentMap.put("ironsource_consent", "global_advertising_consent");
			sParentMap.put("mopub_consent", "global_advertising_consent");
			sParentMap.put("tapjoy_consent", "global_advertising_consent");
			sParentMap.put("unityads_consent", "global_advertising_consent");
			sParentMap.put("vungle_consent", "global_advertising_consent");
			sParentMap.put("crashlytics_consent", "global_analytics_consent");
			sParentMap.put("firebase_consent", "global_analytics_consent");
			sParentMap.put("facebook_consent", "global_socialnetworks_consent");
			sParentMap.put("twitter_consent", "global_socialnetworks_consent");
		}

		// Locale is the engine class imported from cdoengine, not java.util.Locale.
		addPreferencesFromResource(Locale.getInstance().isGDPR() ? R.xml.preferences_gdpr : R.xml.preferences);

		// A "key" argument naming a nested PreferenceScreen makes that screen the root, so one
		// fragment class can show a sub-page. A key that is not found, or is not a screen, leaves
		// the full hierarchy in place.
		if (getArguments() != null)
		{
			String preferenceKey = getArguments().getString("key", null);
			if (preferenceKey != null)
			{
				Preference preference = findPreference(preferenceKey);
				if (preference instanceof PreferenceScreen)
				{
					setPreferenceScreen((PreferenceScreen) preference);
				}
			}
		}

		// This runs after setPreferenceScreen, and findPreference searches the current root, so on
		// a sub-page only the switches inside it get the listener. Keys missing from the loaded
		// XML return null and are skipped. A parent is set once per child, and each call just
		// stores the same listener again.
		for (Map.Entry<String, String> child : sParentMap.entrySet())
		{
			Preference childPreference = findPreference(child.getKey());
			Preference parentPreference = findPreference(child.getValue());

			if (childPreference != null)
			{
				childPreference.setOnPreferenceChangeListener(this);
			}
			if (parentPreference != null)
			{
				parentPreference.setOnPreferenceChangeListener(this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		// The stock list view fills a SettingsLayout, so the returned view gets the theme's window
		// background.
		SettingsLayout layout = new SettingsLayout(getActivity());
		layout.addView(super.onCreateView(inflater, container, savedInstanceState),
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return layout;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The title comes from the "title" argument. It falls back to the about string when that
		// argument is absent or when there are no arguments at all.
		if (getArguments() != null)
		{
			String title = getArguments().getString("title",
					getActivity().getResources().getString(R.string.about));
			getActivity().setTitle(title);
		}
		else
		{
			getActivity().setTitle(getActivity().getResources().getString(R.string.about));
		}
	}

	/**
	 * A FrameLayout whose every constructor paints it with the theme's windowBackground and which
	 * can report and set its position as a fraction of its own size.
	 */
	static class SettingsLayout extends FrameLayout
	{
		void initBackground()
		{
			TypedValue typedValue = new TypedValue();
			// With resolveRefs true, references are followed. A color literal (type inside the
			// color int range) is applied directly; anything else has its resourceId loaded as a
			// drawable.
			getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
					typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
			{
				setBackgroundColor(typedValue.data);
			}
			else
			{
				setBackground(getContext().getResources().getDrawable(typedValue.resourceId));
			}
		}

		public SettingsLayout(@NonNull Context context)
		{
			super(context);
			initBackground();
		}

		public SettingsLayout(@NonNull Context context, @Nullable AttributeSet attrs)
		{
			super(context, attrs);
			initBackground();
		}

		public SettingsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
			initBackground();
		}

		public SettingsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
							  int defStyleRes)
		{
			super(context, attrs, defStyleAttr, defStyleRes);
			initBackground();
		}

		/**
		 * X divided by width. For example, width 1080 and X 540 give 0.5, and setXFraction(1.0)
		 * moves the view one full width to the right. Before layout the width is 0, so the getter
		 * returns 0 and the setter moves the view to 0 instead of dividing by zero.
		 */
		public float getXFraction()
		{
			final int width = getWidth();
			return (width > 0) ? (getX() / width) : 0;
		}

		public void setXFraction(float fraction)
		{
			final int width = getWidth();
			setX((width > 0) ? (fraction * width) : 0);
		}

		public float getYFraction()
		{
			final int height = getHeight();
			return (height > 0) ? (getY() / height) : 0;
		}

		public void setYFraction(float fraction)
		{
			final int height = getHeight();
			setY((height > 0) ? (fraction * height) : 0);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Only preferences that carry an intent are handled, and that intent is changed in place
		// before super launches it.
		Intent intent = preference.getIntent();
		if (intent != null)
		{
			Uri uri = intent.getData();

			// Tokens are replaced in the encoded query, and each value is passed through
			// Uri.encode first, so a label like "My Game" goes in as "My%20Game". The query is
			// non-null, so the URI contains a '?', and the base is everything before it.
			String query = uri.getEncodedQuery();
			if (null != query)
			{
				String uriStr = uri.toString();
				String baseUriStr = uriStr.substring(0, uriStr.indexOf('?'));

				boolean querySubstituted = false;
				if (query.contains("${APPLICATION_NAME}"))
				{
					ApplicationInfo info = getActivity().getApplicationInfo();
					query = query.replace("${APPLICATION_NAME}", Uri.encode(
							getActivity().getPackageManager().getApplicationLabel(info).toString()));
					querySubstituted = true;
				}

				if (query.contains("${VERSION_NAME}"))
				{
					query = query.replace("${VERSION_NAME}", Uri.encode(AndroidWrapper.getAppVersion()));
					querySubstituted = true;
				}

				// The data is replaced only when a token was found. Because this is the
				// preference's own intent, later clicks find the tokens already gone.
				if (querySubstituted)
				{
					intent.setData(Uri.parse(baseUriStr + "?" + query));
				}
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue)
	{
		// A key that has children is handled as a parent; otherwise a key present in the map is
		// handled as a child; any other key is ignored. Returning true accepts every change, so
		// the switch stores newValue. The Boolean cast assumes every mapped preference is a
		// switch.
		String preferenceKey = preference.getKey();

		List<String> childPreferenceKeys = getChildren(preferenceKey);
		String parentPreferenceKey = sParentMap.get(preferenceKey);

		if (!childPreferenceKeys.isEmpty())
		{
			processParentSwitch(childPreferenceKeys, (Boolean) newValue);
		}
		else if (parentPreferenceKey != null)
		{
			processChildSwitch(preferenceKey, parentPreferenceKey, (Boolean) newValue);
		}
		return true;
	}

	private void processChildSwitch(String preferenceKey, String parentPreferenceKey, boolean isChecked)
	{
		// At the time of the change, the new value is not yet stored. The changed child is
		// therefore skipped and isChecked is used for it instead. Keys absent from the loaded
		// screen are skipped, as in onCreate.
		boolean allSwitchedOn = isChecked;
		// The parent ends up checked only when the new value is true and every other sibling on
		// screen is already checked. Unchecking any child unchecks the parent without scanning;
		// checking the last unchecked child checks it.
		if (allSwitchedOn)
		{
			for (String key : getChildren(parentPreferenceKey))
			{
				if (preferenceKey.equals(key))
				{
					continue;
				}
				SwitchPreference sibling = (SwitchPreference) findPreference(key);
				if (sibling != null && !sibling.isChecked())
				{
					allSwitchedOn = false;
					break;
				}
			}
		}

		SwitchPreference parent = (SwitchPreference) findPreference(parentPreferenceKey);
		if (parent != null)
		{
			// Calling setChecked directly does not invoke the change listener, so updating the
			// parent does not cascade back down to its children.
			parent.setChecked(allSwitchedOn);
		}
	}

	/**
	 * Gives each child found on screen the parent's new value. Because setChecked does not call
	 * the listener, the children do not recompute the parent.
	 */
	private void processParentSwitch(List<String> childPreferenceKeys, boolean isChecked)
	{
		for (String key : childPreferenceKeys)
		{
			SwitchPreference child = (SwitchPreference) findPreference(key);
			if (child != null)
			{
				child.setChecked(isChecked);
			}
		}
	}
}

/*
 * Shows SettingsFragment as the whole content of the activity. When a preference names a fragment,
 * that fragment is created by class name, given the preference's key and title as arguments, and
 * swapped in with slide animations on the back stack.
 */
package com.braralin.hack;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsActivity extends Activity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
    {
        PreferenceFragment fragment = null;

        try
        {
            // The named class must be a PreferenceFragment with a public no-argument constructor.
            fragment = (PreferenceFragment) Class.forName(pref.getFragment()).newInstance();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }

        // Passes the preference's key and title in the arguments, under "key" and "title".
        Bundle args = new Bundle();

        args.putString("key", pref.getKey());
        args.putString("title", pref.getTitle().toString());

        fragment.setArguments(args);

        // Adding the transaction to the back stack lets Back return to the previous screen, using
        // the reverse slide animations.
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.animator.enter_from_right,
                        R.animator.exit_to_left,
                        R.animator.enter_from_left,
                        R.animator.exit_to_right)
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();

        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}

/*
 * A settings screen built from an XML preference resource and shown inside a reserved container
 * view of the activity. showSettings makes the container visible and puts a new instance in it
 * under a fixed tag; hideSettings finds it by that tag, removes it and hides the container. On
 * resume it drops the sign-out entry, and the remove-ads entry when neither user flag is set.
 */
package com.torderen.tangram.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torderen.AbGActivity;
import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram2.R;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
        try {
            Preference prefGoogleSignOut = findPreference(getString(R.string.prefSignOutGoogleGames));
            PreferenceCategory otherCategory = (PreferenceCategory) findPreference(getString(R.string.prefsCategoryOther));
            // The sign-out entry is removed from the other category on every resume.
            otherCategory.removePreference(prefGoogleSignOut);

            // The purchase entry stays only when one of the two flags is set.
            if (!AbGActivity.legacyUserFlag && !AbGActivity.adsEnabled) {
                //ads are disabled
                Preference prefRemoveAdsPurchase = findPreference(getString(R.string.prefRemoveAdsButton));
                PreferenceCategory ct = (PreferenceCategory) findPreference(getString(R.string.prefsCategoryOther));
                ct.removePreference(prefRemoveAdsPurchase);
            }
        }
        catch(Exception e){}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {
            if (GameResources.getInstance().isTablet) {
                if (view != null) {
                    ListView lv = (ListView) view.findViewById(android.R.id.list);
                    float scale = GameResources.getInstance().densityScale;
                    // On tablets the list gets density-scaled padding: at a scale of 2 this is 80
                    // px left and right and 150 px top and bottom.
                    lv.setPadding((int) (40 * scale), (int) (75 * scale), (int) (40 * scale), (int) (75 * scale));
                }
            }
        } catch(Exception e) {
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);

        return view;
    }

    /** Changes the overlay to show settings instead! */
    public static void showSettings(final GameContext c) {
        c.getActivity().findViewById(R.id.layouForSettingsFragment).setVisibility(View.VISIBLE);
        FragmentTransaction ft = c.getActivity().getFragmentManager().beginTransaction();
        // The tag must match the one hideSettings looks up, or the fragment cannot be found to
        // remove it.
        ft.replace(R.id.layouForSettingsFragment, new SettingsFragment(), "settingsFragmentTag");
        ft.commit();
    }

    /** Removes the settings fragment if it is shown; returns whether it was removed */
    public static boolean hideSettings(final GameContext c) {
        final FragmentManager fragmentManager = c.getActivity().getFragmentManager();
        final Fragment f = fragmentManager.findFragmentByTag("settingsFragmentTag");
        boolean backHandled = false;
        if (f != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(f);
            transaction.commit();
            c.getActivity().findViewById(R.id.layouForSettingsFragment).setVisibility(View.GONE);
            backHandled = true;
        }
        // False means no settings fragment was found, so the caller's back press is left
        // unhandled.
        return backHandled;
    }
}

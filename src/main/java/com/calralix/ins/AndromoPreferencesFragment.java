/*
 * Preference fragment that adds one empty public method, a().
 */
package com.calralix.ins;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    public final void a() {

    }

}

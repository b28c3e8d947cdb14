// Stand-in for the support library's preference-v7 PreferenceFragmentCompat, which no registry
// serves: just what AndromoPreferencesFragment needs, on the real support Fragment.
package android.support.v7.preference;

import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
}

/*
 * Shows the preference screen from R.xml.preferences, pads its list, and keeps the emailAddress
 * preference's summary equal to its value. bindSummary registers this fragment as the change
 * listener and calls it once with the stored string. After that, each change updates the summary
 * and, because the listener returns true, is accepted.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.caltedor.meescan.c84026941.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Default shared preferences, read through the application context when the fragment is
     * constructed.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getContext());

    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        // Trigger the listener immediately with the preference's current value
        onPreferenceChange(preference,
                prefs.getString(preference.getKey(), ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        bindSummary(findPreference("emailAddress"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The list padding is applied only when the superclass returned a view.
        if (root != null){
            ListView list = (ListView) root.findViewById(android.R.id.list);
            int paddingH = getResources().getDimensionPixelSize(R.dimen.settings_horizontal_padding);
            int paddingV = getResources().getDimensionPixelSize(R.dimen.settings_vertical_padding);
            list.setPadding(paddingH, paddingV, paddingH, paddingV);
        }
        return root;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        preference.setSummary(value.toString());
        return true;
    }
}

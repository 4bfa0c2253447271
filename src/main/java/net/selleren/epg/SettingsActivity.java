/*
 * Hosts the preference screen from R.xml.preferences in a fragment that fills the activity's
 * content view, with an up arrow in the action bar. Up and back both leave through onBackPressed,
 * which also starts MainActivity.
 */
package net.selleren.epg;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the "theme" and "page" preferences. MainActivity finished when it opened this screen, so
 * leaving it starts MainActivity again, which applies them.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment in place of a layout, so no
        // setContentView call is needed.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing up through back gives both exits the same MainActivity restart.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Started after this screen finishes, so the main screen is created anew.
        startActivity(new Intent(this, MainActivity.class));
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}

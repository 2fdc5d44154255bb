/*
 * Shows the app's preference screen in a fragment and reports back to the calling activity through
 * result extras. The fragment loads the preferences from XML and makes the two card-height sliders
 * show their chosen value in their titles. Clicking the theme, sort or text-size preference marks
 * the result intent with a boolean extra keyed by one of the two constants below. The caller is
 * expected to read those keys to recreate itself or re-sort.
 */
package com.evlarix.v05

import android.app.Activity
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

// определим коды возврата
const val arcRecreate = "Activity_Result_Command_recreate"
const val arcResort = "Activity_Result_Command_resort"

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding one only when none is present keeps a second copy from stacking over it.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
        }
        setupActionBar()
    }

    // work with toolbar
    private fun setupActionBar() {
        supportActionBar?.setTitle(R.string.ni_settings)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The item still falls through to super, so this returns whatever the base class
                // reports.
                finish() // close this activity
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
            // used for cardHeight preferences
            setupSeekBar(R.string.cardHeightSmall, R.string.cardHeightSmall_title, getString(R.string.cardHeightSmall_min).toInt())
            // Each minimum string must parse as an integer, or toInt throws while the screen is
            // created.
            setupSeekBar(R.string.cardHeightLarge, R.string.cardHeightLarge_title, getString(R.string.cardHeightLarge_min).toInt())
        }

        // пробросим OnPreferenceChangeListener для cardHeightXXX чтобы увидеть измеенние значений
        private fun setupSeekBar (preferenceKeyID: Int, preferenceTitleID: Int, realMin: Int) {
            val seekbarPref = findPreference(getString(preferenceKeyID))
            seekbarPref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    // The title shows the stored slider value plus realMin, e.g. slider 20 with
                    // minimum 40 gives "title  ...  60". It is set only after a change, not when
                    // the screen opens. Returning true lets the new value be saved.
                    seekbarPref.title = getString(preferenceTitleID) + "  ...  " + (newValue.toString().toInt() + realMin)
                    return true
                }
            }
        }

        // при нажатии в окне с настройками
        private fun sendBackCommand(aCommand: String) {
            // The extra is added to the activity's own launching intent, so extras from earlier
            // clicks stay in the result and both commands can be returned together.
            activity.setResult(Activity.RESULT_OK, activity.intent.putExtra(aCommand, true))
        }
        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference?): Boolean {
            //сообщить родительскому активити что надо перезапустить эту активити для применения настроек
            when (preference?.key) {
                // The command is sent on a click of the preference, whether or not its value then
                // changes.
                getString(R.string.theme_preference) -> sendBackCommand(arcRecreate)
                getString(R.string.sort_preferences) -> sendBackCommand(arcResort)
                getString(R.string.textSize_preference) -> sendBackCommand(arcRecreate)
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }
    }
}

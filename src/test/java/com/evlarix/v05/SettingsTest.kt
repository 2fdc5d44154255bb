/*
 * Robolectric tests of SettingsActivity, opened from the drawer: list choices, the text size, the
 * card-height bar, and the help screen. Settings are changed through the PreferenceFragment's own
 * click path and the framework dialogs it opens. The effect is then checked on a MainActivity
 * after it returns or restarts.
 */
package com.evlarix.v05

import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.util.TypedValue
import android.view.KeyEvent
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun MainActivity.settingsScreen(): Started<SettingsActivity> {
        drawer(R.id.ni_settings)
        return started(SettingsActivity::class.java)
    }

    private fun SettingsActivity.fragment() = fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    /** Taps the setting at this place of the screen's list, as the user would. */
    private fun SettingsActivity.tap(position: Int) {
        // onItemClick with null views is enough for the preference at that position to open its
        // dialog.
        fragment().preferenceScreen.onItemClick(null, null, position, 0)
        idle()
    }

    private fun frameworkDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun themeSortAndTextSizeApplyOnReturn() {
        // The controller is kept because MainActivity recreates itself on the returned result, and
        // the test must fetch the new instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val settings = main.settingsScreen()
        // Positions 0, 1 and 2 are the theme, sort and text-size preferences. Item 1 picks the
        // second entry of each list.
        settings.activity.tap(0)
        frameworkDialog().listView.performItemClick(null, 1, 0)
        settings.activity.tap(1)
        frameworkDialog().listView.performItemClick(null, 1, 0)
        settings.activity.tap(2)
        (settings.activity.fragment().findPreference("textSize") as EditTextPreference).editText.setText("20")
        frameworkDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settings.activity.onBackPressed()
        settings.returnResult()

        val recreated = controller.get()
        // A new instance shows that the main screen was recreated in order to apply the theme.
        assertNotSame(main, recreated)
        assertEquals(R.style.AppTheme_dark, recreated.themeResId)
        // The second sort entry gives the same order as sort code 1 in the list tests.
        assertEquals(listOf("Welcome", "Shopping list", "Dentist", "About cards"), recreated.titles())
        // The entered value is in sp and is compared as pixels at the test display's density.
        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, recreated.resources.displayMetrics)
        assertEquals(textSize, recreated.row("Welcome").findViewById<TextView>(R.id.tv_card).textSize)
    }

    @Test
    fun cardHeightBarShowsItsValueAndSizesTheCards() {
        val settings = startMain().settingsScreen().activity
        val bar = settings.fragment().findPreference("cardHeightSmall")
        val seekBar = bar.getView(null, settings.fragment().view!!.findViewById<ListView>(android.R.id.list)).find(SeekBar::class.java)!!
        // One step right moves the bar to 80, and the title shows the value after a fixed
        // separator.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("Small card height (dp)  ...  80", bar.title)

        val main = startMain()
        // A fresh main screen sizes the small card bodies from the new value.
        assertEquals(main.dpToPx(80), main.cardRows().first().findViewById<RelativeLayout>(R.id.body_holder).layoutParams.height)
    }

    @Test
    fun helpOpensFromTheDrawer() {
        val main = startMain()
        main.drawer(R.id.ni_help)
        // The drawer starts help without asking for a result, so it is built from the plain
        // started intent.
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(main.getString(R.string.help_text), help.findViewById<TextView>(R.id.tv_help).text.toString())
    }
}

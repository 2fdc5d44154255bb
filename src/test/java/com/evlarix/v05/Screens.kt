/*
 * Shared test helpers that start MainActivity, follow the screens it starts for a result, and read
 * or drive list rows, menus, dialogs and toasts. After each action the main looper is idled, so
 * posted work has run before the test checks anything. Rows are read only after a forced measure
 * and layout of the RecyclerView.
 */
package com.evlarix.v05

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Drives the screens as Android would: each started screen and each result gets a copy of its intent.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Writes the intent to a Parcel and reads it back from position 0. The copy shares no extras with
 * the original, and Serializable extras such as a Card are rebuilt.
 */
fun parcelled(intent: Intent): Intent {
    val parcel = Parcel.obtain()
    intent.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
}

/**
 * Reads the same default preferences the app reads, so a test can change settings before a screen
 * starts.
 */
fun settings() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

class Started<T : Activity>(private val parent: Activity, private val request: Intent, val activity: T) {
    /** Hands the finished screen's result to the screen that started it. */
    fun returnResult() {
        // Fails unless the screen finished. The parent receives the code and intent that the
        // screen set, matched through the original request intent.
        assertTrue(activity.isFinishing)
        shadowOf(parent).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent?.let(::parcelled))
        idle()
    }
}

fun <T : Activity> Activity.started(type: Class<T>): Started<T> {
    // Takes the for-result start record and checks its target. Robolectric also keeps the same
    // start in the plain queue, which is drained here so that later nextStartedActivity checks see
    // only newer starts.
    val next = shadowOf(this).nextStartedActivityForResult
    assertEquals(type.name, next.intent.component?.className)
    shadowOf(this).nextStartedActivity
    val activity = Robolectric.buildActivity(type, parcelled(next.intent)).setup().get()
    // Marks the new screen as not the task root, as a screen started from another one is.
    shadowOf(activity).setIsTaskRoot(false)
    idle()
    return Started(this, next.intent, activity)
}

fun RecyclerView.rows(): List<View> {
    // A fixed 1080 by 20000 pixel layout gives room for every row to be bound as a child. Rows are
    // then ordered by adapter position, not by child index.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { getChildAt(it) }.sortedBy { getChildAdapterPosition(it) }
}

fun MainActivity.drawer(item: Int) {
    findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
    idle()
}

fun MainActivity.cardRows() = findViewById<RecyclerView>(R.id.lv_cards).rows()
/**
 * Strips the getEmoji prefix the row shows, so titles compare as plain text.
 */
fun title(row: View) = row.findViewById<TextView>(R.id.tv_card_title).text.toString().removePrefix(getEmoji(0x1F4DD))
fun MainActivity.titles() = cardRows().map(::title)
fun MainActivity.row(title: String) = cardRows().first { title(it) == title }

/** Opens a card of the list in its own screen. */
fun MainActivity.openCard(title: String): Started<CardActivity> {
    row(title).performClick()
    return started(CardActivity::class.java)
}

/** Taps an item of the card screen's bottom bar. */
fun CardActivity.bottomBar(item: Int) {
    findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
    idle()
}

/**
 * Depth-first search that checks the view itself before its children, and gives null when nothing
 * matches.
 */
fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { group.getChildAt(it).find(type) }.firstOrNull() }

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
/**
 * Throws if the latest dialog has no text field.
 */
fun dialogText(): String = dialog().window!!.decorView.find(EditText::class.java)!!.text.toString()

/** Types text into the open dialog's field, if given, and presses one of its buttons. */
fun answer(text: String? = null, button: Int = DialogInterface.BUTTON_POSITIVE) {
    val dialog = dialog()
    text?.let { dialog.window!!.decorView.find(EditText::class.java)!!.setText(it) }
    dialog.getButton(button).performClick()
    idle()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/*
 * Robolectric tests of the card list and the card screens, covering how cards are created, opened,
 * edited, deleted, renamed and duplicated. Each test starts MainActivity on its sample file of
 * four cards. It then drives child screens through the shared helpers started, returnResult and
 * answer, and checks list titles, card text and toasts. A child's result reaches its parent only
 * when the test calls returnResult, so an edit travels editor → card screen → list in that order.
 */
package com.evlarix.v05

import android.support.design.widget.FloatingActionButton
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    /**
     * Only the fields that are given are filled, so a null argument keeps what the editor already
     * shows. The save button is then pressed, but the result still needs returnResult to reach the
     * list.
     */
    private fun CardEditActivity.save(title: String? = null, text: String? = null) {
        title?.let { findViewById<EditText>(R.id.et_title).setText(it) }
        text?.let { findViewById<EditText>(R.id.et_card).setText(it) }
        findViewById<FloatingActionButton>(R.id.fab_save_new).performClick()
    }
    /**
     * Reads the body text shown in the list row with this title; row throws if no row has that
     * title.
     */
    private fun MainActivity.cardText(title: String) = row(title).findViewById<TextView>(R.id.tv_card).text.toString()

    @Test
    fun newCardTakesTheFilterAsTitleAndAUniqueOne() {
        val main = startMain()
        // With the filter set to an existing title, a new card's editor starts with that title as
        // its default.
        main.findViewById<SearchView>(R.id.filter).setQuery("Welcome", false)
        main.findViewById<FloatingActionButton>(R.id.fab_new_card).performClick()
        val editor = main.started(CardEditActivity::class.java)
        assertEquals("Welcome", editor.activity.findViewById<EditText>(R.id.et_title).text.toString())
        editor.activity.save(text = "first\nsecond")
        editor.returnResult()
        // The filter is still "Welcome", so only the two matching cards are listed: the old one
        // and the new one, which was given a star to keep titles unique.
        assertEquals(listOf("Welcome", "Welcome*"), main.titles())
        assertEquals("first\nsecond", main.cardText("Welcome*"))
    }

    @Test
    fun emptyTitleIsRefused() {
        val main = startMain()
        main.findViewById<FloatingActionButton>(R.id.fab_new_card).performClick()
        val editor = main.started(CardEditActivity::class.java).activity
        editor.save(title = "", text = "text")
        // A refused save shows this toast and leaves the editor open instead of finishing it.
        assertEquals("title should not be empty", toast())
        assertFalse(editor.isFinishing)
    }

    @Test
    fun openShowsTheCardAndRefusesTooBigOnes() {
        val main = startMain()
        val card = main.openCard("Dentist").activity
        assertEquals("Dentist", card.findViewById<TextView>(R.id.tv_title).text.toString())
        // The card body is loaded into a WebView as HTML, and the test expects its line break as
        // <br> in the loaded data.
        assertEquals("Dr. Weber<br>Tel: 030 1234567", shadowOf(card.findViewById<WebView>(R.id.wv_cardX)).lastLoadDataWithBaseURL.data)
        assertEquals("created: 2024-01-20 12:00", card.findViewById<Toolbar>(R.id.toolbar).subtitle)

        // A limit of 0 makes the Welcome card too big, so tapping its row shows a toast and starts
        // no card screen.
        settings().edit().putString("maxCardXSize", "0").commit()
        main.row("Welcome").performClick()
        assertEquals("card is too big", toast())
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun editedCardIsStoredWhenTheCardScreenCloses() {
        val main = startMain()
        val card = main.openCard("Shopping list")
        // Editing starts CardEditActivity for a result. The saved text reaches the list only after
        // the card screen itself finishes and passes it on.
        card.activity.bottomBar(R.id.mi_card_edit)
        val editor = card.activity.started(CardEditActivity::class.java)
        assertEquals("Milk\nBread\nApples", editor.activity.findViewById<EditText>(R.id.et_card).text.toString())
        editor.activity.save(text = "Tea")
        editor.returnResult()
        // The back press finishes the card screen, and returnResult then hands its card to the
        // list.
        card.activity.onBackPressed()
        card.returnResult()
        assertEquals("Tea", main.cardText("Shopping list"))
    }

    @Test
    fun editingAnOriginalStoresACopy() {
        val main = startMain()
        val card = main.openCard("About cards")
        card.activity.bottomBar(R.id.mi_card_edit)
        // Editing an original is not refused outright: the toast says a copy was made, and the
        // editor works on that copy.
        assertEquals("can't edit original card. A copy created", toast())
        val editor = card.activity.started(CardEditActivity::class.java)
        editor.activity.save(title = "My copy", text = "changed")
        editor.returnResult()
        // Closes the card screen through the toolbar's navigation button, which is the first
        // ImageButton inside the toolbar.
        card.activity.findViewById<Toolbar>(R.id.toolbar).find(ImageButton::class.java)!!.performClick()
        card.returnResult()
        // The original keeps its title and the copy is listed beside it under its new title.
        assertEquals(listOf("About cards", "Dentist", "My copy", "Shopping list", "Welcome"), main.titles())
        assertEquals("changed", main.cardText("My copy"))
    }

    @Test
    fun deleteFromTheCardScreenAndTheLongPressMenu() {
        val main = startMain()
        val card = main.openCard("Welcome")
        // Delete in the bottom bar finishes the card screen, and its result removes the card from
        // the list.
        card.activity.bottomBar(R.id.mi_card_delete_b)
        card.returnResult()
        assertEquals(listOf("About cards", "Dentist", "Shopping list"), main.titles())

        // The long press selects this row's card, and the context menu item then acts on it.
        main.row("Dentist").performLongClick()
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_delete))
        assertEquals(listOf("About cards", "Shopping list"), main.titles())
    }

    @Test
    fun theCardTextOpensTheCardOnATapAndTheMenuOnALongPress() {
        val main = startMain()
        val text = main.row("Dentist").findViewById<TextView>(R.id.tv_card)
        // Holds the touch for the given time on the main looper's clock, so the view sees either a
        // tap or a long press depending on millis.
        fun press(millis: Long) {
            val down = SystemClock.uptimeMillis()
            text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            text.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
            idle()
        }
        // Held past the long-press timeout: no screen starts, and the card becomes the adapter's
        // selected card for the menu.
        press(ViewConfiguration.getLongPressTimeout() + 100L)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Dentist", (main.findViewById<RecyclerView>(R.id.lv_cards).adapter as CardsAdapter).selectedCard.title)
        // A 10 ms press counts as a tap and opens the card screen.
        press(10)
        assertEquals(CardActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun originalsAreNotDeleted() {
        val main = startMain()
        val card = main.openCard("About cards").activity
        // Delete on an original shows a toast and keeps the card screen open.
        card.bottomBar(R.id.mi_card_delete_b)
        assertEquals("can't delete original card", toast())
        assertFalse(card.isFinishing)

        main.row("About cards").performLongClick()
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_delete))
        assertEquals("can't delete original card", toast())
        assertTrue("About cards" in main.titles())
    }

    @Test
    fun renameAndDuplicateNeedANewTitle() {
        val main = startMain()
        main.row("Welcome").performLongClick()
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_rename))
        // A title of only a space counts as empty, and a title already in use is refused. The
        // rename goes through only on the third try.
        answer(" ")
        assertEquals("title should not be empty", toast())
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_rename))
        answer("Dentist")
        assertEquals("title should be unique", toast())
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_rename))
        answer("Hello")
        assertEquals(listOf("About cards", "Dentist", "Hello", "Shopping list"), main.titles())

        main.row("Dentist").performLongClick()
        main.onContextItemSelected(RoboMenuItem(R.id.mi_card_duplicate))
        // Duplicate offers the title with a star appended. Accepting it adds a card with the same
        // text.
        assertEquals("Dentist*", dialogText())
        answer()
        assertEquals(listOf("About cards", "Dentist", "Dentist*", "Hello", "Shopping list"), main.titles())
        assertEquals(main.cardText("Dentist"), main.cardText("Dentist*"))
    }
}

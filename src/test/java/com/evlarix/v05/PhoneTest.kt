/*
 * Robolectric tests of the card screen's phone actions. When a card has no stored number, a dialog
 * offers a number found in the card text. Positive dials it, neutral stores it without dialing,
 * and dialing a stored number skips the dialog.
 */
package com.evlarix.v05

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    /**
     * Gives the number part of the next started dial intent, or null when no screen was started.
     */
    private fun CardActivity.dialed() = shadowOf(this).nextStartedActivity?.let { assertEquals(Intent.ACTION_DIAL, it.action); it.data.toString() }

    @Test
    fun setNumberOffersTheDetectedOneAndReturnsTheCard() {
        val main = startMain()
        val card = main.openCard("Dentist")
        shadowOf(card.activity).clickMenuItem(R.id.mi_card_setPhoneNr)
        assertEquals("030 1234567", dialogText())
        // The typed number replaces the offered one and is kept once the card screen returns.
        answer("0301111")
        card.activity.onBackPressed()
        card.returnResult()

        val again = main.openCard("Dentist").activity
        again.bottomBar(R.id.mi_card_dial)
        assertEquals("tel:0301111", again.dialed())
    }

    @Test
    fun dialWithoutANumberDialsOrSavesTheOfferedOne() {
        val main = startMain()
        val card = main.openCard("Dentist").activity
        card.bottomBar(R.id.mi_card_dial)
        assertEquals("030 1234567", dialogText())
        answer()
        assertEquals("tel:030 1234567", card.dialed())

        card.bottomBar(R.id.mi_card_dial)
        // Neutral stores the number but starts nothing, so the next dial uses it directly without
        // a dialog.
        answer("+49 30 999", DialogInterface.BUTTON_NEUTRAL)
        assertNull(card.dialed())
        card.bottomBar(R.id.mi_card_dial)
        assertEquals("tel:+49 30 999", card.dialed())
    }
}

/*
 * Holds one card record as stored by AzzDbHandler, plus helpers for display text, timestamps, size
 * checks and location parsing. By default each new card gets a random UUID string and creation and
 * modification stamps in FORMAT_DT_CARD, and dateFormatted later parses those stamps with the same
 * pattern. Card is Serializable, and cloneCard derives a copy with a new uid.
 */
package com.evlarix.v05

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Stamps are plain strings in this pattern; dateFormatted can only parse stamps written with it.
 */
private const val FORMAT_DT_CARD = "yyyy.MM.dd HH:mm:ss:SSS"

fun randomUID() = UUID.randomUUID().toString()
/**
 * A new SimpleDateFormat is built on each call, using the default locale and time zone.
 */
fun dtNow(): String = SimpleDateFormat(FORMAT_DT_CARD).format(Date())

/**
 * The order of the primary constructor parameters is relied on by the positional call in
 * AzzDbHandler.getCardFromCursor.
 */
data class Card(val uid: String? = randomUID(),
                val title: String? = null,
                val cardX: String? = null,
                val cardT: String? = null,
                val created: String? = dtNow(),
                var modified: String? = dtNow(),
                var phoneNr: String? = null,
                val iconID: Int? = null,
                val locked: Int? = null,
                var location: String? = null,
                var settings: String? = null,

                var selected: Boolean = false): Serializable {
    // uid is generated here, and created and modified fall back to their default of the current
    // time.
    constructor(title: String, cardX: String) : this(randomUID(), title, cardX)

    // Computed once at construction; title and cardX are val, so these never go stale.
    val cTitle = if (title.isNullOrEmpty()) "<empty>" else title
    val cCardX = if (cardX.isNullOrEmpty()) "<empty>" else cardX

    // With cardX "abcdef" and aCutLen 3 this returns "abc ..."; with aCutLen 6 it returns "abcdef"
    // with no suffix.
    fun cutCardTif(aCutLen: Int): String {
        val result = cCardX.take(aCutLen)
        return if (cCardX.length > aCutLen) result + " ..." else result
    }

    companion object {
        private const val FORMAT_DT_TITLE = "yyyy-MM-dd HH:mm"
    }

    private fun dateFormatted(aDt: String?): String {
        val originFormat = SimpleDateFormat(FORMAT_DT_CARD)
        // parse throws ParseException when the text does not match FORMAT_DT_CARD.
        val date: Date = originFormat.parse(aDt)
        val targetFormat = SimpleDateFormat(FORMAT_DT_TITLE)
        return targetFormat.format(date)
    }

    fun modifiedFormatted(): String = dateFormatted(modified.toString())

    fun createdFormatted(): String = dateFormatted(created.toString())


    // This changes only the object in memory; the new stamp reaches the database through
    // dbUpdateCard.
    fun setModifiedNow() {
        modified = dtNow()
    }

    fun markToDelete() {
        settings = R.string.card_setting_delete.toString()
    }

    fun needDelete(): Boolean = settings == R.string.card_setting_delete.toString()

    fun isCardXtooBig(limit: Int?): Boolean {
        val maxSizeInBytes = (limit ?: R.string.maxCardXSize_default) * 1000
        return cardX!=null && cardX.length > maxSizeInBytes
    }

    private fun isCardTtooBig(): Boolean = cardT!=null && cardT.length > R.string.max_cardT_size

    fun cutCardTifTooBig(): String {
        return if (isCardTtooBig())
            cardT.toString().substring(0, R.string.max_cardT_size) + "\n(...deleted...)"
                else {
                    cardT.toString()
                    }
    }

    // Cards whose cardX starts with an XML declaration count as not editable.
    private fun isCardXML(): Boolean = (cardX.toString().startsWith("<?xml"))

    fun canEdit(): Boolean = !isCardXML()

    fun locationToLatLng(): LatLng? {
        location ?: return null
        val latStr = location!!.substringBefore(",")
        val lonStr = location!!.substringAfter(",")
        return LatLng(latStr.toDouble(), lonStr.toDouble())
    }

}

/**
 * With no newTitle the source title gets a "*" suffix ("Notes" becomes "Notes*"); every other
 * field except uid, title and cardX is copied from the source.
 */
fun cloneCard(aCard: Card, newTitle: String? = null, newCardX: String? = null): Card {
    return aCard.copy(
            uid = randomUID(),
            title = newTitle ?: aCard.title + "*",
            cardX = newCardX ?: aCard.cardX
    )
}

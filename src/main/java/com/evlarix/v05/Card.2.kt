package com.evlarix.v05

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

private const val FORMAT_DT_CARD = "yyyy.MM.dd HH:mm:ss:SSS"

fun randomUID() = UUID.randomUUID().toString()
fun dtNow(): String = SimpleDateFormat(FORMAT_DT_CARD).format(Date())

data class Card(
        val uid: String,
        val title: String,
        val cardX: String,

        var selected: Boolean = false
) {
    constructor(title: String, cardX: String) : this(randomUID(), title, cardX)

    val cTitle = if (title.isEmpty()) "<empty>" else title
    val cCardX = if (cardX.isEmpty()) "<empty>" else cardX

    // Keeps the first aCutLen characters and appends " ..." only when something was dropped: with
    // aCutLen 3, "abcdef" gives "abc ...", "abc" stays "abc".
    fun cutCardTif(aCutLen: Int): String {
        val result = cCardX.take(aCutLen)
        return if (cCardX.length > aCutLen) result + " ..." else result
    }

    fun cutCardTifTooBig(): String {
        // Preview limit of 3 * 1024 = 3072 characters.
        return cutCardTif(3 * 1024)
    }

    // A null limit means no limit, so this is then always false.
    fun isCardXtooBig(aBigLen: Int?): Boolean {
        return (aBigLen != null && cCardX.length > aBigLen)
    }

    fun canEdit(): Boolean = !selected
}

/**
 * Gets a fresh uid; without newTitle the title gets a "*" suffix, e.g. "Notes" becomes "Notes*".
 */
fun cloneCard(aCard: Card, newTitle: String? = null, newCardX: String? = null): Card {
    return aCard.copy(
            uid = randomUID(),
            title = newTitle ?: aCard.title + "*",
            cardX = newCardX ?: aCard.cardX
    )
}

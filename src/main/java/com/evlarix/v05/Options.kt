/*
 * Typed accessors over two SharedPreferences stores. A private file named after the package holds
 * state the app writes itself: database name, list span count, card size and filter. The default
 * preferences are only read here and supply card heights, maximum card width, text size, sorting,
 * the window-database flag and the theme. Every getter reads the store at call time, and setters
 * use apply(). Values kept as strings are parsed on each read, so a non-numeric stored value
 * throws.
 */
package com.evlarix.v05

import android.content.Context
import android.preference.PreferenceManager

class Options(private val context: Context) {

    private val sharedPrefs =
            context.getSharedPreferences(context.packageName + ".options", Context.MODE_PRIVATE)

    private val settings = PreferenceManager.getDefaultSharedPreferences(context)

    var dbName
      : String
        get() = sharedPrefs.getString("dbName", context.getString(R.string.db_sample))!!
        set(value) { sharedPrefs.edit().putString("dbName", value).apply() }

    var lvCardsSpanCount
      : Int
        get() = sharedPrefs.getInt("lvCardsSpanCount", 2)
        set(value) { sharedPrefs.edit().putInt("lvCardsSpanCount", value).apply() }

    var cardSize
      : Int
        get() = sharedPrefs.getInt("cardSize", 1)
        set(value) { sharedPrefs.edit().putInt("cardSize", value).apply() }

    var filter
      : String
        get() = sharedPrefs.getString("filter", "")!!
        set(value) { sharedPrefs.edit().putString("filter", value).apply() }


    /**
     * Keys and defaults come from string resources, and the default is parsed to an int. Here the
     * value is stored as an int, while maxCardXSize is stored as a string.
     */
    val cardHeightSmall get() = settings.getInt(
                                    context.getString(R.string.cardHeightSmall),
                                    Integer.parseInt(
                                        context.getString(R.string.cardHeightSmall_default)))

    val cardHeightLarge get() = settings.getInt(
                                        context.getString(R.string.cardHeightLarge),
                                        Integer.parseInt(
                                            context.getString(R.string.cardHeightLarge_default)))

    val maxCardXSize get() = Integer.parseInt(
                                settings.getString(
                                    context.getString(R.string.maxCardXSize),
                                    context.getString(R.string.maxCardXSize_default))!!)

    /**
     * Stored as a string and parsed to a float on each read.
     */
    val cardTextSize get() = java.lang.Float.parseFloat(
                                 settings.getString(
                                     context.getString(R.string.textSize_preference),
                                     context.getString(R.string.textSize_default))!!)

    /**
     * A missing value defaults to "0".
     */
    val sorting get() = Integer.parseInt(
                                settings.getString(
                                    context.getString(R.string.sort_preferences),"0")!!)

    val showWinDb get() = settings.getBoolean(
                                context.getString(R.string.showWindb_preference),
                                java.lang.Boolean.parseBoolean(
                                    context.getString(R.string.showWindb_default)))

    /**
     * A stored "1" selects the dark theme and "2" the light one. Anything else, including the
     * default "0", selects the normal theme.
     */
    val theme get() = getThemeId(Integer.parseInt(settings.getString(
                                context.getString(R.string.theme_preference),"0")!!))

    private fun getThemeId(key: Int) = when (key) {
                                                1 -> R.style.AppTheme_dark
                                                2 -> R.style.AppTheme_light
                                                else -> R.style.AppTheme_normal
                                       }
}

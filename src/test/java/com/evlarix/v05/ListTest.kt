/*
 * Robolectric tests of how MainActivity shows its card list: the filter, the sort setting, the
 * column count and the height of the card bodies. Each choice is checked on the screen where it is
 * made and again on a freshly started MainActivity, which must read it back from storage.
 */
package com.evlarix.v05

import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListTest {
    @Test
    fun filterNarrowsTheListAndIsKept() {
        val main = startMain()
        // Matching ignores case: "LIST" finds "Shopping list", and the subtitle counts only the
        // matching cards.
        main.findViewById<SearchView>(R.id.filter).setQuery("LIST", false)
        assertEquals(listOf("Shopping list"), main.titles())
        assertEquals("sample.dbs (1 cards)", main.supportActionBar!!.subtitle)

        val again = startMain()
        assertEquals("LIST", again.findViewById<SearchView>(R.id.filter).query.toString())
        assertEquals(listOf("Shopping list"), again.titles())
    }

    @Test
    fun sortSettingOrdersTheList() {
        // Sort codes 1, 2 and 5 each give a different order of the same four cards, and the test
        // pins each order exactly.
        settings().edit().putString("sorting", "1").commit()
        assertEquals(listOf("Welcome", "Shopping list", "Dentist", "About cards"), startMain().titles())
        settings().edit().putString("sorting", "2").commit()
        assertEquals(listOf("About cards", "Welcome", "Dentist", "Shopping list"), startMain().titles())
        settings().edit().putString("sorting", "5").commit()
        assertEquals(listOf("Shopping list", "Dentist", "Welcome", "About cards"), startMain().titles())
    }

    private fun MainActivity.spanCount() = (findViewById<RecyclerView>(R.id.lv_cards).layoutManager as StaggeredGridLayoutManager).spanCount
    private fun MainActivity.layoutIcon() =
        shadowOf(findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.mi_list_or_grid).icon).createdFromResId
    private fun MainActivity.bodyHeight() = cardRows().first().findViewById<RelativeLayout>(R.id.body_holder).layoutParams.height

    @Test
    fun columnsCycleAndCardSizesAreKept() {
        val main = startMain()
        assertEquals(2, main.spanCount())
        assertEquals(R.drawable.ic_grid_3x2, main.layoutIcon())
        // Each click steps the span count 2 → 3 → 4 → 1 → 2. The icon always shows the layout the
        // next click will give, not the current one.
        val cycle = (1..4).map { shadowOf(main).clickMenuItem(R.id.mi_list_or_grid); main.spanCount() to main.layoutIcon() }
        assertEquals(listOf(3 to R.drawable.ic_grid_4x3, 4 to R.drawable.ic_list, 1 to R.drawable.ic_grid_2x2, 2 to R.drawable.ic_grid_3x2), cycle)
        // One more click leaves three columns for the restart check at the end.
        shadowOf(main).clickMenuItem(R.id.mi_list_or_grid)

        // Small bodies default to 60dp. Titles-only sets height 0, full size wraps the content,
        // and large is 160dp.
        assertEquals(main.dpToPx(60), main.bodyHeight())
        shadowOf(main).clickMenuItem(R.id.mi_cards_titles)
        assertEquals(0, main.bodyHeight())
        shadowOf(main).clickMenuItem(R.id.mi_cards_full_size)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, main.bodyHeight())
        shadowOf(main).clickMenuItem(R.id.mi_cards_large)
        assertEquals(main.dpToPx(160), main.bodyHeight())

        val again = startMain()
        assertEquals(3, again.spanCount())
        assertEquals(again.dpToPx(160), again.bodyHeight())
    }
}

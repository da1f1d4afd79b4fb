/*
 * Robolectric tests of browsing the take-away shop (gadget 9) through the helpers of ShopTestCase:
 * category levels, the tab filter, paging, grid and list modes, search, the category chooser and
 * dragging past a list's or product's ends to reach its neighbours. Each test calls openShop
 * first. Every check then waits on what the screen shows, because the catalog loads
 * asynchronously. Seed changes, such as the one made with product, must come before openShop,
 * which loads the content.
 */
package com.lannoren.appmakerstorenative.takeaway

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.request.AllTakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.CategoryListFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ShopBrowseTest : ShopTestCase() {

    /**
     * The category name in the activity's tvSubtitle view; the tests compare it with a category's
     * title to know which level is open.
     */
    private fun titleBar() = activity.findViewById<TextView>(R.id.tvSubtitle).text.toString()

    private fun open(title: String) {
        row(title).performClick()
        // The first row of a level carries the category's own title, as
        // levelsWithOneCategoryAreSkipped expects, so more than one row means the level's contents
        // have arrived.
        waitUntil { titleBar() == title && current is TakeAwayMainFragment && titles().size > 1 }
    }

    @Test
    fun browseLevelsPagesTabsAndViewModes() {
        openShop()
        // The top level holds only "Menu": its categories show at once
        waitForTitles("Menu", "Pizza", "Drinks", "Desserts")
        assertEquals("Menu", titleBar())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llBottomBar).visibility)
        val tabs = view(R.id.rvTabs) as RecyclerView
        waitUntil { tabs.visibility == View.VISIBLE }
        assertEquals(listOf("All", "New", "Hot", "Sale"), rows(tabs).map { (it as TextView).text.toString() })
        // The second tab is expected to leave only Margherita and Lemonade, products of two
        // different categories, so the filter reaches beyond the open level.
        rows(tabs)[1].performClick()
        assertEquals(listOf("Margherita", "Lemonade"), titles())
        // Back to All before opening Pizza: under the filter there is no Pizza row to click.
        rows(tabs)[0].performClick()

        open("Pizza")
        // The Pizza level is expected to open as a grid.
        assertTrue(list.layoutManager is GridLayoutManager)
        // The end of the list asks for the second page
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // 24 rows once the second page is appended; the last of them sits at position 23.
        waitUntil { list.adapter!!.itemCount == 24 }
        list.scrollToPosition(23)
        waitForTitles("Pizza No. 23")

        selectMenu(R.id.take_away_view_mode)
        assertTrue(list.layoutManager !is GridLayoutManager && list.layoutManager is LinearLayoutManager)
        // After the switch the menu item names the mode it would switch to next.
        assertEquals("Grid", menuItem(R.id.take_away_view_mode).title)

        list.scrollToPosition(0)
        row("Margherita").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Margherita" }
        activity.onBackPressed()
        // Coming back from the detail, the list is expected to show its rows again.
        waitForTitles("Margherita")

        // A search after paging pages its results from the first page on
        val item = menuItem(R.id.search)
        item.expandActionView()
        // Opening the search empties its text and reloads the level, so the query must wait for
        // the progress view to go.
        waitUntil { view(R.id.rlProgress).visibility == View.GONE }
        (item.actionView as SearchView).setQuery("No.", true)
        // The search results come as 21 rows; scrolling to the last of them, position 20, is
        // expected to load the next page, which brings one more row.
        waitUntil { list.adapter!!.itemCount == 21 }
        list.scrollToPosition(20)
        waitUntil { list.adapter!!.itemCount == 22 }
        list.scrollToPosition(21)
        waitForTitles("Pizza No. 23")
    }

    @Test
    fun categoryChooserGoesDownAndBackToTheTop() {
        openShop()
        // 9 is the shop's gadget id, as in ShopTestCase.
        val chooser = Robolectric.buildActivity(ChooseCategoryActivity::class.java,
                Intent(app, ChooseCategoryActivity::class.java).putExtra("gadget_id", 9L)).setup().get()
        val categories = chooser.findViewById<RecyclerView>(R.id.rvCategories)
        waitUntil { titles(categories) == listOf("Menu") }
        row("Menu", categories).performClick()
        waitUntil { titles(categories) == listOf("Pizza", "Drinks", "Desserts") }
        (chooser.supportFragmentManager.findFragmentById(R.id.categoryList) as CategoryListFragment).fetchCategories(9)
        waitUntil { titles(categories) == listOf("Menu") }
    }

    @Test
    fun searchGoesThroughAllLevelsAndClearingRestores() {
        openShop()
        waitForTitles("Pizza", "Drinks", "Desserts")
        val item = menuItem(R.id.search)
        item.expandActionView()
        // Opening the search empties its text, which reloads the level; a search sent meanwhile
        // would be dropped
        waitUntil { view(R.id.rlProgress).visibility == View.GONE }
        val search = item.actionView as SearchView
        // Submitted at once. "ake" is expected to match a category (Cakes) and products
        // (Cheesecake, Cake of the day) at different levels, under the Menu row.
        search.setQuery("ake", true)
        waitFor(listOf("Menu", "Cakes", "Cheesecake", "Cake of the day"))
        // An empty query, not submitted, is expected to restore the top level.
        search.setQuery("", false)
        waitFor(listOf("Menu", "Pizza", "Drinks", "Desserts"))

        // The app-wide search, 10 products a page
        val found = AllTakeAwayGadgetItemsRequest(3, "pizza").apply { setService(app.getApiComponent().getApi()) }.loadDataFromNetwork()
        assertEquals(3, found.totalPagesCount)
        assertEquals(listOf("Pizza No. 23"), found.items.map { it.name })
        assertEquals(9L, found.items[0].addedWidgetId)
    }

    @Test
    fun draggingPastTheEndsOpensNeighbours() {
        openShop()
        waitForTitles("Drinks")
        open("Drinks")
        open("Hot drinks")
        // A negative dy moves the finger up, pulling past the end of the list; the test expects
        // the next sibling category, Cold drinks, to open.
        drag(list, -300f)
        waitUntil { titleBar() == "Cold drinks" && titles().contains("Lemonade") }
        drag(list, 300f)
        waitUntil { titleBar() == "Hot drinks" && titles().contains("Espresso") }
        // A short drag is only a bounce
        drag(list, -90f)
        assertEquals("Hot drinks", titleBar())

        row("Espresso").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Espresso" }
        val scroll = view(R.id.scrollView) as ScrollView
        // A scroll far beyond the content is clamped by ScrollView to the bottom, so the following
        // drag pulls past the end instead of scrolling the text.
        scroll.scrollTo(0, 100000)
        drag(scroll, -300f)
        waitUntil { text(R.id.tvTitle) == "Tea" }
        drag(scroll, 300f)
        waitUntil { text(R.id.tvTitle) == "Espresso" }
    }

    @Test
    fun levelsWithOneCategoryAreSkipped() {
        openShop()
        waitForTitles("Desserts")
        row("Desserts").performClick()
        // Desserts holds only Cakes: Cakes opens in its place
        waitUntil { titleBar() == "Cakes" && titles().contains("Cheesecake") }
        // The level shows the Cakes title row followed by Cakes' products.
        assertEquals(listOf("Cakes", "Cheesecake", "Brownies", "Cake of the day", "Tiramisu"), titles())
    }

    @Test
    fun noNeighbourClimbsToTheParentsNeighbour() {
        // The top category comes without a parent id
        product(100).remove("parent_id")
        openShop()
        waitForTitles("Drinks")
        open("Drinks")
        open("Cold drinks")
        // Cold drinks is the last drink: the category after Drinks opens
        drag(list, -300f)
        waitUntil { titleBar() == "Desserts" && titles().contains("Cakes") }

        // Before Pizza there is nothing, at any level: the list stays
        activity.onBackPressed()
        activity.onBackPressed()
        waitForTitles("Pizza")
        open("Pizza")
        drag(list, 300f)
        // Nothing is expected to change, so there is no condition to wait on; settle lets any
        // answer arrive before the title is checked.
        settle()
        assertEquals("Pizza", titleBar())
        row("Margherita").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Margherita" }
        // The detail opens scrolled to the top, so a downward drag pulls past the start of the
        // first pizza.
        drag(view(R.id.scrollView), 300f)
        settle()
        assertEquals("Margherita", text(R.id.tvTitle))
        activity.onBackPressed()

        // Products climb too: after the last hot drink comes the first cold one, before the
        // first hot drink the last pizza
        activity.onBackPressed()
        open("Drinks")
        open("Hot drinks")
        row("Tea").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Tea" }
        val scroll = view(R.id.scrollView) as ScrollView
        scroll.scrollTo(0, 100000)
        // Tea is the last hot drink, so the pull past its end is expected to cross into Cold
        // drinks.
        drag(scroll, -300f)
        waitUntil { text(R.id.tvTitle) == "Lemonade" }
        activity.onBackPressed()
        row("Espresso").performClick()
        waitUntil { current is TakeAwayItemFragment && text(R.id.tvTitle) == "Espresso" }
        drag(view(R.id.scrollView), 300f)
        waitUntil { text(R.id.tvTitle) == "Pizza No. 23" }
    }
}

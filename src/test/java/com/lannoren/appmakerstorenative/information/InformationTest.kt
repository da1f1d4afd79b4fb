/*
 * Robolectric tests for the information gadget (gadget 5). openGadget opens it at a parent id,
 * where 0 is the root list of categories, and the backend's gadget settings are edited beforehand
 * to turn on paging or the location filter. The list is measured and laid out at a tall fixed size
 * so that every loaded row is a child view. Row titles are then polled with waitUntil until they
 * match the expected list. The tests cover browsing, article headers, search, paging, tag filters,
 * ratings, routes and team article creation.
 */
package com.lannoren.appmakerstorenative.information

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.di.ApiComponent
import com.lannoren.appmakerstorenative.gadgets.information.InformationDialogTagsFragment
import com.lannoren.appmakerstorenative.gadgets.information.RouteActivity
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class InformationTest : AppTestCase() {

    /**
     * A getter, so every read returns the live settings object of gadget 5; changes must be made
     * before open() for the screen to load with them.
     */
    private val settings: JsonObject
        get() = backend.gadget(5).getAsJsonObject("settings")

    private fun open(parentId: Long = 0): AppCompatActivity = openGadget("information", 5, parentId)

    private fun list(activity: Activity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring exactly 1000x20000 and laying the list out at that size makes every loaded
        // row, such as all 27 in the paging test, an attached child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        return list
    }

    private fun rows(activity: Activity): List<View> {
        // Returns an empty list until the screen has its recycler view, so waitUntil conditions
        // can poll before the fragment is inflated.
        if (activity.findViewById<View>(R.id.recyclerView) == null) return emptyList()
        return list(activity).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    }

    private fun search(activity: AppCompatActivity, text: String) {
        waitUntil { menu(activity).findItem(R.id.search)?.actionView != null }
        menu(activity).findItem(R.id.search).expandActionView()
        waitUntil { true }
        (menu(activity).findItem(R.id.search).actionView as SearchView).setQuery(text, false)
    }

    /** The titles of the rows below the header, and the texts of the search rows. */
    private fun titles(activity: Activity): List<String> = rows(activity).mapNotNull {
        (it.findViewById<TextView>(android.R.id.text1) ?: it.findViewById<TextView>(R.id.tvSearchResultsCount)?.takeIf { it.visibility == View.VISIBLE })?.text?.toString()
    }

    private fun waitForTitles(activity: Activity, vararg expected: String) {
        waitUntil { titles(activity) == expected.toList() }
    }

    /**
     * The header is the one row that contains a tvTitle view.
     */
    private fun header(activity: Activity): View = rows(activity).first { it.findViewById<View>(R.id.tvTitle) != null }

    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun browseShowsLevelsAndArticleHeader() {
        val activity = open()
        waitForTitles(activity, "Museums", "Parks")
        rows(activity)[0].performClick()
        waitForTitles(activity, "Art Galleries", "City Museum", "Science Centre")
        assertEquals("Museums", header(activity).findViewById<TextView>(R.id.tvTitle).text.toString())
        // "Art Galleries" shows a count of 1, its one nested entry "Modern Art Gallery".
        assertEquals("1", rows(activity)[1].findViewById<TextView>(R.id.count).text.toString())
        // An entry's tags appear in text2 joined by ", ".
        assertEquals("History, Family", rows(activity)[2].findViewById<TextView>(android.R.id.text2).text.toString())

        rows(activity)[2].performClick()
        // An article shows a single row, its header, carrying the article's own title.
        waitUntil { rows(activity).size == 1 && header(activity).findViewById<TextView>(R.id.tvTitle).text.toString() == "City Museum" }
        val header = header(activity)
        assertEquals("1 Market Square", header.findViewById<TextView>(R.id.tvAddress).text.toString())
        // The rating summary shows the number of published ratings in parentheses; there are 2
        // here, and the rating test's check of 2 published ratings on items[3] after its send fits
        // this.
        assertEquals(" (2)", (header.findViewById<LinearLayout>(R.id.llRating).getChildAt(1) as TextView).text.toString())
        val contacts = header.findViewById<LinearLayout>(R.id.llInformationContacts)
        assertEquals(listOf("Email", "Phone", "Website", "Open on map"),
                (0 until contacts.childCount).map { contacts.getChildAt(it).findViewById<TextView>(R.id.text1).text.toString() })
        contacts.getChildAt(0).performClick()
        // The email contact starts an intent whose data holds the address as its scheme-specific
        // part.
        assertEquals("info@citymuseum.example", shadowOf(app).nextStartedActivity.data!!.schemeSpecificPart)
        contacts.getChildAt(1).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        header.findViewById<View>(R.id.ivPicture).performClick()
        assertEquals(ThemedActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Matches below the level in any case: direct children first, the nested ones behind "show more". */
    @Test
    fun searchListsDirectMatchesFirstAndNestedOnesOnShowMore() {
        // 501 opens the Museums level directly.
        val activity = open(501)
        waitForTitles(activity, "Art Galleries", "City Museum", "Science Centre")
        search(activity, "ART")
        // "ART" matches case-insensitively. Only the direct child is listed first; the nested
        // "Modern Art Gallery" appears after show more, under its own count row.
        waitForTitles(activity, "Results: 1", "Art Galleries")
        rows(activity).last().findViewById<Button>(R.id.btnShowMore).performClick()
        waitForTitles(activity, "Results: 1", "Art Galleries", "More results: 1", "Modern Art Gallery")
    }

    /** With the gadget's paging the backend searches below the level; the count is the backend's. */
    @Test
    fun pagedSearchOnRootFindsNestedEntries() {
        // With paging on, the search goes to the backend, which returns matches from below the
        // root and the total count.
        settings.addProperty("pagination", true)
        val activity = open()
        waitForTitles(activity, "Museums", "Parks")
        search(activity, "GALLER")
        // At first only the count row appears; its show-more button loads the entries.
        waitForTitles(activity, "Results: 2")
        rows(activity).last().findViewById<Button>(R.id.btnShowMore).performClick()
        waitForTitles(activity, "Results: 2", "More results: 2", "Art Galleries", "Modern Art Gallery")
    }

    /** Pages of 20 come as the list is scrolled to its end, until the last page. */
    @Test
    fun pagingLoadsTheNextPageAtTheEnd() {
        settings.addProperty("pagination", true)
        val items = backend.gadget(5).getAsJsonArray("items")
        // Adds 25 entries to category 502. The first page shows 20 rows, starting with the
        // existing "Central Park", and the second page brings the total to 27, so the category
        // already held 2 entries.
        for (id in 600L until 625L) {
            items.add(ApiComponent.GSON.toJsonTree(mapOf("id" to id, "type" to "item", "category_id" to 502, "title" to "Bench $id")))
        }
        val activity = open(502)
        waitUntil { titles(activity).size == 20 }
        assertEquals("Central Park", titles(activity)[0])
        // Scrolling to position 20, the end of the first page, triggers loading of the next page.
        list(activity).scrollToPosition(20)
        waitUntil { titles(activity).size == 27 }
        assertEquals("Bench 624", titles(activity).last())
        list(activity).scrollToPosition(27)
        waitUntil { true }
        // A scroll to the end after the last page loads nothing more.
        assertEquals(27, titles(activity).size)
    }

    /** Checked tags keep the entries having any of them, or with AND all of them. */
    @Test
    fun tagFilterKeepsAnyOrAllCheckedTags() {
        val activity = open(501)
        waitForTitles(activity, "Art Galleries", "City Museum", "Science Centre")
        // OR with History and Science keeps City Museum (History, Family) and Science Centre. AND
        // with Family and Science then keeps only Science Centre.
        filter(activity, true, "History", "Science")
        waitForTitles(activity, "City Museum", "Science Centre")
        filter(activity, false, "Family", "Science")
        waitForTitles(activity, "Science Centre")
    }

    /**
     * Opens the tag dialog from the menu. Each box is set to checked exactly when its text is in
     * tags, so tags from an earlier call are unchecked. Then it selects OR or AND, confirms, and
     * waits for the dialog to close.
     */
    private fun filter(activity: AppCompatActivity, or: Boolean, vararg tags: String) {
        shadowOf(activity).clickMenuItem(R.id.filter)
        waitUntil { activity.supportFragmentManager.findFragmentByTag(InformationDialogTagsFragment::class.java.canonicalName) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(InformationDialogTagsFragment::class.java.canonicalName)
                as InformationDialogTagsFragment).dialog as AlertDialog
        val llTags = dialog.findViewById<LinearLayout>(R.id.llTags)!!
        for (i in 0 until llTags.childCount) {
            (llTags.getChildAt(i) as CheckBox).let { it.isChecked = it.text in tags }
        }
        dialog.findViewById<RadioButton>(if (or) R.id.rbOr else R.id.rbAnd)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /** A rating outside 1..5 is refused; one with a comment waits for moderation and is kept. */
    @Test
    fun ratingIsSentAndWaitsForModeration() {
        val activity = open(511)
        waitUntil { rows(activity).isNotEmpty() && header(activity).findViewById<View>(R.id.llRating).visibility == View.VISIBLE }
        header(activity).findViewById<View>(R.id.llRating).performClick()
        waitUntil { activity.findViewById<LinearLayout>(R.id.llRatings) != null }
        // Child 1 of the ratings list is the text of the first published comment.
        assertEquals("Wonderful exhibits", (activity.findViewById<LinearLayout>(R.id.llRatings).getChildAt(1) as TextView).text.toString())

        // Sending with zero stars gives the 1-to-5 toast and posts nothing.
        activity.findViewById<Button>(R.id.btnSendRating).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Choose from 1 to 5 stars" }
        activity.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        activity.findViewById<EditText>(R.id.etComment).setText("Nice")
        activity.findViewById<Button>(R.id.btnSendRating).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your feedback is waiting for moderation" }
        // A rating with a comment goes to the backend's pending list, a local InfoRating for item
        // 511 is stored in Realm, and the published ratings stay at 2.
        val pending = backend.data.getAsJsonArray("information_pending_ratings")[0].asJsonObject
        assertEquals(4 to "Nice", pending["rating"].asInt to pending["comment"].asString)
        Realm.getDefaultInstance().use { assertEquals(511L, it.where(InfoRating::class.java).findFirst()!!.itemId) }
        assertEquals(2, backend.gadget(5).getAsJsonArray("items")[3].asJsonObject.getAsJsonArray("ratings").size())
    }

    /** The route lists the places with coordinates and opens one in the map app. */
    @Test
    fun routeOpensPlacesInTheMapApp() {
        val root = open()
        waitForTitles(root, "Museums", "Parks")
        // The route from the root lists places from every level, each as title and address on two
        // lines.
        shadowOf(root).clickMenuItem(R.id.route)
        val route = Robolectric.buildActivity(RouteActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val places = route.findViewById<ListView>(R.id.lvPlaces)
        assertEquals(listOf("City Museum\n1 Market Square", "Science Centre\n20 River Road", "Central Park\nPark Avenue", "Modern Art Gallery\n5 Gallery Lane"),
                (0 until places.adapter.count).map { places.adapter.getItem(it).toString() })

        val article = open(521)
        waitUntil { rows(article).isNotEmpty() }
        val contacts = header(article).findViewById<LinearLayout>(R.id.llInformationContacts)
        // The last contact of an article is "Open on map", which opens the route with just that
        // place.
        contacts.getChildAt(contacts.childCount - 1).performClick()
        val single = Robolectric.buildActivity(RouteActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = single.findViewById<ListView>(R.id.lvPlaces)
        assertEquals(1, list.adapter.count)
        shadowOf(list).performItemClick(0)
        // Tapping the place opens a geo: URI with its coordinates and its title URL-encoded as the
        // label.
        assertEquals("geo:52.215,21.035?q=52.215,21.035(Central%20Park)", shadowOf(app).nextStartedActivity.dataString)
    }

    /** With the location filter the position goes with the request and the nearest come first. */
    @Test
    fun locationFilterOrdersByDistance() {
        // The location filter is enabled together with paging. The granted permission and
        // simulated fix provide a position to send, and the level's entries then come nearest
        // first.
        settings.addProperty("pagination", true)
        settings.addProperty("location_filter", true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.2420
            longitude = 21.0290
        })
        val activity = open()
        waitForTitles(activity, "Museums", "Parks")
        rows(activity)[0].performClick()
        waitForTitles(activity, "Science Centre", "City Museum", "Art Galleries")
    }

    /** A team member adds an article with a picture to a category open to team adding. */
    @Test
    fun teamMemberAddsArticleWithPicture() {
        UserToken.setStaticToken("team-token")
        // The token and a team_member user are both set, so the add-article menu item becomes
        // visible in a category open to team adding.
        RealmUser.updateUser(ApiComponent.GSON.fromJson("{\"id\": 1, \"token\": \"team-token\", \"team_member\": true}", RealmUser::class.java))
        val activity = open()
        waitForTitles(activity, "Museums", "Parks")
        rows(activity)[0].performClick()
        waitForTitles(activity, "Art Galleries", "City Museum", "Science Centre")
        waitUntil { menu(activity).findItem(R.id.menu_item_add_article)?.isVisible == true }
        shadowOf(activity).clickMenuItem(R.id.menu_item_add_article)
        waitUntil { activity.findViewById<EditText>(R.id.etTitle) != null }
        activity.findViewById<EditText>(R.id.etTitle).setText("Toy Museum")
        activity.findViewById<EditText>(R.id.etDescription).setText("Old toys")
        // Arbitrary bytes are enough here, because the uploaded photo is compared byte for byte
        // with this file.
        val picture = File.createTempFile("toy", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 0, -1)) }
        // Delivers the picked image straight to the fragment's onActivityResult with the picker
        // request code, without starting a picker.
        activity.supportFragmentManager.findFragmentById(R.id.container).onActivityResult(ChooseImageHelper.REQUEST_CODE_PICK_IMAGE,
                Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        activity.findViewById<Button>(R.id.btnSave).performClick()

        // After saving, the new article appears last in the Museums level.
        waitForTitles(activity, "Art Galleries", "City Museum", "Science Centre", "Toy Museum")
        val items: JsonArray = backend.gadget(5).getAsJsonArray("items")
        val created = items[items.size() - 1].asJsonObject
        assertEquals("Old toys", created["description"].asString)
        // Downloads the uploaded original from the URL that the backend recorded.
        val photo = java.net.URL(created.getAsJsonObject("photo")["original"].asString).readBytes()
        assertTrue(photo.contentEquals(picture.readBytes()))
        Realm.getDefaultInstance().use {
            // The created article is also stored in Realm under gadget 5.
            assertEquals(5L, it.where(RealmInformationItem::class.java).equalTo("id", created["id"].asLong).findFirst()!!.gadgetId)
        }
    }
}

package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.utils.IntentUtils

/**
 * The places to go to: one article, the rows a paged level has loaded, or else the stored entries
 * of a category (of the whole gadget for category 0), those with coordinates only. A tap opens the
 * place in the device's map app through a geo: link.
 */
class RouteActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, because a theme must be in place before
        // views inflate.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route)
        initToolbar()
        supportActionBar?.setTitle(R.string.info_menu_route)

        // The coordinate filter also applies to a single item or a passed list. When none is left,
        // the empty view shows.
        val places = getPlaces().filter { it.latitude != null && it.longitude != null }
        val listView = findViewById<ListView>(R.id.lvPlaces)
        listView.emptyView = findViewById(android.R.id.empty)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                places.map { if (it.address.isNullOrEmpty()) it.title else it.title + "\n" + it.address })
        listView.setOnItemClickListener { _, _, position, _ ->
            val place = places[position]
            val at = "${place.latitude},${place.longitude}"
            // Example: 48.1, 11.5 titled "Town hall" gives geo:48.1,11.5?q=48.1,11.5(Town%20hall).
            // A null title leaves the parentheses empty.
            IntentUtils.openLink(this, "geo:$at?q=$at(${Uri.encode(place.title ?: "")})")
        }
    }

    private fun getPlaces(): List<RealmInformationItem> {
        // Order of precedence: a single item, then a passed list, then the Realm query.
        intent.getParcelableExtra<RealmInformationItem>(ARG_ITEM)?.let { return listOf(it) }
        intent.getParcelableArrayListExtra<RealmInformationItem>(ARG_ITEMS)?.let { return it }
        // Missing extras read as 0, which means the whole gadget.
        val gadgetId = intent.getLongExtra(ARG_GADGET_ID, 0)
        val categoryId = intent.getLongExtra(ARG_CATEGORY_ID, 0)
        val items = realm.where(RealmInformationItem::class.java).equalTo("gadgetId", gadgetId).findAll()
        if (categoryId == 0L) {
            return items
        }
        // A category sits under its parentId and an entry under its categoryId.
        return items.filter { (if (it.isCategory) it.parentId else it.categoryId) == categoryId }
    }

    companion object {
        private const val ARG_GADGET_ID = "gadget_id"
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_ITEM = "item"
        private const val ARG_ITEMS = "items"

        /**
         * Shows item alone when given, else items when given, else the stored entries of
         * categoryId. Paged levels pass their loaded rows; team adding is not offered here.
         */
        fun start(context: Activity, gadgetId: Long, isPagination: Boolean, categoryId: Long, isTeamAdding: Boolean,
                  item: RealmInformationItem?, items: List<RealmInformationItem>?) {
            val intent = Intent(context, RouteActivity::class.java)
                    .putExtra(ARG_GADGET_ID, gadgetId)
                    .putExtra(ARG_CATEGORY_ID, categoryId)
            item?.let { intent.putExtra(ARG_ITEM, it) }
            items?.let { intent.putParcelableArrayListExtra(ARG_ITEMS, ArrayList(it)) }
            context.startActivity(intent)
        }
    }
}

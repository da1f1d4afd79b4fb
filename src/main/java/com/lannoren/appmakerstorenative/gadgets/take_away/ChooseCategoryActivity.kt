package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

/**
 * Lets the user pick a category of a take-away gadget, from the top level down: a category with
 * subcategories opens them (itself listed first when it has products of its own), any other is
 * the result, under CATEGORY_ARG. The current item (SUBCATEGORY_ITEM_ARG) is marked.
 */
class ChooseCategoryActivity : BaseAppActivity() {

    private lateinit var listFragment: CategoryListFragment
    private var gadgetId: Long = 0
    /**
     * The category whose subcategories are listed; 0 until one is opened.
     */
    private var openedCategoryId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)
        initToolbar()
        setTitle(R.string.take_away_choose_category)

        gadgetId = intent.getLongExtra("gadget_id", 0)
        listFragment = supportFragmentManager.findFragmentById(R.id.categoryList) as CategoryListFragment
        listFragment.setItemLayout(R.layout.list_item_take_away_category_chooser)
        listFragment.setOnItemClickListener { onCategoryClicked(it) }
        // Without a current item, no row is marked.
        intent.getParcelableExtra<RealmTakeAwayItem>(SUBCATEGORY_ITEM_ARG)?.let { listFragment.setSelectionId(it.id) }
        listFragment.fetchCategories(gadgetId)
    }

    private fun onCategoryClicked(item: RealmTakeAwayItem) {
        // More items than products means it has subcategories, e.g. 5 items with 2 products leaves
        // 3. It opens them once; a second click on the opened category (listed first) picks it.
        if (item.id != openedCategoryId && item.itemsCount > item.productsCount) {
            openedCategoryId = item.id
            listFragment.fetchSubcategories(item, item.id, gadgetId)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(CATEGORY_ARG, item))
            finish()
        }
    }

    companion object {
        const val SUBCATEGORY_ITEM_ARG = "subcategory_item_arg"
        const val CATEGORY_ARG = "category_arg"
        const val CATEGORY_CHOOSER_REQUEST_CODE = 45
    }
}

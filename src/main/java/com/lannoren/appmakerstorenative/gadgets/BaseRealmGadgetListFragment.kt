/*
 * Shows, in a RecyclerView, the realmClass records that belong to the current gadget, with an
 * optional case-insensitive search on searchableField. When the view is created the query runs
 * asynchronously. If exactly one record matches and there is no search text, that record's child
 * fragment replaces the list at once; otherwise an adapter is bound and the fragment listens for
 * changes to the results. Typing in the search view rebuilds the results and moves the listener to
 * them. Clicking an item opens its child fragment on the back stack, together with the item's
 * subgadgets.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem
import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults

abstract class BaseRealmGadgetListFragment<T> : BaseRealmGadgetFragment(), BaseRealmAdapter.OnItemClickListener<T>, RealmChangeListener<RealmResults<T>> where T : RealmObject, T : RealmItem, T : RealmListItem {

    /**
     * Null or blank means no filter is applied.
     */
    private var searchString: String? = null

    /**
     * The change listener is attached only to these results, so they must be swapped together with
     * the listener.
     */
    private var dataResults: RealmResults<T>? = null

    var listAdapter: BaseRealmAdapter<T>? = null
        private set

    protected lateinit var recyclerView: RecyclerView
        private set

    protected abstract val realmClass: Class<T>

    protected open val searchableField: String?
        get() = null

    /**
     * When true, a single unfiltered result is opened directly instead of being listed.
     */
    protected open val isReplaceOneItem: Boolean
        get() = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater?.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRootSubgadgets()

        recyclerView = view!!.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.setLayoutManager(layoutManager)

        val itemDecoration = getItemDecoration()
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration)
        }

        val realmQuery = realmQuery
        // A view made again for the same fragment drops the listener of its earlier results.
        dataResults?.removeAllChangeListeners()
        dataResults = findAllAsync()

        // count() runs synchronously: one record with no search text goes to replaceOneItem, while
        // two records or any search text build the list.
        if (isReplaceOneItem && realmQuery.count() == 1L && TextUtils.isEmpty(searchString)) {
            // load() blocks until the async query finishes, so index 0 can be read right away.
            dataResults!!.load()
            // No adapter or listener is set up on this path.
            dataResults!![0]?.let { replaceOneItem(it) }
        } else {
            listAdapter = newAdapter
            listAdapter!!.setData(dataResults)
            listAdapter!!.setOnItemClickListener(this)
            recyclerView.setAdapter(listAdapter)

            // Add a listener
            dataResults!!.addChangeListener(this)
        }
    }

    protected open fun getItemDecoration() : RecyclerView.ItemDecoration? {
        return DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
    }

    protected open val layoutManager: RecyclerView.LayoutManager?
        get() = LinearLayoutManager(activity)

    protected open val newAdapter: BaseRealmAdapter<T>
        get() = BaseRealmAdapter<T>(activity)

    open val realmQuery: RealmQuery<T>
        get() {
            // Every query is limited to the current gadget; for example, search text "ab" with
            // searchableField "title" adds a case-insensitive contains on title.
            var condition: RealmQuery<T> = realm.where(realmClass).equalTo("gadgetId", gadgetId)
            // Local copies of the mutable properties allow the null checks below to smart-cast.
            val searchableField = searchableField
            val searchString = searchString
            if (searchString != null && !searchString.isBlank() && searchableField != null) {
                condition = condition.contains(searchableField, searchString, Case.INSENSITIVE)
            }
            return condition
        }

    protected open fun replaceOneItem(item: T) {
        replaceFragment(item, false)
    }

    /**
     * Adds param_id = item id to the child's arguments, creating them if absent; returns null when
     * the subclass supplies no child.
     */
    protected fun getChildFragmentWithParentId(item: T): Fragment? {
        val child = getChildFragment(item)
        if (child != null) {
            var bundle: Bundle? = child.arguments
            if (bundle == null) {
                bundle = Bundle()
                child.arguments = bundle
            }
            bundle.putLong("param_id", item.id)
            return child
        }
        return null
    }

    override fun onChange(results: RealmResults<T>) {
        // When the single-item path ran there is no adapter, so changes are ignored; stopProgress
        // is told whether the results are empty.
        if (listAdapter != null) {
            stopProgress(results.isEmpty())
            listAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initRootSubgadgets also runs in onViewCreated, so the subgadget transaction is committed
        // twice.
        initRootSubgadgets()
        setDefaultTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        val searchField = searchableField

        // The search item appears only for a non-empty searchableField and an existing support
        // action bar; the cast expects an AppCompatActivity host.
        if (!TextUtils.isEmpty(searchField) && activity != null) {
            val supportActionBar = (activity as AppCompatActivity).supportActionBar
            if (supportActionBar != null) {
                // Create the search view
                val searchView = SearchView(supportActionBar.themedContext)
                menu?.add(R.string.base_fragment_search_view)?.setActionView(searchView)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                searchView.queryHint = getString(R.string.base_fragment_search_view)

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Every change to the text re-runs the query.
                    override fun onQueryTextChange(s: String): Boolean {
                        searchString = s
                        updateAdapterQuery()
                        return true
                    }

                    override fun onQueryTextSubmit(s: String): Boolean {
                        // Returning false leaves submit to the SearchView's default handling.
                        return false
                    }
                })
            }
        }
    }

    private fun updateAdapterQuery() {
        // Does nothing in single-item mode; the old listener is removed first so the discarded
        // results stop calling onChange.
        if (listAdapter != null) {
            dataResults!!.removeAllChangeListeners()
            dataResults = findAllAsync()
            dataResults!!.addChangeListener(this)
            listAdapter!!.setData(dataResults)
        }
    }

    open fun findAllAsync(): RealmResults<T> {
        return realmQuery.findAllAsync()
    }

    override fun onItemClick(position: Int, item: T) {
        replaceFragment(item, true)
    }

    private fun replaceFragment(item: T, addToBackStack: Boolean) {
        // Finds the gadget item whose id matches the clicked record, to pass on its subgadgets;
        // the value is null when there is none.
        val gadgetItem = getGadgetItem(gadgetId, item.id)
        val subGadgetIds = gadgetItem?.subGadgetIds

        replaceFragment(getChildFragmentWithParentId(item), addToBackStack, subGadgetIds)
    }

    override fun onDestroy() {
        // Stops the live results from calling onChange after the fragment is gone.
        dataResults?.removeAllChangeListeners()
        super.onDestroy()
    }

    abstract fun getChildFragment(item: T): Fragment?

}

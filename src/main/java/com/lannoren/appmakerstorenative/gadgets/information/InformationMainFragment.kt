/*
 * Shows one level of a hierarchical information gadget in a RecyclerView: the root list, a
 * category with its children, or a single article header. The list can be searched, filtered by
 * tags, ordered by location, shown on a route map, and articles can be added or edited. onCreate
 * reads the gadget settings and picks a network-backed provider with endless scrolling when
 * pagination is on, or a Realm-backed one otherwise. The provider reports loading state and
 * results back to this fragment, which fills the adapter and refreshes the route menu item.
 * Tapping an item opens another instance of this fragment for that item through the host activity.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InformationDataRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.BaseDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.DataProviderCallbacks
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.NetworkDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.RealmDataProvider
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.SnapTopLinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_gadget_information.view.*

import org.jetbrains.anko.AnkoLogger

/**
 * Serves as both the adapter's click listener and the data provider's callback target, so both of
 * them call back into this instance.
 */
class InformationMainFragment : BaseRealmGadgetFragment(),//
        InformationFragmentAdapter.OnItemClickListener,//
        DataProviderCallbacks, AnkoLogger {

    /**
     * Assigned in onCreate, so every view, menu and callback method below relies on onCreate
     * having already run.
     */
    private lateinit var dataProvider: BaseDataProvider

    private var adapter: InformationFragmentAdapter? = null
    /**
     * Header item for this level. A null value means the root level, which inCategory treats as a
     * category, so loading, search and endless scrolling stay active there.
     */
    private var infoItem: RealmInformationItem? = null

    /**
     * Recomputed only by initMapMenu in pagination mode. Without pagination it stays null when
     * showOnMap passes it to RouteActivity.
     */
    private var itemsWithCoordinates: List<RealmInformationItem>? = null
    private var locationChecker: LocationChecker? = null

    private var menu: Menu? = null
    private var routeMenuItem: MenuItem? = null

    private var isFilterActive: Boolean = false
    private var isLocationFilter: Boolean = false
    private var isPagination: Boolean = false
    private var showMoreEnabled: Boolean = false
    private var hideQty: Boolean = false
    private var isCommentsEnabled: Boolean = false

    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    private val searchSubject = PublishSubject.create<String>()
    /**
     * Text changes are debounced by 800 ms, so typing several characters quickly triggers a single
     * load after the pause. distinctUntilChanged skips a reload when the settled text equals the
     * previous one. The subscription starts with the fragment and is disposed in onDestroy.
     */
    private var searchDisposable: Disposable? = searchSubject//
            .debounce(800, TimeUnit.MILLISECONDS)//
            .distinctUntilChanged()//
            .observeOn(AndroidSchedulers.mainThread())//
            .subscribe { loadData() }//

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the provider is chosen, because the flags are passed to its constructor.
        // With no gadget settings, every flag stays false and the Realm provider is used.
        readGadgetSettings()

        infoItem = arguments?.getParcelable<RealmInformationItem>(ARG_HEADER_ITEM)

        // Pagination selects the network provider, which also uses spiceManager. Otherwise local
        // Realm data is used.
        dataProvider = if (isPagination)//
            NetworkDataProvider(activity, spiceManager, gadgetId, this,//
                    isLocationFilter, showMoreEnabled)//
        else//
            RealmDataProvider(realm, gadgetId, this,//
                    isLocationFilter, showMoreEnabled)//

        // Runs after infoItem is read, because the listener is only created for a category or for
        // the root level.
        initScrollListener()
        dataProvider.setCategoryId(parentId)
    }

    private fun readGadgetSettings() {
        gadgetSettings?.let {
            isFilterActive = it.isFilterActive
            isLocationFilter = it.isLocationFilter
            isCommentsEnabled = it.isCommentsEnabled
            showMoreEnabled = it.isShowMore
            hideQty = it.isHideQty
            isPagination = it.isPagination
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,//
            savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_gadget_information, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A positive parentId without a passed header item means the header must be fetched first;
        // initData then runs from the success callback.
        if (parentId > 0 && infoItem == null) {
            fetchCurrentItem()
        } else {
            initData()
        }
    }

    private fun fetchCurrentItem() {
        startProgress()
        spiceManager.execute(InformationDataRequest(gadgetId, parentId),//
                object : BaseErrorRequestListener<RealmInformationItem>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        // Stops the progress indicator on both success and failure.
                        stopProgress(false)
                    }

                    override fun onRequestSuccess(item: RealmInformationItem?) {
                        super.onRequestSuccess(item)
                        // The response can arrive after the fragment is detached. In that case the
                        // item is dropped.
                        if (isAdded) {
                            infoItem = item
                            initData()
                        }
                    }
                })
    }

    private fun initData() {
        // Captured before the adapter is created. When the view is recreated, the adapter survives
        // in the field, so this flag tells whether this is the first setup. The rating values are
        // computed only once.
        val adapterIsNull = adapter == null
        if (adapterIsNull) {
            adapter = InformationFragmentAdapter(activity, this@InformationMainFragment,//
                    showMoreEnabled, hideQty, isCommentsEnabled)
            adapter!!.ratingImageUrl = RatingBarUtils.getImageUrl(realm, gadgetId)
            adapter!!.isItemRated = RatingBarUtils.isItemRated(realm, parentId)
        }

        adapter?.realmInformationItem = infoItem

        view.recyclerView.adapter = adapter
        // A new layout manager is created on every call because the RecyclerView may be a new view
        // instance.
        view.recyclerView.layoutManager = SnapTopLinearLayoutManager(activity)

        if (isPagination) {
            // The scroll listener needs the current layout manager to detect when the end of the
            // list is reached.
            scrollListener?.layoutManager = view.recyclerView.layoutManager
            view.recyclerView.setOnScrollListener(scrollListener)
        }

        initSubgadgets()

        // With pagination, data is only loaded the first time the adapter is created
        if (adapterIsNull || !isPagination) {
            // The checker is created at most once. When it is needed, the first load waits for a
            // location fix or an error instead of loading right away.
            if (isLocationFilter && locationChecker == null && inCategory() && (isPagination || isRootLevel)) {
                initLocationChecker()
            } else {
                loadData()
            }
        }
    }

    override fun updateGadgetInfo(gadget: RealmGadget) {
        adapter?.let {
            // Non-data rows count as headers. For example, 12 items minus 8 data rows minus 2
            // "more" rows gives 2 headers.
            scrollListener?.headersCount = it.itemCount - it.dataSize - it.moreDataSize
            scrollListener?.totalPagesCount = gadget.totalPagesCount
            it.totalSearchResultsCount = gadget.totalItemsCount
        }
    }

    private fun initScrollListener() {
        if (isPagination && inCategory()) {
            scrollListener = object : EndlessRecyclerViewScrollListener() {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // The page number from the scroll listener goes straight to the provider,
                    // whose results arrive later through addAdapterData.
                    dataProvider.load(page)
                }
            }
        }
    }

    private fun inCategory(): Boolean {
        return infoItem == null || infoItem!!.isCategory
    }

    private fun initLocationChecker() {
        locationChecker = LocationChecker(activity)
        locationChecker?.connect(false, false)
        locationChecker?.setCallback(object : LocationChecker.LocationCheckerCallback {
            override fun onLocationChanged(location: Location) {
                // Every location update hands the position to the provider and reloads.
                dataProvider.onLocationReady(location)
                loadData()
            }

            override fun onError() {
                // Without a location the list still loads, just without the position.
                loadData()
            }

            override fun onAddressReceived(address: Address?) {
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so that setAdapterData can rebuild the menu after switching to another category.
        this.menu = menu
        if (isAdded) {
            inflater?.inflate(R.menu.information_menu, menu)
            initMenu()
        }
    }

    private fun initMenu() {
        menu?.let { menu ->
            if (isAdded) {
                dataProvider.initMenu(menu)
                initSearchMenu(menu)
                initArticleMenu(menu)
                routeMenuItem = menu.findItem(R.id.route)
                initMapMenu()
            }
        }
    }

    /**
     * Only in pagination mode. The route item is shown only if at least one loaded item has both a
     * latitude and a longitude. No data gives null, which hides the item.
     */
    private fun initMapMenu() {
        if (isPagination && routeMenuItem != null) {
            val data = adapter?.data
            itemsWithCoordinates = data?.filter { it.latitude != null && it.longitude != null }
            val visible = itemsWithCoordinates?.isNotEmpty() ?: false
            routeMenuItem?.isVisible = visible
        }
    }

    private fun initSearchMenu(menu: Menu) {
        val menuItem = menu.findItem(R.id.search)
        if (isFilterActive && inCategory()) {
            val searchView = menuItem?.actionView as SearchView
            searchView.queryHint = getString(R.string.information_menu_search)
            // The saved filter is restored inside post with submit set to true, before the
            // listener is attached, so restoring it does not push text into searchSubject.
            searchView.post {
                searchView.setQuery(dataProvider.filterString, true)
                searchView.setOnQueryTextListener(onQueryTextListener)
            }
        } else {
            // Search is hidden for articles and when filtering is turned off.
            menuItem?.isVisible = false
        }
    }

    private fun initArticleMenu(menu: Menu) {
        infoItem?.let {
            if (RealmUser.isUserTeamMember()) {
                // Only team members see these items, and at most one of them: add for a category
                // that allows team adding, otherwise edit when team editing is allowed.
                if (it.isCategory && it.isTeamAdding) {
                    menu.findItem(R.id.menu_item_add_article)?.isVisible = true
                } else if (it.isTeamEditing) {
                    menu.findItem(R.id.menu_item_edit_article)?.isVisible = true
                }
            }
        }
    }

    private fun initSubgadgets() {
        // The title is the header item's title, or the default title at the root.
        if (infoItem != null) {
            initSubgadgets(infoItem!!.subGadgetIds)
            ActionBarUtils.setTitle(activity, infoItem!!.title)
        } else {
            initRootSubgadgets()
            setDefaultTitle()
        }
    }

    override fun addAdapterData(data: List<RealmInformationItem>) {
        // Appends the next page of results and refreshes route visibility for the grown list.
        adapter?.addData(data)
        initMapMenu()
    }

    override fun setAdapterData(data: List<RealmInformationItem>?) {
        adapter?.let {
            val hasSearchQueryOrTags = dataProvider.hasSearchQuery() || dataProvider.hasCheckedTags()
            // Automatic descent only happens without a search query or checked tags.
            if (data != null && !hasSearchQueryOrTags && data.size == 1) {
                // A single result is opened directly as the current category
                val item = data.first()
                val isTeamMember = RealmUser.isUserTeamMember()
                // A lone article stays in the list for team members, and a lone item that is
                // already the current category is shown as it is.
                if ((!item.isCategory && isTeamMember) || (item.id == parentId)) {
                    updateAdapterData(data)
                } else {
                    // A managed object is copied out of Realm so the header stays usable on its
                    // own. The fragment then switches to the item's level and reloads. If that
                    // level again returns a single item, this branch repeats.
                    infoItem = if (item.isManaged) realm.copyFromRealm(item) else item
                    parentId = item.id
                    dataProvider.setCategoryId(item.id)
                    initMenu()
                    adapter?.realmInformationItem = infoItem
                    adapter?.notifyDataSetChanged()
                    initSubgadgets()
                    loadData()
                }
            } else {
                updateAdapterData(data)
            }
            initMapMenu()
        }
    }

    private fun loadData() {
        // An article header loads nothing, so an article page shows only its header.
        if (inCategory()) {
            dataProvider.load()
        }
    }

    private fun updateAdapterData(data: List<RealmInformationItem>?) {
        val isSearch = dataProvider.hasSearchQuery()
        // Categories are matched by parentId and articles by categoryId. For example, 5 search
        // hits with 3 inside the current category give a total of 3, with 2 placed under "more".
        if (isSearch && showMoreEnabled) {
            // Items directly inside the current category go first, the rest into "more"
            val categories = mutableListOf<RealmInformationItem>()
            val articles = mutableListOf<RealmInformationItem>()
            data?.let {
                for (item in data) {
                    if ((item.isCategory && item.parentId == parentId)//
                            || (!item.isCategory && item.categoryId == parentId)) {
                        categories.add(item)
                    } else {
                        articles.add(item)
                    }
                }
            }
            // In pagination mode the total comes from updateGadgetInfo instead.
            if (!isPagination) {
                adapter?.totalSearchResultsCount = categories.size
            }
            adapter?.setData(categories, articles, isSearch)
        } else {
            if (!isPagination) {
                adapter?.totalSearchResultsCount = data?.size ?: 0
            }
            adapter?.setData(data, null, isSearch)
        }
    }

    private val onQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String): Boolean {
            // Returning false lets SearchView do its default submit handling. Searching is driven
            // only by text changes.
            return false
        }

        override fun onQueryTextChange(s: String?): Boolean {
            s?.let {
                // The filter is set before emitting, so the debounced load reads the new text.
                // Null text is ignored.
                dataProvider.filterString = it
                searchSubject.onNext(it)
            }
            return true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // Every branch still falls through to the superclass result.
        when {
            id == R.id.route -> showOnMap()
            id == R.id.filter -> showFilterDialog()
            id == R.id.menu_item_add_article || id == R.id.menu_item_edit_article -> createOrEditArticle()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun createOrEditArticle() {
        infoItem?.let {
            openChildFragment(CreateItemFragment.newInstance(gadgetId, it), true)
        }
    }

    private fun showFilterDialog() {
        // The dialog opens only when the provider has a tag list. Its result comes back through
        // onActivityResult under REQUEST_CODE_TAGS.
        dataProvider.tagsList?.let {
            val fragment: InformationDialogTagsFragment = InformationDialogTagsFragment//
                    .newInstance(it, dataProvider.selectedOrCondition)
            fragment.setTargetFragment(this, REQUEST_CODE_TAGS)
            fragment.show(fragmentManager, InformationDialogTagsFragment::class.java.canonicalName)
        }
    }


    private fun openChildFragment(fragment: Fragment, addToBackStack: Boolean) {
        // Only the fragment's class and arguments are passed, so the host activity builds its own
        // instance. If the host does not implement the listener, nothing happens.
        if (activity is OnGadgetChildFragmentInteractionListener) {
            (activity as OnGadgetChildFragmentInteractionListener).onGadgetChildSelected(//
                    fragment.javaClass, fragment.arguments, addToBackStack)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_TAGS && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra defaults to true. The returned tag list replaces the provider's list
            // before reloading.
            val selectedOrCondition = data.getBooleanExtra(InformationDialogTagsFragment.ARG_SELECTED_OR_CONDITION, true)

            dataProvider.selectedOrCondition = selectedOrCondition
            dataProvider.tagsList = data.getParcelableArrayListExtra(InformationDialogTagsFragment.ARG_ARRAY_LIST_TAGS)

            loadData()
        }
    }

    override fun onItemClick(item: RealmInformationItem) {
        // The item is detached from Realm before being stored in the arguments. An article
        // inherits the current header's team-editing flag.
        val result = if (item.isManaged) realm.copyFromRealm(item) else item
        if (!result.isCategory && infoItem != null) {
            result.isTeamEditing = infoItem!!.isTeamEditing
        }

        val args = Bundle()
        args.putLong("param_id", item.id)
        args.putLong("gadget_id", gadgetId)
        args.putParcelable(ARG_HEADER_ITEM, result)

        val fragment = Fragment.instantiate(activity, InformationMainFragment::class.java.name, args)
        openChildFragment(fragment, true)
    }

    override fun onRatingClick(item: RealmInformationItem) {
        // Ratings open only for articles.
        if (!item.isCategory) {
            val fragment = InfoRatingsListFragment.newInstance(gadgetId, item)
            openChildFragment(fragment, true)
        }
    }

    override fun onShowMapClick() {
        // Passes the current header item and no item list.
        RouteActivity.start(activity, gadgetId, isPagination, 0, false, infoItem, null)
    }

    private fun showOnMap() {
        // Outside a category, the map opens with category 0 and adding turned off. Adding also
        // requires the user to be a team member.
        var categoryId: Long = 0
        var isTeamAdding = false
        if (infoItem != null && infoItem!!.isCategory) {
            categoryId = infoItem!!.id
            isTeamAdding = infoItem!!.isTeamAdding && RealmUser.isUserTeamMember()
        }
        RouteActivity.start(activity, gadgetId, isPagination, categoryId, isTeamAdding, null, itemsWithCoordinates)
    }

    override fun onShowMoreClick(scrollPosition: Int) {
        view.recyclerView.smoothScrollToPosition(scrollPosition)
    }

    override fun startLoading(start: Boolean) {
        val rlProgress = view.rlProgress
        // The progress view may be missing from the current layout, in which case the call is
        // skipped.
        if (rlProgress != null) {
            rlProgress.visibility = if (start) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroy() {
        // Releases the search subscription, the provider and the location connection before the
        // base teardown.
        searchDisposable?.dispose()
        dataProvider.destroy()
        locationChecker?.disconnect()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the tag dialog's result.
         */
        private val REQUEST_CODE_TAGS = 100
        /**
         * The same key is read in onCreate and written in onItemClick.
         */
        val ARG_HEADER_ITEM = "arg_header_item"
    }
}

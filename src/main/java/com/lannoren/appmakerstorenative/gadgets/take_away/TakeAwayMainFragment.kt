/*
 * Shows one level of a take-away catalogue (a category's products or subcategories) in a paged
 * list, with search, promo tabs, a grid/list switch and cart add/remove buttons. On first show it
 * skips levels that hold a single category, then initUI builds the adapter and layout manager,
 * attaches the overscroll handler and fetches the first page. Paging, search and neighbour
 * navigation all go through fetchProducts, which feeds processGadgetItemsResponse, so
 * mTakeAwayGadgetItems, mScrollListener and mAdapter must stay in step. Over-scrolling past either
 * edge asks the server for the previous or next category and rebuilds the screen around it. Cart
 * taps change the local cart at once and undo that change if the server call fails or does
 * nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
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
import android.widget.RelativeLayout

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.promo.PromoTabsAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

import me.everything.android.ui.overscroll.IOverScrollDecor
import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.IOverScrollUpdateListener
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter

import kotlin.math.abs

class TakeAwayMainFragment : TakeAwayShoppingBaseFragment(),
    TakeAwayFragmentAdapter.OnInnerButtonClickListener,
    TakeAwayFragmentAdapter.OnItemClickListener, TakeAwayActivity.TakeAwayUpdatesListener,
    PromoTabsAdapter.OnTabClickListener {

  /**
   * Submitting runs a search; typing runs nothing until the field is emptied, so clearing the text
   * reloads the list without a query. Returning false leaves the SearchView's own handling in
   * place.
   */
  private val mOnQueryTextListener: SearchView.OnQueryTextListener =
      object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String): Boolean {
          searchQuery(s)
          return false
        }

        override fun onQueryTextChange(s: String): Boolean {
          if (s.isEmpty()) {
            searchQuery(s)
          }
          return false
        }
      }

  /**
   * Created in onCreateView, so every use must come after the view exists.
   */
  private lateinit var mViewModeController: ViewModeController
  private lateinit var rvProducts: RecyclerView
  private lateinit var rlProgress: RelativeLayout
  private lateinit var rvTabs: RecyclerView

  /**
   * Time of the last accepted cart tap, used to drop taps that come too fast.
   */
  private var mLastRequestTime: Long = 0
  private var mSelectedTab: Int = 0

  /**
   * Set by a drag past SWIPE_THRESHOLD and cleared when the bounce-back then opens a neighbour
   * category.
   */
  private var mActivateSwipe: Boolean = false

  private var mAdapter: TakeAwayFragmentAdapter? = null
  private var mTabsAdapter: PromoTabsAdapter? = null

  /**
   * True while a page request is in flight; blocks search and stops a drag from arming a neighbour
   * swipe.
   */
  private var mIsLoading: Boolean = false
  /**
   * Replaced whenever pagination must restart (new category, new search), so its page count,
   * reverse flag and header count always describe the current list.
   */
  private lateinit var mScrollListener: EndlessRecyclerViewScrollListener
  private var mSearchQuery: String? = null
  /**
   * Loaded products of the current level; null means nothing is loaded yet and the next response
   * replaces rather than appends.
   */
  private var mTakeAwayGadgetItems: MutableList<RealmTakeAwayItem>? = null

  /**
   * Null at the gadget's root level, where requests are sent without a category.
   */
  private val categoryId: Long?
    get() = mTakeAwayGadgetItem?.id

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Created here so the lateinit listener exists before initUI or any menu callback reads it.
    initScrollListener()
  }

  override fun onCreateView(
      inflater: LayoutInflater?,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater!!.inflate(R.layout.fragment_gadget_take_away_main, container, false)
    mViewModeController = ViewModeController(gadgetId, true)
    rvProducts = view.findViewById(R.id.rvProducts)
    rlProgress = view.findViewById(R.id.rlProgress)
    rvTabs = view.findViewById(R.id.rvTabs)
    return view
  }

  override fun onCurrentItemReady(item: RealmTakeAwayItem?) {
    checkForCategoryWithOneItem()
  }

  private fun adjustSwipeRefreshLayout() {
    val decoratorAdapter = RecyclerViewOverScrollDecorAdapter(rvProducts)
    VerticalOverScrollBounceEffectDecorator(decoratorAdapter)
        .setOverScrollUpdateListener(object : IOverScrollUpdateListener {
          override fun onOverScrollUpdate(
              decor: IOverScrollDecor,
              state: Int,
              offset: Float
          ) {
            // A drag toward either edge farther than the threshold arms the swipe, but only when
            // no page is loading; the next bounce-back fires it. Example: offset -60 while
            // dragging, then bounce-back with a negative offset opens the next category.
            if (abs(offset) > SWIPE_THRESHOLD && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)) {
              if (!mIsLoading) {
                mActivateSwipe = true
              }
            } else if (state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
              mActivateSwipe = false
              val isNext = offset < 0
              openNeighbor(isNext)
            }
          }
        })
  }

  /**
   * The condition lets the swipe through only at an edge with nothing left to load. In normal mode
   * the top edge is the first page, so going back is always allowed and going forward only once
   * all pages are in. In reverse mode the list starts at the last page, so going forward is always
   * allowed and going back needs all pages.
   */
  private fun openNeighbor(isNext: Boolean) {
    if (categoryId == null) return
    val isReverseMode = mScrollListener.isReverseMode
    val allDataLoaded = mScrollListener.isAllDataLoaded
    if (!isNext && !isReverseMode || !isNext && isReverseMode && allDataLoaded || isNext && isReverseMode || isNext && !isReverseMode && allDataLoaded) {
      spiceManager.execute(TakeAwayNextCategoryRequest(gadgetId, categoryId!!, isNext),
          object : AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {
            override fun onRequestSuccess(item: RealmTakeAwayItem) {
              if (isAdded) {
                item.rootItem = mTakeAwayGadgetItem?.rootItem
                initCurrentItem(item, isNext)
              }
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
              // A 404 means this category has no neighbour in that direction, so the search moves
              // up to its parent's siblings.
              if (isAdded && statusCode == 404) {
                openNeighborCategory(isNext, mTakeAwayGadgetItem)
              }
            }

            override fun onNoNetwork() {}
          })
    }
  }

  /**
   * Clearing the list and the scroll listener makes initUI fetch afresh. Moving backward sets
   * reverse mode, so the previous category opens at its last page, next to where the user came
   * from.
   */
  private fun initCurrentItem(item: RealmTakeAwayItem, isNext: Boolean) {
    mTakeAwayGadgetItem = item
    mTakeAwayGadgetItems = null
    initScrollListener()
    mScrollListener.totalPagesCount = item.totalPagesCount
    mScrollListener.isReverseMode = !isNext
    initUI()
  }

  private fun openNeighborCategory(
      isNext: Boolean,
      parentCategory: RealmTakeAwayItem?
  ) {
    // Nothing is requested at a category without a parent id, which ends the climb.
    val parentId = parentCategory?.parentId ?: return
    spiceManager.execute(TakeAwayNextCategoryRequest(
        gadgetId,
        parentId, isNext
    ), object : AppSpiceManager.ErrorRequestListener<RealmTakeAwayItem>() {
      override fun onRequestSuccess(item: RealmTakeAwayItem) {
        if (isAdded) {
          item.rootItem = parentCategory.rootItem
          initCurrentItem(item, isNext)
        }
      }

      override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
        if (isAdded && statusCode == 404) {
          // Climbs one level per 404 via rootItem and stops when rootItem is null, or at a
          // category without a parent id.
          openNeighborCategory(isNext, parentCategory.rootItem)
        }
      }

      override fun onNoNetwork() {}
    })
  }

  override fun onCartUpdated() {
    mAdapter?.notifyDataSetChanged()
  }

  /**
   * At the root, a gadget whose only stored item is a category is not shown as a one-row list; its
   * contents are fetched instead. Inside a category, a single child is fetched through updateItem
   * the same way.
   */
  private fun checkForCategoryWithOneItem() {
    if (mTakeAwayGadgetItem == null) {
      val query = realm.where(RealmGadgetItem::class.java)
      val results = query
          .equalTo("gadgetId", gadgetId)
          .findAll()
      if (results.size == 1) {
        val item = results.first()
        if ("category" == item!!.type) {
          updateItem(null)
          return
        }
      }
      initUI()
    } else {
      if (mTakeAwayGadgetItem!!.itemsCount == 1) {
        updateItem(mTakeAwayGadgetItem!!.id)
      } else {
        initUI()
      }
    }
  }

  /**
   * Fetches the first page of itemId (null for the root). If that page is the only one and holds
   * exactly one category, the code descends into it, keeps the current item as its rootItem for
   * the way back, and checks again. Chains of single-category levels are skipped until a level has
   * more than one entry.
   */
  private fun updateItem(itemId: Long?) {
    startProgress()
    spiceManager.execute(TakeAwayGadgetItemsRequest(
        gadgetId, itemId, EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, null, null
    ), object : RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper> {
      override fun onRequestFailure(spiceException: SpiceException) {
        stopProgress(false)
      }

      override fun onRequestSuccess(wrapper: RealmTakeAwayItem.TakeAwayGadgetItemWrapper) {
        // Progress is stopped before the isAdded check, so it is cleared even when the fragment
        // has left.
        stopProgress(false)
        if (isAdded) {
          if (wrapper.items != null && wrapper.totalPagesCount == 1 && wrapper.items.size == 1 && "category" == wrapper.items!![0].type) {
            wrapper.items!![0].rootItem = mTakeAwayGadgetItem
            mTakeAwayGadgetItem = wrapper.items!![0]
            checkForCategoryWithOneItem()
          } else {
            initUI()
          }
        }
      }
    })
  }

  /**
   * Order matters: the adapter must exist before setRecyclerViewLayoutManager, which returns early
   * without one. The scroll listener's layout manager is set there before any page is fetched.
   */
  private fun initUI() {
    adjustSubgadgetsPanel()
    initRecyclerView()
    setRecyclerViewLayoutManager()
    adjustSwipeRefreshLayout()
    if (mTakeAwayGadgetItems == null) {
      // A reverse-mode list starts at its last page (totalPagesCount) and pages back toward the
      // start.
      if (mScrollListener.isReverseMode) {
        fetchProducts(mScrollListener.totalPagesCount, true)
      } else {
        fetchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, true)
      }
    } else {
      mAdapter?.setAllTabData(mTakeAwayGadgetItems)
      mAdapter?.notifyDataSetChanged()
    }
    // In reverse mode the header stays hidden until the first page is in, because the header
    // belongs above the first page. processGadgetItemsResponse adds it when that page arrives.
    if (mScrollListener.isReverseMode) {
      if (!mScrollListener.isAllDataLoaded) {
        setHeader(null)
      } else {
        setHeader(mTakeAwayGadgetItem)
      }
    } else {
      setHeader(mTakeAwayGadgetItem)
    }
    // Auto-scroll runs only on a cached list, such as when this screen is shown again with data it
    // already had.
    if (mTakeAwayGadgetItems != null) {
      autoScrollList()
    }
    setActionBarTitle()
  }

  /**
   * Looks for the remembered item id and scrolls to its row, shifted by the header rows. If the id
   * is not in the list, it goes to the first product row in reverse mode or to the last row
   * otherwise. A null id means no scrolling.
   */
  private fun autoScrollList() {
    val positionId = getAutoScrollPositionId(categoryId) ?: return
    for (i in mTakeAwayGadgetItems!!.indices) {
      val id = mTakeAwayGadgetItems!![i].id
      if (positionId != null && id == positionId) {
        postListScrolling(i + mAdapter!!.headersCount)
        return
      }
    }
    if (mScrollListener.isReverseMode) {
      postListScrolling(mAdapter!!.headersCount)
    } else {
      postListScrolling(mAdapter!!.itemCount - 1)
    }
  }

  private fun initRecyclerView() {
    val adapter = TakeAwayFragmentAdapter(realm, this, currency, gadgetId)
    adapter.applyFFG = applyFFG
    adapter.allowPurchaseWithZeroPrice = allowPurchaseWithZeroPrice
    rvProducts.adapter = adapter
    rvProducts.itemAnimator = DefaultItemAnimator()
    adapter.setOnItemClickListener(this)
    adapter.setOnInnerButtonClicked(this)
    adapter.showCategoryPhoto = showCategoryPhoto
    mAdapter = adapter
    // Tabs are applied to each new adapter, since the adapter that held them before has just been
    // replaced.
    onTAUpdate()
  }

  private fun setHeader(item: RealmTakeAwayItem?) {
    val adapter = mAdapter
    adapter!!.setHeaderViewItem(item)
    // Keeps the scroll listener's header count equal to the adapter's, so its page arithmetic
    // skips the header rows.
    mScrollListener.headersCount = adapter.headersCount
  }

  private fun fetchProducts(page: Int, replaceResults: Boolean) {
    showProgress(true)
    mIsLoading = true
    spiceManager.execute(
        TakeAwayGadgetItemsRequest(gadgetId, categoryId, page, mSearchQuery, null),
        object : RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper> {
          override fun onRequestFailure(spiceException: SpiceException) {
            mIsLoading = false
            showProgress(false)
          }

          // Failures leave the list as it was. Responses that come after the fragment is detached
          // are dropped.
          override fun onRequestSuccess(wrapper: RealmTakeAwayItem.TakeAwayGadgetItemWrapper?) {
            mIsLoading = false
            showProgress(false)
            if (isAdded && wrapper != null) {
              processGadgetItemsResponse(wrapper, page, replaceResults)
            }
          }
        })
  }

  private fun processGadgetItemsResponse(
      wrapper: RealmTakeAwayItem.TakeAwayGadgetItemWrapper,
      page: Int, replaceResults: Boolean
  ) {
    // On the first page in auto view mode the grid/list choice is made again, now that the level
    // is loaded.
    if (mTakeAwayGadgetItems == null) {
      if (mViewModeController.currentMode == ViewModeController.VIEW_TYPE_AUTO) {
        setRecyclerViewLayoutManager()
      }
    }
    mScrollListener.totalPagesCount = wrapper.totalPagesCount
    mAdapter?.let { adapter ->
      if (mTakeAwayGadgetItems == null || replaceResults) {
        mTakeAwayGadgetItems = wrapper.items
        adapter.setAllTabData(mTakeAwayGadgetItems)
        adapter.notifyDataSetChanged()
      } else {
        // Reverse-mode pages are older pages, so they go in right after the header. Example: with
        // 1 header and 20 loaded items, 10 new items are inserted at positions 1 to 10. In normal
        // mode the same 10 go in at the old item count, positions 21 to 30.
        val itemsCount = wrapper.items!!.size
        if (mScrollListener.isReverseMode) {
          mTakeAwayGadgetItems!!.addAll(0, wrapper.items!!)
          adapter.setAllTabData(mTakeAwayGadgetItems)
          adapter.notifyItemRangeInserted(adapter.headersCount, itemsCount)
        } else {
          val lastPosition = adapter.itemCount
          mTakeAwayGadgetItems!!.addAll(wrapper.items!!)
          adapter.setAllTabData(mTakeAwayGadgetItems)
          adapter.notifyItemRangeInserted(lastPosition, itemsCount)
        }
      }
      if (mScrollListener.isReverseMode) {
        // When the starting page finally arrives in reverse mode, the list is complete and the
        // header row is inserted at position 0.
        if (page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX) {
          setHeader(mTakeAwayGadgetItem)
          adapter.notifyItemInserted(0)
        }
        // The last page is the first one fetched in reverse mode, so the list jumps to its bottom.
        if (page == wrapper.totalPagesCount) {
          postListScrolling(adapter.itemCount - 1)
        }
      }
    }
  }

  private fun showProgress(show: Boolean) {
    if (isAdded) {
      rlProgress.visibility = if (show) View.VISIBLE else View.GONE
    }
  }

  private fun postListScrolling(position: Int) {
    // Posted so the scroll runs after the adapter's pending layout pass.
    rvProducts.post { rvProducts.scrollToPosition(position) }
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater!!.inflate(R.menu.take_away_menu, menu)
    //search
    val searchItem = menu!!.findItem(R.id.search)
    val searchView = searchItem.actionView as SearchView
    // When the menu is rebuilt, an active query is restored into the expanded SearchView so the
    // visible filter matches the list.
    if (!TextUtils.isEmpty(mSearchQuery)) {
      searchItem.expandActionView()
      searchView.setQuery(mSearchQuery, false)
    }
    searchView.setOnQueryTextListener(mOnQueryTextListener)
    //view mode
    val item = menu.findItem(R.id.take_away_view_mode)
    mViewModeController.setActionBarIcon(item)
  }

  override fun processCategoryChooserResult(item: RealmTakeAwayItem) {
    loadChildFragment(item, false)
  }

  private fun searchQuery(s: String) {
    // Ignored while a page or a child screen is loading, which keeps two result sets from racing
    // into the same list.
    if (!isAdded || mIsLoading || mAdapter == null) return
    if (!isChildLoading) {
      mSearchQuery = s
      initListAndFetchFirstPage()
    }
  }

  /**
   * A fresh listener resets paging to the first page. It needs the header count and layout manager
   * before it is attached, or its position maths would be off.
   */
  private fun initListAndFetchFirstPage() {
    mTakeAwayGadgetItems = null
    initScrollListener()
    mScrollListener.headersCount = mAdapter!!.headersCount
    mScrollListener.setLayoutManager(rvProducts.layoutManager)
    rvProducts.setOnScrollListener(mScrollListener)
    fetchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, true)
  }

  private fun initScrollListener() {
    // Each further page appends (replaceResults false); the direction depends on the listener's
    // reverse mode.
    mScrollListener = object : EndlessRecyclerViewScrollListener() {
      override fun onLoadMore(
          page: Int,
          totalItemsCount: Int
      ) {
        fetchProducts(page, false)
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    if (item!!.itemId == R.id.take_away_view_mode) {
      switchViewMode(item)
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * The first visible position is read before the toggle and restored after it. A
   * GridLayoutManager is also a LinearLayoutManager, so both modes are covered.
   */
  private fun switchViewMode(item: MenuItem) {
    var firstVisiblePosition = 0
    val layoutManager = rvProducts.layoutManager
    if (layoutManager is LinearLayoutManager) {
      firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
    }
    mViewModeController.toggle()
    setRecyclerViewLayoutManager()
    // The overscroll decorator is attached again for the new layout.
    adjustSwipeRefreshLayout()
    mViewModeController.setActionBarIcon(item)
    rvProducts.scrollToPosition(firstVisiblePosition)
  }

  private fun setRecyclerViewLayoutManager() {
    if (mAdapter == null) return
    var currentMode = mViewModeController.currentMode
    // Auto mode turns into a grid when the level has products and a list when it has only
    // categories.
    if (currentMode == ViewModeController.VIEW_TYPE_AUTO) {
      currentMode = if (currentLevelContainsProducts()) {
        ViewModeController.VIEW_TYPE_GRID
      } else {
        ViewModeController.VIEW_TYPE_LIST
      }
    }
    mAdapter?.setCurrentMode(currentMode)
    if (currentMode == ViewModeController.VIEW_TYPE_GRID) {
      // Landscape uses 3 columns, otherwise 2. Header rows take the full span and every other row
      // takes one cell, so with 2 columns the header fills a row and products sit two per row.
      val spanCount = if (resources.getBoolean(R.bool.isLand)) 3 else 2
      val manager = GridLayoutManager(activity, spanCount)
      manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
          val viewType: Int? = mAdapter?.getItemViewType(position)
          return if (viewType != null && viewType == TakeAwayFragmentAdapter.VIEW_TYPE_HEADER) {
            spanCount
          } else {
            1
          }
        }
      })
      rvProducts.setLayoutManager(manager)
    } else {
      rvProducts.setLayoutManager(LinearLayoutManager(activity))
    }
    // The scroll listener must follow the new layout manager, or it would go on measuring the old
    // one.
    mScrollListener.setLayoutManager(rvProducts.getLayoutManager())
    rvProducts.setOnScrollListener(mScrollListener)
  }

  /**
   * At the root this counts stored records of type item for the gadget; below the root it uses the
   * category's own product count.
   */
  private fun currentLevelContainsProducts(): Boolean {
    return if (mTakeAwayGadgetItem == null) {
      val query = realm.where(RealmGadgetItem::class.java)
      val count = query
          .equalTo("gadgetId", gadgetId)
          .equalTo("type", "item")
          .count()
      count > 0L
    } else {
      mTakeAwayGadgetItem!!.productsCount > 0
    }
  }

  /**
   * Tabs come from the hosting activity. Nothing happens before the adapter exists or when the
   * host is a different activity.
   */
  override fun onTAUpdate() {
    if (mAdapter != null && activity is TakeAwayActivity) {
      val activity = activity as TakeAwayActivity
      val tabsItems = activity.taTabsItems
      adjustTabLayout(tabsItems)
      mAdapter!!.setTakeAwayTabsGadgetItems(tabsItems)
      mAdapter!!.showTab(mSelectedTab)
      mAdapter!!.notifyDataSetChanged()
    }
  }

  private fun adjustTabLayout(tabsGadgetItems: TakeAwayTabsGadgetItems?) {
    if (tabsGadgetItems != null) {
      rvTabs.isNestedScrollingEnabled = false
      val context = activity
      val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
      rvTabs.layoutManager = layoutManager

      // The all tab is always present; new, hot and sale are added only when their lists have
      // entries.
      val menuIds = ArrayList<Int>()
      menuIds.add(TakeAwayActivity.TAB_ALL)

      if (!ListUtils.isEmpty(tabsGadgetItems.newestItems)) menuIds.add(TakeAwayActivity.TAB_NEW)
      if (!ListUtils.isEmpty(tabsGadgetItems.hotItems)) menuIds.add(TakeAwayActivity.TAB_HOT)
      if (!ListUtils.isEmpty(tabsGadgetItems.discountedItems)) menuIds.add(TakeAwayActivity.TAB_SALE)

      mTabsAdapter = PromoTabsAdapter(activity, menuIds)
      mTabsAdapter!!.currentTab = mSelectedTab
      mTabsAdapter!!.onTabClickListener = this
      rvTabs.adapter = mTabsAdapter
    }
    // The strip is hidden when there are no tabs or only the all tab. A null argument keeps the
    // previous tabs adapter.
    if (mTabsAdapter == null || mTabsAdapter!!.itemCount <= 1) {
      rvTabs.visibility = View.GONE
    } else {
      rvTabs.visibility = View.VISIBLE
    }
  }

  override fun onTabClicked(menuId: Int) {
    if (mAdapter == null) return
    // Tapping the tab that is already open does nothing, so the list position is kept.
    if (mSelectedTab != menuId) {
      mSelectedTab = menuId
      rvProducts.scrollToPosition(0)
      mAdapter?.showTab(menuId)
      mAdapter?.notifyDataSetChanged()
    }
  }

  override fun onItemClicked(item: RealmTakeAwayItem) {
    // The current level becomes the child's rootItem, which is how the chain back to parent levels
    // is kept.
    item.rootItem = mTakeAwayGadgetItem
    loadChildFragment(item, true)
  }

  /**
   * The parameter isAdded hides Fragment.isAdded here; the callbacks below use the qualified form
   * to check attachment.
   */
  override fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean) {
    val now = System.currentTimeMillis()
    // Taps closer together than SEND_RESPONSE_THRESHOLD are dropped; abs also covers a clock that
    // moved backward.
    val delta = Math.abs(mLastRequestTime - now)
    if (delta < TakeAwayItemFragment.SEND_RESPONSE_THRESHOLD) return
    mLastRequestTime = now

    checkBaseQty(product, isAdded)
  }

  private fun sendAddRemoveRequest(product: RealmTakeAwayItem, isAdded: Boolean) {
    // The local cart changes at once and the request follows; the change is undone if the server
    // reports failure.
    CartController.getInstance().addProduct(realm, gadgetId, product, isAdded)
    mAdapter?.notifyDataSetChanged()

    val request = TakeAwayAddRemoveCartFastRequest(gadgetId, product.id, isAdded)
    singleThreadSpiceManager.execute(request, object : RequestListener<TakeAwayAddToCartResponse> {
      override fun onRequestFailure(spiceException: SpiceException) {
        restoreProductCount()
      }

      override fun onRequestSuccess(response: TakeAwayAddToCartResponse?) {
        if (this@TakeAwayMainFragment.isAdded && response != null) {
          // Success means the server changed a nonzero count in the requested direction. Example:
          // adding with itemsAdded 0 undoes the local add and shows the not-available message.
          val success = if (isAdded) response.itemsAdded != 0 else response.itemsRemoved != 0
          if (!success) {
            restoreProductCount()
          }
          if (response.itemsAdded == 0 && isAdded) {
            Toaster.showShort(activity, R.string.take_away_product_not_available_msg)
          }
        }
      }

      // Undoes the local change by applying the opposite operation, only while the fragment is
      // attached.
      private fun restoreProductCount() {
        if (this@TakeAwayMainFragment.isAdded && mAdapter != null) {
          CartController.getInstance().addProduct(realm, gadgetId, product, !isAdded)
          mAdapter?.notifyDataSetChanged()
        }
      }
    })
  }

  private fun checkBaseQty(product: RealmTakeAwayItem, isAdded: Boolean) {
    // Removing when the cart holds exactly baseQty of the product needs confirmation first.
    // Example: baseQty 3 and 3 in the cart shows the dialog, and only OK sends the removal.
    if (!isAdded && product.baseQty != null) {
      val totalProductCount = CartController.getInstance().getTotalProductCount(realm, gadgetId, product.id)
      if (product.baseQty == totalProductCount) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.warning_cart_minimum_amount_of_product, product.baseQty))
            .setPositiveButton(android.R.string.ok) { _, _ -> sendAddRemoveRequest(product, isAdded) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
        return
      }
    }
    sendAddRemoveRequest(product, isAdded)
  }

  companion object {
    /**
     * Overscroll offset, in the decorator's units, that a drag must exceed to arm
     * neighbour-category navigation.
     */
    const val SWIPE_THRESHOLD = 50
  }
}

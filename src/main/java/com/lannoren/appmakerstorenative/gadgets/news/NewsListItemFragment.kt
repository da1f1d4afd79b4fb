/*
 * Lists the RSS items stored for one gadget and parent, backed by an async Realm query whose
 * change listener refreshes the adapter. On first creation the feed is fetched from the URL
 * argument, each item is tagged with gadgetId and parentId, and the stored items are replaced in
 * one transaction, which the listener then picks up. Tapping an item opens NewsContentFragment
 * with a detached copy. Feed subscriptions and Realm listeners are released in onDestroy.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.realm.RealmChangeListener
import io.realm.RealmResults

class NewsListItemFragment : BaseRealmGadgetFragment() {

    /**
     * Kept as a field so its change listeners can be removed on a new view and in onDestroy.
     */
    private var rssResults: RealmResults<RssItem>? = null
    /**
     * Holds the feed subscription; disposing it in onDestroy stops onSuccess running after the
     * fragment is gone.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        getView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        startProgress()
        // This is an async query. Progress stops from the change listener only once non-empty
        // results arrive. A view made again drops the listener of the earlier results.
        rssResults?.removeAllChangeListeners()
        rssResults = realm.where(RssItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("parentId", parentId)
                .findAllAsync()
        // The adapter is given the live results, so it reads whatever the async query has loaded
        // so far.
        val adapter = NewsListItemAdapter(activity)
        adapter.setOnItemClickListener(object : BaseRealmAdapter.OnItemClickListener<RssItem> {
            override fun onItemClick(position: Int, item: RssItem) {
                // copyFromRealm gives an object not tied to this Realm instance, so it can be put
                // into the new fragment's Bundle.
                val copyItem = realm.copyFromRealm(item)
                replaceFragment(NewsContentFragment.newInstance(copyItem), true)
            }
        })
        adapter.setData(rssResults)
        getView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        if (rssResults != null) {
            rssResults!!.addChangeListener(RealmChangeListener<RealmResults<RssItem>> { element ->
                if (!element.isEmpty()) {
                    this@NewsListItemFragment.stopProgress(false)
                }
                // The adapter is refreshed on every change, even while the results are still
                // empty.
                adapter.notifyDataSetChanged()
            })
        }
        // The feed is fetched only on first creation; after a restore the stored items are shown
        // from Realm.
        if (savedInstanceState == null) {
            loadRss()
        }
        // Any error while reading the sub-gadget list is printed and ignored, so the news list
        // still shows.
        try {
            val subGadgetIds = arguments.getParcelableArrayList<RealmLong>(ARG_SUBGADGETS)
            initSubgadgets(subGadgetIds?.toList())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title comes from the arguments and is set once the activity exists.
        ActionBarUtils.setTitle(activity, arguments.getString(ARG_TITLE))
    }

    private fun loadRss() {
        val url = arguments.getString(ARG_URL)
        // When offline or with an empty URL, no request is made and only items already stored are
        // shown.
        if (CheckInternetConnection.isConnected(activity) && !TextUtils.isEmpty(url)) {
            val disposable = RssReader()
                    .getObservable(url)
                    .map { list: List<RssItem> ->
                        for (item in list) {
                            item.gadgetId = gadgetId
                            item.parentId = parentId
                        }

                        list
                    }
                    .subscribe(this::onSuccess,
                            Consumer { e: Throwable ->
                                e.printStackTrace()
                                // The error can arrive after the fragment has left its activity,
                                // so the toast is skipped then.
                                if (activity != null) {
                                    Toaster.showError(activity, getString(R.string.error_read_rss))
                                }
                            })
            compositeDisposable.add(disposable)
        }
    }

    private fun onSuccess(result: List<RssItem>) {
        // Passes true when the feed returned no items, since the listener only stops progress for
        // non-empty results.
        this@NewsListItemFragment.stopProgress(result.isEmpty())
        // Old items for this gadget and parent are deleted before inserting, so items no longer in
        // the feed disappear, all in one transaction.
        realm.executeTransaction({ realm ->
            realm.where(RssItem::class.java).equalTo("gadgetId", gadgetId)
                    .equalTo("parentId", parentId)
                    .findAll()
                    .deleteAllFromRealm()
            realm.insertOrUpdate(result)
        })
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        if (rssResults != null) {
            rssResults!!.removeAllChangeListeners()
        }
        super.onDestroy()
    }

    companion object {
        val ARG_TITLE = "arg_title"
        val ARG_URL = "arg_url"
        val ARG_SUBGADGETS = "arg_subgadgets"

        /**
         * When subGadgets is null the key is left out, and onViewCreated then reads null for it.
         */
        fun newInstance(title: String, url: String?, subGadgets: List<RealmLong>?): NewsListItemFragment {
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_URL, url)
            // Only an ArrayList can be put in the Bundle, so the ids are copied into one.
            if (subGadgets != null) {
                args.putParcelableArrayList(ARG_SUBGADGETS, ArrayList(subGadgets))
            }
            val fragment = NewsListItemFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

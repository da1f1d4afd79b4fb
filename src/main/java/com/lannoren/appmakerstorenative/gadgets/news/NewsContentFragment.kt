/*
 * Shows a single RSS item passed in through the fragment arguments. It sets the activity title,
 * loads the image, renders the body in a web view and wires a button to open the item's link.
 * onCreateView reads the item from the arguments, so the fragment should be built with
 * newInstance.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.CustomWebView

class NewsContentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_gadget_news_content, container, false)
        val imageViewPhoto = rootView.findViewById(R.id.imageView) as ImageView
        val webView = rootView.findViewById(R.id.webView) as CustomWebView
        val button = rootView.findViewById(R.id.button) as Button
        // Arguments are expected to be set by newInstance; a missing item leads to the null return
        // below.
        val rssItem = arguments.getParcelable<RssItem>(ARG_RSS_ITEM)
        if (rssItem != null) {
            activity.title = rssItem.title
            Glider.show(activity, rssItem.urlImage, imageViewPhoto)
            // Content is preferred over description, and the web view is hidden when both are
            // blank.
            if (!isEmpty(rssItem.content)) {
                webView.loadData(rssItem.content)
            } else if (!isEmpty(rssItem.description)) {
                webView.loadData(rssItem.description)
            } else {
                webView.visibility = View.GONE
            }
            val link = rssItem.link
            // With no link there is nothing to open, so the button is hidden.
            if (TextUtils.isEmpty(link)) {
                button.visibility = View.GONE
            } else {
                button.setOnClickListener { IntentUtils.openLink(activity, link) }
            }
            return rootView
        }
        // With no item, no view is created for this fragment.
        return null
    }

    /**
     * Blank counts as empty: every whitespace character is removed first, so " \n\t" becomes ""
     * and returns true.
     */
    private fun isEmpty(value: String?): Boolean {
        return value == null || "\\s".toRegex().replace(value, "").isEmpty()
    }

    companion object {
        val ARG_RSS_ITEM = "arg_rss_item"

        fun newInstance(rssItem: RssItem): NewsContentFragment {
            val args = Bundle()
            args.putParcelable(ARG_RSS_ITEM, rssItem)
            val fragment = NewsContentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

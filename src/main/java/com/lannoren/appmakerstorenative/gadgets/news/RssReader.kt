/*
 * Downloads a news feed from a URL, parses it as XML with Jsoup and turns each entry into an
 * RssItem, returned as an RxJava Single. The feed counts as RSS if it has any <item> elements and
 * as Atom otherwise, and each element goes to the matching mapper. RSS dates are parsed with the
 * shared rssDateFormat, and Atom dates with RfcDateTimeParser. The network work runs on the IO
 * scheduler and the list is delivered on the Android main thread.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.text.TextUtils
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.RfcDateTimeParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.jsoup.select.Elements

class RssReader {
    companion object {
        private const val CATEGORY = "category"
        /**
         * In Jsoup selectors "|" stands for the XML namespace colon, so this matches
         * <content:encoded>, and the media constants below match <media:content> and
         * <media:thumbnail>.
         */
        private const val CONTENT = "content|encoded"
        private const val DESCRIPTION = "description"
        private const val IMAGE = "image"
        private const val LINK = "link"
        private const val MEDIA_CONTENT = "media|content"
        private const val MEDIA_THUMBNAIL = "media|thumbnail"
        private const val PUB_DATE = "pubDate"
        private const val TITLE = "title"
        private const val URL = "url"
    }
    private val rssDateFormat:SimpleDateFormat
    init {
        // The pattern fits RSS dates such as "Tue, 3 Jun 2008 11:05:30 GMT". Locale.ENGLISH lets
        // the day and month names parse whatever the device locale is.
        rssDateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH)
    }

    /**
     * Nothing is fetched until the Single is subscribed to. A failed or timed-out connection
     * (10000 ms) reaches the subscriber as onError.
     */
    fun getObservable(url: String?): Single<out List<RssItem>> {
        return Single.fromCallable {
            val document = Jsoup.connect(url).timeout(10000).ignoreContentType(true)
                .parser(Parser.xmlParser()).get()
            var elements: Elements = document.select("item")
            // No RSS <item> elements means the feed is Atom with <entry> elements
            val isAtom: Boolean
            if (ListUtils.isEmpty(elements)) {
                isAtom = true
                elements = document.select("entry")
            }
            else isAtom = false
            // Items keep the order they have in the document. A feed with neither <item> nor
            // <entry> elements gives an empty list.
            val items = ArrayList<RssItem>(elements.size)
            for (element in elements) {
                val rssItem: RssItem
                if (isAtom) rssItem = getAtomItem(element)
                else        rssItem = getRssItem(element)
                items.add(rssItem)
            }
            return@fromCallable items
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun getAtomItem(element: Element): RssItem {
        val rssItem = RssItem()
        // Atom entries take their date from <updated>. The raw string is stored as pubDate even
        // when it cannot be parsed, and then pubDateMillis is left unset.
        val dateString = element.select("updated").first()?.text()
        if (!TextUtils.isEmpty(dateString)) {
            val date = RfcDateTimeParser.parseDateString(dateString)
            if (date != null) rssItem.setPubDateMillis(date.time)
        }
        rssItem.setTitle(element.select("title").first()?.text())
        rssItem.setDescription(element.select("summary").first()?.text())
        // absUrl resolves the href against the document's base URI. If the URL cannot be resolved,
        // it returns an empty string.
        rssItem.setLink(element.select(LINK).first()?.absUrl("href"))
        // Only a link whose type is exactly image/png is used as the entry's image.
        rssItem.setUrlImage(element.select("link[type=image/png]").first()?.absUrl("href"))
        rssItem.setPubDate(dateString)
        return rssItem
    }

    private fun getRssItem(element: Element): RssItem {
        val rssItem = RssItem()
        val contentElement = element.select(CONTENT).first()
        if (contentElement != null) {
            rssItem.setContent(contentElement.text())
            rssItem.setContentType(contentElement.attr("type"))
            rssItem.setContentUrl(contentElement.attr("url"))
        }
        rssItem.setDescription(element.select(DESCRIPTION).first()?.text())
        // In RSS the link is the element's text, unlike Atom, where it comes from the href
        // attribute.
        rssItem.setLink(element.select(LINK).first()?.text())
        // The image source is chosen in order: media:thumbnail, then media:content, then image. An
        // item that has both a thumbnail and media content uses the thumbnail's url.
        val imageUrl = if (!element.select(MEDIA_THUMBNAIL).isEmpty())
                           element.select(MEDIA_THUMBNAIL).attr(URL) else if (!element.select(MEDIA_CONTENT).isEmpty())
                           element.select(MEDIA_CONTENT).attr(URL) else if (!element.select(IMAGE).isEmpty())
                           element.select(IMAGE).attr(URL) else null
        val pubDate = element.select(PUB_DATE).first()?.text()
        if (!TextUtils.isEmpty(pubDate)) {
            try {
                // If parsing fails, the stack trace is printed and the item keeps only the raw
                // pubDate text, with no millis.
                val date = rssDateFormat.parse(pubDate)
                rssItem.setPubDateMillis(date.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        rssItem.setTitle(element.select(TITLE).first()?.text())
        rssItem.setUrlImage(imageUrl)
        rssItem.setPubDate(pubDate)
        // Missing type or url attributes on the enclosure come back as empty strings.
        val enclosureElement = element.select("enclosure")?.first()
        if (enclosureElement != null) {
            rssItem.setEnclosureType(enclosureElement.attr("type"))
            rssItem.setEnclosureUrl(enclosureElement.attr("url"))
        }
        return rssItem
    }
}

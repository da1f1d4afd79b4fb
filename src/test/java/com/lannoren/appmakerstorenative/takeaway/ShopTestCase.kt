/*
 * Base of the shop tests: openShop loads the backend's app status and content into Realm and
 * starts TakeAwayActivity for gadget 9 with the intent the gadget list would build. The other
 * helpers read whichever fragment sits in the activity's container. They cover the list's rows and
 * titles, the toolbar menu and cart badge, and the latest dialog. The rest drive the main looper,
 * drag views, and read the backend's cart for this installation. The tall w400dp-h1400dp window
 * matters because rows() sees only the rows laid out on screen.
 */
package com.lannoren.appmakerstorenative.takeaway

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The shop (gadget 9) opened as the gadget list opens it, against the backend's catalog and carts.
 */
@Config(qualifiers = "w400dp-h1400dp")
abstract class ShopTestCase : AppTestCase() {

    /**
     * Set by openShop; reading it before then throws, as for any lateinit property.
     */
    protected lateinit var activity: TakeAwayActivity

    /**
     * The backend's seed for gadget 9; changes made before openShop are loaded with the content.
     */
    protected val shop: JsonObject
        get() = backend.gadget(9)

    /**
     * Throws if no catalog entry has the id.
     */
    protected fun product(id: Long): JsonObject =
            shop.getAsJsonArray("catalog").map { it.asJsonObject }.first { it.get("id").asLong == id }

    /** Loads the app status and content (with any change made to the seed first), then opens the shop. */
    protected fun openShop(): TakeAwayActivity {
        val api = app.getApiComponent().getApi()
        // use closes the Realm instance after the status and then the content have been stored.
        Realm.getDefaultInstance().use {
            RealmContentManager.getInstance().updateAppStatus(it, api.getAppStatusRequest())
            RealmContentManager.getInstance().updateAppContent(it, api.getAppContent(null, "[]"))
        }
        // A plain activity, only there to give GadgetTransactionImpl a context to build the start
        // intent with.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val intent = GadgetTransactionImpl(host).getStartIntent("take_away", 9)
        activity = Robolectric.buildActivity(TakeAwayActivity::class.java, intent).setup().get()
        return activity
    }

    protected val current: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Ids resolve in the current fragment's view, so the same id reads the list, detail or cart
     * screen, whichever is shown.
     */
    protected fun view(id: Int): View = current.view!!.findViewById(id)

    protected fun text(id: Int): String = (view(id) as TextView).text.toString()

    protected val list: RecyclerView
        get() = view(R.id.rvProducts) as RecyclerView

    /** The rows of a list as laid out, by their titles. */
    protected fun rows(rv: RecyclerView = list): List<View> {
        // Runs pending work first so that the children reflect the latest adapter changes; rows
        // scrolled off the screen are not children, which is why the tests scroll before reading
        // them.
        idle()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Every row needs a tvTitle view, or reading its text throws.
     */
    protected fun titles(rv: RecyclerView = list) = rows(rv).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    /**
     * Throws when no laid-out row has the title, so callers wait for it first.
     */
    protected fun row(title: String, rv: RecyclerView = list) = rows(rv).first { it.findViewById<TextView>(R.id.tvTitle).text == title }

    /**
     * Passes as soon as all the titles are shown, whatever the order or the other rows.
     */
    protected fun waitForTitles(vararg expected: String) = waitFor(expected.toList()) { titles().containsAll(expected.toList()) }

    /** Waits for a condition on the list; on a timeout, tells what the list shows. */
    protected fun waitFor(expected: List<String>, condition: () -> Boolean = { titles() == expected }) {
        try {
            waitUntil(condition = condition)
        } catch (e: AssertionError) {
            // Fails with the expected and shown titles side by side; if they match by now, the
            // original timeout is thrown.
            assertEquals(expected, titles())
            throw e
        }
    }

    protected fun menuItem(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * Runs the item as though the user had picked it.
     */
    protected fun selectMenu(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /**
     * The activity's cart badge; "" while it is hidden, so an empty cart reads as "".
     */
    protected fun badge() = activity.findViewById<TextView>(R.id.tvCount).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    protected fun idle(): Unit = shadowOf(Looper.getMainLooper()).idle()

    /** Drags a view by dy pixels and lets it go, then lets the bounce-back run. */
    protected fun drag(target: View, dy: Float) {
        val time = SystemClock.uptimeMillis()
        // All the events carry the same time and x; only y moves.
        fun send(action: Int, y: Float) = target.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 300f)
        // Ten equal steps: with dy -300 the finger goes from 300 to 270, 240 and so on, down to 0.
        for (step in 1..10) {
            send(MotionEvent.ACTION_MOVE, 300f + dy * step / 10)
        }
        send(MotionEvent.ACTION_UP, 300f + dy)
        // Moves the looper's clock a second ahead, so the bounce-back animation runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Runs the main looper for a while, for answers that change nothing. */
    protected fun settle() {
        // Waits in real time, 1.5 s, idling every 20 ms, so answers coming from other threads
        // reach the main looper; it is used where the check is that nothing changed.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    protected fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    protected inline fun <reified T : View> find(root: View): T? = all(root).filterIsInstance<T>().firstOrNull()

    /**
     * The root first, then each child's subtree in order, so find returns the first match in
     * depth-first order.
     */
    protected fun all(root: View): List<View> =
            listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** The backend's cart of this installation. */
    protected fun serverCart(): JsonObject {
        // The carts are kept under the app's session token; a missing cart or row list gives an
        // empty one, so serverUnits reads 0.
        val rows = backend.data.getAsJsonObject("carts")?.getAsJsonObject(SessionToken.getSessionToken())?.getAsJsonArray("rows")
        return JsonObject().apply { add("rows", rows ?: com.google.gson.JsonArray()) }
    }

    /**
     * Sums over all the product's rows, since sizes and options can split one product into several
     * rows.
     */
    protected fun serverUnits(productId: Long) = serverCart().getAsJsonArray("rows").map { it.asJsonObject }
            .filter { it.get("product_id").asLong == productId }.sumOf { it.get("quantity").asInt }
}

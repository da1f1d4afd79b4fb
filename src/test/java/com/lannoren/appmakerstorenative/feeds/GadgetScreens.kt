package com.lannoren.appmakerstorenative.feeds

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import io.realm.Realm
import org.robolectric.Robolectric

/** Stores the backend's app content as the launcher does, then opens a gadget as GadgetLoader does. */
fun openGadget(app: AMSApplication, key: String, gadgetId: Long): GadgetActivity {
    val content = app.getApiComponent().getApi().getAppContent(null, null)
    Realm.getDefaultInstance().use { RealmContentManager.getInstance().updateAppContent(it, content) }
    val params = GadgetParamBundle().apply { setGadgetId(gadgetId) }
    return Robolectric.buildActivity(GadgetActivity::class.java,
            GadgetActivity.getStartIntent(app, GadgetLoader.getFragmentNameByKey(key), params.bundle)).setup().get()
}

val GadgetActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.container)

fun RecyclerView.rowCount(): Int = adapter?.itemCount ?: 0

/** Lays the list out, so its rows are views. */
fun RecyclerView.layOut() {
    measure(0, 0)
    layout(0, 0, 1000, 4000)
}

fun RecyclerView.clickRow(position: Int) {
    layOut()
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

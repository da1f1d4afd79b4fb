package com.lannoren.appmakerstorenative.media

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import io.realm.Realm
import org.robolectric.Robolectric

/**
 * Stores the backend's app content as the content sync does, and opens gadget screens the way
 * GadgetLoader's names are opened.
 */
abstract class MediaTestCase : AppTestCase() {

    protected fun syncContent() {
        val content = app.getApiComponent().getApi().getAppContent(null, null)
        Realm.getDefaultInstance().use { RealmContentManager.getInstance().updateAppContent(it, content) }
    }

    protected fun open(fragmentName: String, gadgetId: Long, paramId: Long = 0): AppCompatActivity {
        val param = GadgetParamBundle().apply {
            setGadgetId(gadgetId)
            parentId = paramId
        }
        val intent = Intent(app, TempHost::class.java)
                .putExtra(BaseAppActivity.FRAGMENT_NAME, fragmentName)
                .putExtra(BaseAppActivity.BUNDLE, param.bundle)
        val activity = Robolectric.buildActivity(TempHost::class.java, intent).setup().get()
        waitUntil { true }
        return activity
    }

    protected fun list(activity: AppCompatActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null && list.adapter!!.itemCount > 0 && list.childCount > 0 }
        return list
    }

    protected fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}

package com.lannoren.appmakerstorenative.media

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.GadgetUpdateService
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stores the backend's app content as the content sync does, and opens gadget screens the way
 * GadgetLoader's names are opened.
 */
abstract class MediaTestCase : AppTestCase() {

    /** Runs the content sync, which stores the gadgets, their items and the promo content. */
    protected fun syncContent() {
        var done = false
        GadgetUpdateService.start(app, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, resultData: Bundle?) {
                done = true
            }
        })
        Robolectric.buildService(GadgetUpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { done }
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

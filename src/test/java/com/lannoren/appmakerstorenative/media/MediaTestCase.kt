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
import com.lannoren.appmakerstorenative.GadgetActivity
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
        Robolectric.buildService(GadgetUpdateService::class.java, startedService(GadgetUpdateService::class.java)).create().startCommand(0, 1)
        waitUntil { done }
    }

    protected fun open(fragmentName: String, gadgetId: Long, paramId: Long = 0): AppCompatActivity {
        val param = GadgetParamBundle().apply {
            setGadgetId(gadgetId)
            parentId = paramId
        }
        val activity = Robolectric.buildActivity(GadgetActivity::class.java, GadgetActivity.getStartIntent(app, fragmentName, param.bundle)).setup().get()
        waitUntil { true }
        return activity
    }

    /** The last intent that started this service (screens start RoboSpice's services too). */
    protected fun startedService(serviceClass: Class<*>): Intent =
            generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className == serviceClass.name }

    protected fun list(activity: AppCompatActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null && list.adapter!!.itemCount > 0 && list.childCount > 0 }
        return list
    }

    protected fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}

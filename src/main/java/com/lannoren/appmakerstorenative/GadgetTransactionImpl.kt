/*
 * Turns a gadget selection into an Activity launch, or a child selection into a fragment swap
 * inside the host activity. getStartIntent maps the gadget key to a fragment class name, may
 * switch to that gadget's child fragment, and then picks which activity hosts it. openGadget
 * launches the chosen intent for a result. Child selections instantiate the named fragment and put
 * it into the host's R.id.container. Both paths catch Fragment.InstantiationException and show an
 * error toast instead of opening anything.
 */
package com.lannoren.appmakerstorenative

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment
import com.lannoren.appmakerstorenative.gadgets.poi.PoiDetailFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.Toaster

import org.jetbrains.anko.AnkoLogger

/**
 * Holds only the host activity, which creates every intent, fragment and toast. The child path
 * replaces R.id.container in its layout.
 */
class GadgetTransactionImpl(private val activity: FragmentActivity) : OnGadgetFragmentInteractionListener, OnGadgetChildFragmentInteractionListener, AnkoLogger {

    /**
     * A top-level selection has no item, so itemId is 0 and the gadget's own fragment is used
     * rather than its child.
     */
    override fun onNewGadgetSelected(key: String, gadgetId: Long) {
        openGadget(key, gadgetId, 0, false)
    }

    fun openGadget(key: String, gadgetId: Long, itemId: Long, isItem: Boolean) {
        // Request code 0. Nothing launches when getStartIntent returns null after a failed
        // instantiation.
        val startIntent = getStartIntent(key, gadgetId, itemId, isItem)
        // For a result, so that the host hears of a logout (result 11) in the gadget.
        startIntent?.let { activity.startActivityForResult(it, 0) }
    }

    fun getStartIntent(key: String, gadgetId: Long, itemId: Long = 0, isItem: Boolean = false): Intent? {
        try {
            // The same itemId fills both parentId and the current item id, so with the defaults
            // both are 0.
            val param = GadgetParamBundle().apply {
                this.setGadgetId(gadgetId)
                this.parentId = itemId
                this.setCurrentItemId(itemId)
            }
            var fragmentName: String = GadgetLoader.getFragmentNameByKey(key)
            // The instance is created only for the type check below and is never attached. An
            // unknown name throws the InstantiationException caught at the end.
            val fragment = Fragment.instantiate(activity, fragmentName)
            // For an item of a GadgetParentFragment gadget, the name becomes its child class. If
            // getChildFragmentClass returns null, the parent name stays.
            if (isItem && fragment is GadgetParentFragment) {
                fragment.getChildFragmentClass()?.let {
                    fragmentName = it.name
                }
            }
            // Branches are tried in order, so a PoiDetailFragment name gets the activity without
            // an action bar even when the key is "login".
            return when {
                fragmentName == PoiDetailFragment::class.java.name -> {
                    GadgetActivityNoActionBar.getStartIntent(activity, fragmentName, param.bundle)
                }
                // With nobody signed in, the account gadget signs in first, then shows its screen.
                key == "login" && !UserToken.isAuthorized() -> {
                    // The host receives LoginFragment, with the arguments that
                    // LoginFragment.newInstance builds from the resolved target name and the
                    // gadget params.
                    GadgetActivity.getStartIntent(activity, LoginFragment::class.java.name, LoginFragment.newInstance(fragmentName, param.bundle).arguments)
                }
                fragmentName == TakeAwayMainFragment::class.java.name -> {
                    // The take-away main fragment is hosted by its own activity, which also
                    // receives the isItem flag.
                    TakeAwayActivity.getStartIntent(activity, isItem, param.bundle)
                }
                else -> {
                    GadgetActivity.getStartIntent(activity, fragmentName, param.bundle)
                }
            }
        } catch (e: Fragment.InstantiationException) {
            Toaster.showError(activity, "This gadget is not implemented yet")
            e.printStackTrace()
        }

        // Reached only after the catch, so callers get null when the fragment class cannot be
        // instantiated.
        return null
    }

    /**
     * Unlike getStartIntent, this stays in the current activity. The new fragment takes
     * R.id.container, with params as its arguments.
     */
    fun onGadgetChildSelected(fragmentClassName: String, params: Bundle?, addToBackStack: Boolean) {
        try {
            val fragment = Fragment.instantiate(activity, fragmentClassName, params)
            val transaction = activity.supportFragmentManager.beginTransaction()
            // The first two animations run on the forward swap, and the last two on popping back.
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_to_right)
            transaction.replace(R.id.container, fragment)
            if (addToBackStack) {
                // The class name doubles as the back stack entry name. Without this, Back does not
                // return to the replaced fragment.
                transaction.addToBackStack(fragmentClassName)
            }
            transaction.commit()
        } catch (e: Fragment.InstantiationException) {
            Toaster.showError(activity, "This gadget is not implemented yet")
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            // If the fragment has already lost its state, the transaction throws.
            Log.e("GadgetTransactionImpl", "Fragment already lost state")
        }
    }

    /**
     * A null class is ignored with no toast. Otherwise it goes through the name-based overload.
     */
    override fun onGadgetChildSelected(fragmentClass: Class<out Fragment>?, params: Bundle?, addToBackStack: Boolean) {
        fragmentClass?.let {
            onGadgetChildSelected(it.name, params, addToBackStack)
        }
    }
}

/*
 * Hosts the promo gadget screen. It inflates the promo layout and, once the activity exists,
 * places a PromoListFragment of TYPE_PROMO into flContainer. It passes on its own arguments and
 * then sets up root subgadgets.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment

class PromoMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_gadget_promo, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initPromoFragment()
        initRootSubgadgets()
    }

    private fun initPromoFragment() {
        // replace swaps out any fragment already in flContainer, so a repeat call leaves a single
        // list there instead of stacking a second one.
        val promoFragment = PromoListFragment.newInstance(arguments, PromoListFragment.TYPE_PROMO, true)
        childFragmentManager.beginTransaction()
                .replace(R.id.flContainer, promoFragment)
                .commit()
    }
}

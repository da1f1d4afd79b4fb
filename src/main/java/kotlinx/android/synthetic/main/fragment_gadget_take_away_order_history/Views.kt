// The view accessors that the retired kotlin-android-extensions plugin generated for
// fragment_gadget_take_away_order_history.xml, for the views the code uses. Like the plugin's,
// they are null once the fragment has no view.
package kotlinx.android.synthetic.main.fragment_gadget_take_away_order_history

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.view.ThemedTabLayout

/**
 * The type is the platform type ThemedTabLayout!, so Kotlin callers can use it without ?. and fail
 * only when it is null.
 */
val Fragment.tabLayout
    get() = FragmentViews.find<ThemedTabLayout>(this, R.id.tabLayout)

val Fragment.rvOrders
    get() = FragmentViews.find<RecyclerView>(this, R.id.rvOrders)

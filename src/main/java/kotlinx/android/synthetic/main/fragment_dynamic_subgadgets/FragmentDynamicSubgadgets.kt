// The view accessors that the retired kotlin-android-extensions plugin generated for
// fragment_dynamic_subgadgets.xml, for the views the code uses.
package kotlinx.android.synthetic.main.fragment_dynamic_subgadgets

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.R

/**
 * Throws when the fragment has no view, before onCreateView or after onDestroyView.
 */
val Fragment.rvGadgets: RecyclerView
    get() = view!!.findViewById(R.id.rvGadgets)

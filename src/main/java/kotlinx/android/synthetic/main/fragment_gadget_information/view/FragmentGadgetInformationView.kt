// The view accessors that the retired kotlin-android-extensions plugin generated for
// fragment_gadget_information.xml (the view form), for the views the code uses.
package kotlinx.android.synthetic.main.fragment_gadget_information.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import com.lannoren.appmakerstorenative.R

/**
 * Declared non-null, so a layout without this id fails when the property is read.
 */
val View.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)

/**
 * Nullable: callers must check it, since the layout may lack this view.
 */
val View.rlProgress: RelativeLayout?
    get() = findViewById(R.id.rlProgress)

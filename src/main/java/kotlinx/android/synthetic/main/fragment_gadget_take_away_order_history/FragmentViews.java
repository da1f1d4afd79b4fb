// Part of the accessors of fragment_gadget_take_away_order_history.xml: a Java lookup, so the
// accessors have the platform types the plugin's had.
package kotlinx.android.synthetic.main.fragment_gadget_take_away_order_history;

import android.support.v4.app.Fragment;
import android.view.View;

final class FragmentViews {

    private FragmentViews() {
    }

    /**
     * The caller picks T; a view of another class fails with a ClassCastException where it is
     * used.
     */
    static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        // Null while the fragment has no view, before onCreateView or after onDestroyView.
        return view == null ? null : view.<T>findViewById(id);
    }
}

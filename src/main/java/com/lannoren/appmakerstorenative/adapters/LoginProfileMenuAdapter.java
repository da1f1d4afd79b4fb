/*
 * Adapts a list of menu rows for a RecyclerView. The constructor puts the profile row in the list,
 * and addMenuItem is the only way rows change after that. Each row is bound into the platform's
 * two-line list layout. A click reports the bound row's id to one optional listener.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the profile menu: the profile (id 0) first, then the rows added. A row added with
 * the id of one already shown replaces it.
 */
public class LoginProfileMenuAdapter extends RecyclerView.Adapter<LoginProfileMenuAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int menuId);
    }

    public static class ProfileMenuItem {
        public final int id;
        public final String title;
        /**
         * Not final, so a subtitle can be set after the item is made; when it is null or empty,
         * onBindViewHolder hides the second line.
         */
        public String subtitle;

        public ProfileMenuItem(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    private final LayoutInflater mInflater;
    private final List<ProfileMenuItem> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public LoginProfileMenuAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // The title comes from resources, so the context is needed here. Because the row is added
        // before any addMenuItem call, it stays at position 0 unless another item with id 0
        // replaces it in place.
        mItems.add(new ProfileMenuItem(0, context.getString(R.string.my_profile)));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Scans the rows in order and stops at the first row with a matching id. Example: with ids [0,
     * 3], adding id 3 sets index 1 and reports a change at 1, while adding id 5 appends at index 2
     * and reports an insert at 2. Each notify call matches the list change it follows, which keeps
     * the RecyclerView in step with mItems.
     */
    public void addMenuItem(ProfileMenuItem item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).id == item.id) {
                mItems.set(i, item);
                notifyItemChanged(i);
                return;
            }
        }
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ProfileMenuItem item = mItems.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // Visibility is set on every bind because holders are recycled, so a holder that last
        // showed a subtitle has to hide it for a row without one.
        holder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        // The listener is read when the click happens, not when the row is bound, so a listener
        // set after binding still gets the click; the id sent is the one of the item bound to this
        // holder.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(item.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 and text2 are the two TextViews of simple_list_item_2.
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}

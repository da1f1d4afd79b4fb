/*
 * Binds any list into the platform's simple_list_item_1 rows. A RealmListItem is titled with
 * getListTitle and anything else with String.valueOf. A tap goes to the optional
 * OnItemClickListener with the position and the item. Subclasses can reuse getInflater, getContext
 * and getItem for their own view holders.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;

import java.util.List;

/**
 * Lists Realm rows; by itself it shows each row's list title and reports taps.
 */
public class BaseRealmAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private List<T> data;
    private OnItemClickListener<T> onItemClickListener;

    public BaseRealmAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setData(List<T> data) {
        // The list is kept by reference, not copied. Later changes to it show only after another
        // setData or a notify call.
        this.data = data;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Throws while data is null. Call it only for positions below getItemCount.
        return data.get(position);
    }

    public OnItemClickListener<T> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // Null data counts as an empty list.
        return data == null ? 0 : data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final T item = getItem(position);
        TextView title = holder.itemView.findViewById(android.R.id.text1);
        title.setText(item instanceof RealmListItem ? ((RealmListItem) item).getListTitle() : String.valueOf(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the row's current position, which can differ from
                    // the bound one after inserts or moves. It is -1 (NO_POSITION) while the row
                    // is being removed.
                    onItemClickListener.onItemClick(holder.getAdapterPosition(), item);
                }
            }
        });
    }
}

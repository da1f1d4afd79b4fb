/*
 * Binds RealmQrcodeItem rows to a RecyclerView list. Each row shows the item's list title and
 * large image, and taps are forwarded to the optional item click listener set on the base adapter.
 * ViewHolder looks up its two views once when the row is inflated, so binding only sets their
 * content.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.bumptech.glide.Glide;

public class QrcodeMainFragmentAdapter extends BaseRealmAdapter<RealmQrcodeItem> {


    public QrcodeMainFragmentAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.fragment_gadget_qrcode_item, parent, false);
        return new QrcodeMainFragmentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        final RealmQrcodeItem item = getItem(position);

        holder.textView.setText(item.getListTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOnItemClickListener() != null) {
                    // The holder's current adapter position is read at tap time, so the index
                    // reflects any moves since binding, while the item passed is the one captured
                    // at bind.
                    getOnItemClickListener().onItemClick(genericHolder.getAdapterPosition(), item);
                }
            }
        });

        // With no image, the holder's earlier request is cleared, so a recycled holder does not
        // keep the previous row's picture.
        if (item.getImage() != null){
            Glide.with(getContext())
                    .load(item.getImage().getLarge())
                    .into(holder.imageView);
        } else {
            Glide.clear(holder.imageView);
        }

    }

    /**
     * Holds the image and title views found once in the item layout, so rebinding a recycled row
     * skips the lookups.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewQrcodeMainFragmentItem);
            textView = (TextView) itemView.findViewById(R.id.textViewQrcodeMainFragmentItem);
        }
    }

}

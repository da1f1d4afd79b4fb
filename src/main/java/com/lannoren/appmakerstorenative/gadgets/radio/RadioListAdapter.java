/*
 * Lists RealmRadioItem stations and marks the one playing. Each row shows the title, with a pause
 * icon for the station whose id equals mLastPlayingId and a play icon otherwise. The caller
 * reports the playing station through setPlayingStatus, which triggers a full rebind so the
 * previous row reverts to play.
 */
package com.lannoren.appmakerstorenative.gadgets.radio;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem;

public class RadioListAdapter extends BaseRealmAdapter<RealmRadioItem> {


    public RadioListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_gadget_radio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        final RealmRadioItem item = getItem(position);

        holder.tvTitle.setText(item.getListTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOnItemClickListener() != null) {
                    // The position is read when the row is tapped, not when it was bound.
                    getOnItemClickListener().onItemClick(genericHolder.getAdapterPosition(), item);
                }
            }
        });
        // Compares the row's id with the last id passed to setPlayingStatus; for example, after
        // setPlayingStatus(7), only the row with id 7 gets the pause icon.
        boolean isPlaying = item.getId() == mLastPlayingId;
        if (isPlaying){
            holder.ivStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_media_pause));
        } else {
            holder.ivStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_media_play));
        }
    }


    /**
     * Initial value, used before setPlayingStatus is first called.
     */
    private long mLastPlayingId = -1;

    public void setPlayingStatus(long mediaId) {
        mLastPlayingId = mediaId;
        // Rebinds every row, since both the old and the new playing row change icons.
        notifyDataSetChanged();

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final ImageView ivStatus;

        private ViewHolder(View itemView) {
            super(itemView);
            // The title view uses the platform text1 id, so the item layout must declare it.
            tvTitle = (TextView) itemView.findViewById(android.R.id.text1);
            ivStatus = (ImageView) itemView.findViewById(R.id.status);
        }

    }

}

/*
 * Turns one event and a list of guest status responses into RecyclerView rows: row 0 is the
 * header, and row n shows response n-1. Each setter swaps its value and redraws every row with
 * notifyDataSetChanged. Until setEventsItem gets an event the adapter has no rows at all, so the
 * header never binds without one. The two flags are fixed by the constructor, and a refuse click
 * goes to whichever listener is set when it happens.
 */
package com.lannoren.appmakerstorenative.gadgets.events;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;
import com.lannoren.appmakerstorenative.utils.Glider;

import java.util.ArrayList;
import java.util.List;

/**
 * The event detail's rows: a header with the event (photo, start, place, description, how many
 * attend), then the attendance requests, each with its status and, for this device's own ones
 * while attending is on, a refuse button.
 */
public class EventsStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the response of the row whose refuse button was tapped.
     */
    public interface EventsRefusedListener {
        void refusedAttend(EventsCheckGuestStatusResponse response);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_STATUS = 1;

    private final Context context;
    /**
     * True hides every guest's email.
     */
    private final boolean showAllUsers;
    /**
     * True hides the refuse button on all rows, own requests included.
     */
    private final boolean hideAttendButton;
    private RealmEventsItem eventsItem;
    private int peopleCount;
    /**
     * Never null, since setData swaps a null list for an empty one.
     */
    private List<EventsCheckGuestStatusResponse> data = new ArrayList<>();
    private EventsRefusedListener refusedListener;

    public EventsStatusAdapter(Context context, boolean showAllUsers, boolean hideAttendButton) {
        this.context = context;
        this.showAllUsers = showAllUsers;
        this.hideAttendButton = hideAttendButton;
    }

    public void setRefusedListener(EventsRefusedListener refusedListener) {
        this.refusedListener = refusedListener;
    }

    public void setEventsItem(RealmEventsItem eventsItem) {
        this.eventsItem = eventsItem;
        notifyDataSetChanged();
    }

    public int getPeopleCount() {
        return peopleCount;
    }

    public void setPeopleCount(int peopleCount) {
        this.peopleCount = peopleCount;
        notifyDataSetChanged();
    }

    public void setData(List<EventsCheckGuestStatusResponse> data) {
        // The caller's list is kept, not copied, so its later changes show on the next refresh.
        this.data = data == null ? new ArrayList<EventsCheckGuestStatusResponse>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An event with 3 responses gives 4 rows; no event gives 0, so binding never reads a null
        // event.
        return eventsItem == null ? 0 : 1 + data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is a header; every later position is a status row.
        return position == 0 ? TYPE_HEADER : TYPE_STATUS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.list_item_events_header : R.layout.list_item_events_status;
        // RecyclerView.ViewHolder is abstract, hence the empty subclass; binding finds its views
        // through itemView each time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            ImageView photo = view.findViewById(R.id.events_photo);
            String photoUrl = eventsItem.getPhoto() == null ? null : eventsItem.getPhoto().getOriginal();
            photo.setVisibility(TextUtils.isEmpty(photoUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(photoUrl)) {
                Glider.show(context, photoUrl, photo);
            }
            // A start of 0 means none, and setText then hides the date; DateUtils formats in the
            // device's locale and time zone.
            long start = eventsItem.getStartAtMillis();
            setText(view, R.id.events_date, start == 0 ? null : DateUtils.formatDateTime(context, start,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
            setText(view, R.id.events_address, eventsItem.getAddress());
            setText(view, R.id.events_description, eventsItem.getDescription());
            setText(view, R.id.events_people_count, context.getString(R.string.events_people_count, peopleCount));
            return;
        }
        // Minus 1 skips the header row, so position 1 shows the first response.
        final EventsCheckGuestStatusResponse response = data.get(position - 1);
        setText(view, R.id.events_guest_name, response.getFullname());
        // Everybody's requests show no email addresses.
        setText(view, R.id.events_guest_email, showAllUsers ? null : response.getEmail());
        setText(view, R.id.events_guest_message, response.getMessage());
        // A response that is not invited shows as waiting.
        setText(view, R.id.events_guest_status, context.getString(response.isInvited()
                ? R.string.events_status_invited : R.string.events_status_waiting));
        View refuse = view.findViewById(R.id.events_refuse);
        // Shown only on the device's own requests, and never when the constructor flag hides it.
        refuse.setVisibility(response.isOwn() && !hideAttendButton ? View.VISIBLE : View.GONE);
        // A recycled row gets a new listener on each bind, so a click reports the response shown
        // now; the null check lets the listener be set after binding.
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refusedListener != null) {
                    refusedListener.refusedAttend(response);
                }
            }
        });
    }

    /** Empty text hides its view. */
    private static void setText(View parent, int id, String text) {
        // VISIBLE is set back each time, so a recycled row that hid this view shows it again once
        // it has text.
        TextView textView = parent.findViewById(id);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}

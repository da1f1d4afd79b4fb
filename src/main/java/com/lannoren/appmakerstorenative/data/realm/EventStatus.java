package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Whether an event (by its id) is new to this device: set when the event is first stored, cleared
 * when its detail is opened. The gadget's eventsCount counts the new ones.
 */
public class EventStatus extends RealmObject {

    /**
     * The event's id: one status per event, kept apart from the event so storing the events again
     * leaves seen ones seen.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private boolean isNew;

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * In a transaction: marks the gadget's events that have no status yet as new and stores the
     * gadget's count of its new events.
     */
    public static void markNewEvents(Realm realm, long gadgetId) {
        long count = 0;
        for (RealmEventsItem event : realm.where(RealmEventsItem.class).equalTo("gadgetId", gadgetId).findAll()) {
            EventStatus status = realm.where(EventStatus.class).equalTo("id", event.getId()).findFirst();
            if (status == null) {
                status = realm.createObject(EventStatus.class, event.getId());
                status.gadgetId = gadgetId;
                status.isNew = true;
            }
            // Counts old and new statuses alike: 3 events with 1 opened gives 2.
            count += status.isNew ? 1 : 0;
        }
        RealmGadget gadget = realm.where(RealmGadget.class).equalTo("id", gadgetId).findFirst();
        // Without a gadget row the count is not stored.
        if (gadget != null) {
            gadget.setEventsCount(count);
        }
    }
}

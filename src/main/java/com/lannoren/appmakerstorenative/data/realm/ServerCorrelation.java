package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The server's clock against the device's for one stamp card: the server time it sent and the
 * device time its request started, so server times can be read on the device's clock.
 */
public class ServerCorrelation extends RealmObject {

    @PrimaryKey
    private long id;
    /**
     * A server time t reads locally as t - serverTime + localTime. With serverTime 1000 and
     * localTime 400, server time 1500 is local 900.
     */
    private long serverTime;
    private long localTime;

    /**
     * The correlation of the card's server time with the local time, or null when there is no
     * card or it carries no server time.
     */
    public static ServerCorrelation create(RealmStampItem stampItem, long localTime) {
        // A server time of 0 counts as none sent.
        if (stampItem == null || stampItem.getServerTime() == 0) {
            return null;
        }
        ServerCorrelation correlation = new ServerCorrelation();
        // Keyed by the card's id, so each card holds one correlation.
        correlation.id = stampItem.getId();
        correlation.serverTime = stampItem.getServerTime();
        correlation.localTime = localTime;
        return correlation;
    }
}

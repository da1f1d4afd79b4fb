package com.lannoren.appmakerstorenative.gadgets.take_away;

import io.realm.Realm;

/**
 * A gadget screen a presenter works for: its Realm and the id of its gadget.
 */
public interface GadgetMvpView {

    Realm getRealmInstance();

    /**
     * A boxed Long, so it may be null.
     */
    Long getGadgetId();
}

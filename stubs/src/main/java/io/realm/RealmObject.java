// Stand-in for Realm's RealmObject: the base class of stored models; a managed object is the row
// the in-memory store holds.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public final boolean isValid() {
        return isValid(this);
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore store = RealmStore.OWNERS.get(object);
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.checkWrite();
        store.remove(Collections.singletonList(object));
    }

    /** Unmanaged objects are valid; a managed one until it is deleted. */
    public static <E extends RealmModel> boolean isValid(E object) {
        RealmStore store = RealmStore.OWNERS.get(object);
        return store == null || store.contains(object);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return RealmStore.OWNERS.containsKey(object);
    }
}

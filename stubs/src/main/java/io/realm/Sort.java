// Stand-in for Realm's Sort: the direction of a RealmQuery or RealmResults sort.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}

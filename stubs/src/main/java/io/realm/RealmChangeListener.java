// Stand-in for Realm's RealmChangeListener: called with the changed RealmResults after a commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}

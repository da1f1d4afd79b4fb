// Stand-in for Realm's RealmModel: the marker interface of classes the in-memory store keeps.
package io.realm;

public interface RealmModel {
}

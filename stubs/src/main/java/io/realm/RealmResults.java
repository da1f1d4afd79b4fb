// Stand-in for Realm's RealmResults: a live read-only list over its query. The in-memory store
// re-evaluates it after each commit, and when the commit changed its class (or a class it links
// to) runs its change listeners: posted to the Looper of the thread that added each listener, or
// called directly when that thread had none.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    final Class<E> clazz;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private final String distinct;
    private final CopyOnWriteArrayList<Listener<E>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows = Collections.emptyList();
    private volatile boolean pendingAsync;

    private record Listener<E>(RealmChangeListener<RealmResults<E>> listener, Looper looper) {
    }

    RealmResults(Realm realm, Class<E> clazz, Predicate<Object> filter, Comparator<Object> order, String distinct,
                 boolean async) {
        this.realm = realm;
        this.clazz = clazz;
        this.filter = filter;
        this.order = order;
        this.distinct = distinct;
        this.pendingAsync = async;
        refresh();
        realm.store.register(this);
    }

    @SuppressWarnings("unchecked")
    void refresh() {
        rows = (List<E>) realm.store.query(clazz, filter, order, distinct);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean isLoaded() {
        // Always true here because queries run at once, whereas Realm reports false for async
        // results until they have loaded.
        return true;
    }

    public boolean load() {
        return true;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public E last() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(rows.size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, filter);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        Comparator<Object> by = RealmQuery.comparator(new String[]{field}, new Sort[]{sortOrder});
        return new RealmResults<>(realm, clazz, filter, by, distinct, false);
    }

    public Number max(String field) {
        return RealmQuery.extreme(rows, field, 1);
    }

    public Number min(String field) {
        return RealmQuery.extreme(rows, field, -1);
    }

    public Number sum(String field) {
        return RealmQuery.sum(rows, field);
    }

    public boolean deleteAllFromRealm() {
        realm.store.checkWrite();
        List<E> gone = rows;
        realm.store.remove(gone);
        refresh();
        return !gone.isEmpty();
    }

    public void deleteFromRealm(int location) {
        realm.store.checkWrite();
        realm.store.remove(Collections.singletonList(rows.get(location)));
        refresh();
    }

    // ---- listeners

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A thread without a Looper, or a null listener, is accepted here, and such a thread gets
        // direct calls, whereas Realm throws IllegalStateException or IllegalArgumentException.
        Listener<E> entry = new Listener<>(listener, Looper.myLooper());
        listeners.addIfAbsent(entry);
        if (pendingAsync) {
            pendingAsync = false;
            deliver(entry);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.removeIf(entry -> entry.listener().equals(listener));
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    void notifyListeners() {
        for (Listener<E> entry : listeners) {
            deliver(entry);
        }
    }

    private void deliver(Listener<E> entry) {
        RealmStore.post(entry.looper(), () -> {
            if (listeners.contains(entry) && !realm.isClosed()) {
                entry.listener().onChange(this);
            }
        });
    }
}

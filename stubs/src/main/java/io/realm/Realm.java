// Stand-in for Realm's Realm: a cheap handle onto the in-memory store of its configuration's name.
// A write transaction belongs to the thread that began it and holds the store until commit or
// cancel (a cancel puts the rows back as they were); writes outside one throw, as in Realm.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    private static volatile RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private final RealmConfiguration configuration;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.get(configuration.getRealmFileName());
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // ---- instances

    public static synchronized void init(Context context) {
        // The context is neither used nor checked here, so null is accepted, whereas Realm keeps
        // the context and throws IllegalArgumentException for null.
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Each call makes a new handle onto the shared store named by the configuration, whereas Realm
     * returns a reference-counted instance cached per thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** Empties the configuration's store, ending any transaction left open on it. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Handles that are still open do not stop the reset here, whereas Realm throws
        // IllegalStateException while any instance of the configuration is open.
        RealmStore.reset(configuration.getRealmFileName());
        return true;
    }

    /** Cancels the transaction this handle began and left open. */
    @Override
    public void close() {
        if (store.writer() == this && store.inTransaction()) {
            store.cancel();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- transactions

    public void beginTransaction() {
        store.begin(this);
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    /** Commits when transaction returns; cancels and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction at once on its own handle, then posts the callback to this thread's
     * Looper (or calls it directly without one). Without onError a failure is rethrown.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        // The transaction runs here on the calling thread before this method returns, and no task
        // is returned, whereas Realm runs it on a background thread and returns a RealmAsyncTask.
        Realm realm = new Realm(configuration);
        RuntimeException error = null;
        try {
            realm.executeTransaction(transaction);
        } catch (RuntimeException e) {
            error = e;
        } finally {
            realm.close();
        }
        if (error != null && onError == null) {
            throw error;
        }
        RuntimeException failure = error;
        Runnable callback = failure != null ? () -> onError.onError(failure)
                : onSuccess != null ? onSuccess::onSuccess : null;
        if (callback != null) {
            RealmStore.post(Looper.myLooper(), callback);
        }
    }

    // ---- writes

    public <E extends RealmModel> E copyToRealm(E object) {
        store.checkWrite();
        return store.save(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        store.checkWrite();
        return store.saveAll(objects, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.checkWrite();
        return store.save(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        store.checkWrite();
        return store.saveAll(objects, true);
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        store.checkWrite();
        store.saveAll(objects, false);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        store.checkWrite();
        store.saveAll(objects, true);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        store.checkWrite();
        return store.create(clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        store.checkWrite();
        return store.create(clazz, true, primaryKeyValue);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkWrite();
        store.removeAll(clazz);
    }

    public void deleteAll() {
        store.checkWrite();
        store.removeAll();
    }

    // ---- reads

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /** A detached deep copy, which later changes in the store do not reach. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied here, including unmanaged and deleted ones, whereas Realm refuses
        // them with IllegalArgumentException because only valid managed objects can be copied.
        return (E) store.detach(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        RealmList<E> out = new RealmList<>();
        for (E object : objects) {
            out.add((E) store.detach(object, done));
        }
        return out;
    }
}

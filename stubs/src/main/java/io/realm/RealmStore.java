// Part of the Realm stand-in: the in-memory store that every Realm handle of one configuration
// name shares. Rows are the stored objects themselves, by exact class in insertion order; a write
// transaction holds the store's lock and saves every row's field values, so a cancel can put them
// back; a commit re-evaluates the live RealmResults and notifies those whose classes changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();
    /** Every row ever stored, with its store; deleted rows stay, so they are managed but not valid. */
    static final Map<Object, RealmStore> OWNERS = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Rows are ordinary objects that any thread may read or change, whereas Realm confines managed
     * objects to their Realm's thread and throws IllegalStateException on access from any other.
     */
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
    private final Set<Class<?>> dirty = new HashSet<>();
    private volatile ReentrantLock writeLock = new ReentrantLock();
    private Realm writer;
    private Map<Class<?>, List<Object>> savedTables;
    private Map<Object, Object[]> savedValues;

    static RealmStore get(String name) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(name, n -> new RealmStore());
        }
    }

    /** Empties the store and drops its results and any transaction left open. */
    static void reset(String name) {
        RealmStore store = get(name);
        synchronized (store) {
            store.tables.clear();
            store.live.clear();
            store.results.clear();
            store.dirty.clear();
            store.writeLock = new ReentrantLock();
            store.end();
        }
        synchronized (OWNERS) {
            OWNERS.values().removeIf(s -> s == store);
        }
    }

    // ---- transactions

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWrite() {
        // Field setters on stored rows never reach this check. A field set outside a transaction
        // therefore goes through, whereas Realm's managed setters throw IllegalStateException.
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    Realm writer() {
        return writer;
    }

    void begin(Realm realm) {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            writer = realm;
            dirty.clear();
            savedTables = new HashMap<>();
            tables.forEach((c, rows) -> savedTables.put(c, new ArrayList<>(rows)));
            savedValues = new IdentityHashMap<>();
            for (Object row : live) {
                savedValues.put(row, values(row));
            }
        }
    }

    void commit() {
        checkWrite();
        List<RealmResults<?>> changed = new ArrayList<>();
        try {
            synchronized (this) {
                adopt();
                tables.forEach((c, rows) -> {
                    if (changed(c, rows)) {
                        dirty.add(c);
                    }
                });
                for (RealmResults<?> r : refreshAll()) {
                    if (!Collections.disjoint(meta(r.clazz).reach(), dirty)) {
                        changed.add(r);
                    }
                }
                end();
            }
        } finally {
            writeLock.unlock();
        }
        for (RealmResults<?> r : changed) {
            r.notifyListeners();
        }
    }

    void cancel() {
        checkWrite();
        try {
            synchronized (this) {
                tables.clear();
                tables.putAll(savedTables);
                live.clear();
                savedValues.forEach((row, values) -> {
                    live.add(row);
                    List<Field> fields = meta(row.getClass()).fields;
                    for (int i = 0; i < values.length; i++) {
                        Object v = values[i];
                        if (v instanceof ListState s) {
                            s.list.clear();
                            s.list.addAll(s.items);
                            v = s.list;
                        }
                        set(fields.get(i), row, v);
                    }
                });
                refreshAll();
                end();
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void end() {
        writer = null;
        savedTables = null;
        savedValues = null;
        dirty.clear();
    }

    /** A list field's value is saved with a copy of its elements, so a cancel can refill it. */
    private record ListState(List<Object> list, List<Object> items) {
    }

    @SuppressWarnings("unchecked")
    private static Object[] values(Object row) {
        List<Field> fields = meta(row.getClass()).fields;
        Object[] out = new Object[fields.size()];
        for (int i = 0; i < out.length; i++) {
            Object v = get(fields.get(i), row);
            out[i] = v instanceof List ? new ListState((List<Object>) v, new ArrayList<>((List<Object>) v)) : v;
        }
        return out;
    }

    /** Rows added, removed or reordered, or field values set on managed rows, since begin. */
    private boolean changed(Class<?> c, List<Object> rows) {
        List<Object> before = savedTables.getOrDefault(c, Collections.emptyList());
        if (before.size() != rows.size()) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row != before.get(i) || !Arrays.equals(values(row), savedValues.get(row))) {
                return true;
            }
        }
        return false;
    }

    /** Stores the unmanaged objects that were set on managed rows during the transaction. */
    @SuppressWarnings("unchecked")
    private void adopt() {
        Map<Object, Object> done = new IdentityHashMap<>();
        // Plain fields cannot catch a set the way Realm's managed objects do. An unmanaged object
        // set on a row is therefore stored only here at commit, and until then queries see the
        // unmanaged object itself.
        for (Object row : new ArrayList<>(live)) {
            for (Field f : meta(row.getClass()).fields) {
                Object v = get(f, row);
                if (v instanceof RealmModel && !live.contains(v)) {
                    set(f, row, upsert(v, true, done));
                } else if (v instanceof List) {
                    List<Object> list = (List<Object>) v;
                    for (int i = 0; i < list.size(); i++) {
                        Object e = list.get(i);
                        if (e instanceof RealmModel && !live.contains(e)) {
                            list.set(i, upsert(e, true, done));
                        }
                    }
                }
            }
        }
    }

    // ---- results

    synchronized void register(RealmResults<?> r) {
        results.add(new WeakReference<>(r));
    }

    private List<RealmResults<?>> refreshAll() {
        List<RealmResults<?>> out = new ArrayList<>();
        for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
            RealmResults<?> r = it.next().get();
            if (r == null) {
                it.remove();
            } else {
                r.refresh();
                out.add(r);
            }
        }
        return out;
    }

    static void post(Looper looper, Runnable r) {
        if (looper == null) {
            r.run();
        } else {
            new Handler(looper).post(r);
        }
    }

    // ---- reads

    synchronized List<Object> query(Class<?> c, Predicate<Object> filter, Comparator<Object> order, String distinct) {
        List<Object> out = new ArrayList<>();
        for (Object row : tables.getOrDefault(c, Collections.emptyList())) {
            if (filter.test(row)) {
                out.add(row);
            }
        }
        if (order != null) {
            out.sort(order);
        }
        if (distinct != null) {
            List<Object> seen = new ArrayList<>();
            out.removeIf(row -> {
                Object v = RealmQuery.value(row, distinct);
                if (seen.stream().anyMatch(s -> RealmQuery.same(s, v))) {
                    return true;
                }
                seen.add(v);
                return false;
            });
        }
        return out;
    }

    synchronized boolean contains(Object row) {
        return live.contains(row);
    }

    /** A deep copy that no store knows, with the same object graph (shared and cyclic links). */
    synchronized Object detach(Object value, Map<Object, Object> done) {
        if (!(value instanceof RealmModel)) {
            return copy(value, v -> detach(v, done));
        }
        Object out = done.get(value);
        if (out == null) {
            out = newInstance(value.getClass());
            done.put(value, out);
            for (Field f : meta(value.getClass()).fields) {
                set(f, out, copy(get(f, value), v -> detach(v, done)));
            }
        }
        return out;
    }

    // ---- writes

    @SuppressWarnings("unchecked")
    synchronized <T> T save(T object, boolean update) {
        return (T) upsert(object, update, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <T> List<T> saveAll(Iterable<T> objects, boolean update) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<Object> out = new ArrayList<>();
        for (Object o : objects) {
            out.add(upsert(o, update, done));
        }
        return (List<T>) out;
    }

    /**
     * Stores a copy of object and, first, of every object it links to. With a primary key an
     * existing row is updated in place (or, without update, the key is refused).
     */
    @SuppressWarnings("unchecked")
    private Object upsert(Object object, boolean update, Map<Object, Object> done) {
        if (live.contains(object)) {
            return object;
        }
        Object target = done.get(object);
        if (target != null) {
            return target;
        }
        Class<?> c = object.getClass();
        Meta meta = meta(c);
        if (meta.pk != null) {
            Object key = get(meta.pk, object);
            target = find(c, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = newInstance(c);
        }
        done.put(object, target);
        for (Field f : meta.fields) {
            Object v = copy(get(f, object), o -> upsert(o, update, done));
            Object old = fresh ? null : get(f, target);
            if (v instanceof List && old instanceof List && old != v) {
                ((List<Object>) old).clear();
                ((List<Object>) old).addAll((List<Object>) v);
            } else {
                set(f, target, v);
            }
        }
        if (fresh) {
            add(c, target);
        }
        dirty.add(c);
        return target;
    }

    synchronized <E> E create(Class<E> c, boolean withKey, Object key) {
        E row = newInstance(c);
        // A class with a primary key can be created here without a key, keeping the field's
        // default, whereas Realm throws RealmException and points to createObject(Class, Object).
        if (withKey) {
            Field pk = meta(c).pk;
            Object k = coerce(key, pk.getType());
            if (find(c, k) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            set(pk, row, k);
        }
        add(c, row);
        return row;
    }

    private void add(Class<?> c, Object row) {
        tables.computeIfAbsent(c, k -> new ArrayList<>()).add(row);
        live.add(row);
        OWNERS.put(row, this);
        dirty.add(c);
    }

    private Object find(Class<?> c, Object key) {
        Field pk = meta(c).pk;
        for (Object row : tables.getOrDefault(c, Collections.emptyList())) {
            if (RealmQuery.same(get(pk, row), key)) {
                return row;
            }
        }
        return null;
    }

    /** Removes rows, and clears the links and list entries that pointed at them. */
    synchronized void remove(Collection<?> rows) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object row : rows) {
            // A removed row keeps its field values and can still be read here, whereas Realm
            // throws IllegalStateException on access to a deleted object.
            if (live.remove(row)) {
                gone.add(row);
                dirty.add(row.getClass());
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (List<Object> table : tables.values()) {
            table.removeIf(gone::contains);
        }
        for (Object row : live) {
            for (Field f : meta(row.getClass()).fields) {
                Object v = get(f, row);
                if (gone.contains(v)) {
                    set(f, row, null);
                } else if (v instanceof List) {
                    ((List<?>) v).removeIf(gone::contains);
                }
            }
        }
    }

    synchronized void removeAll(Class<?> c) {
        remove(new ArrayList<>(tables.getOrDefault(c, Collections.emptyList())));
    }

    synchronized void removeAll() {
        remove(new ArrayList<>(live));
    }

    // ---- reflection

    /** The stored fields of a class: declared in it and its superclasses, but not static, transient or ignored. */
    static final class Meta {
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final Class<?> type;
        Field pk;
        private Set<Class<?>> reach;

        Meta(Class<?> type) {
            this.type = type;
            for (Class<?> k = type; k != null && k != Object.class && k != RealmObject.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Fields marked LinkingObjects are neither stored nor filled. On a stored row
                    // they keep what the no-argument constructor set, whereas Realm fills them
                    // with the objects that link to the row.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class) || f.isAnnotationPresent(LinkingObjects.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                    byName.putIfAbsent(f.getName(), f);
                    if (pk == null && f.isAnnotationPresent(PrimaryKey.class)) {
                        pk = f;
                    }
                }
            }
        }

        /** This class and every model class its fields link to, directly or through others. */
        synchronized Set<Class<?>> reach() {
            if (reach == null) {
                Set<Class<?>> out = new HashSet<>();
                collect(type, out);
                reach = out;
            }
            return reach;
        }

        private static void collect(Class<?> c, Set<Class<?>> out) {
            if (!out.add(c)) {
                return;
            }
            for (Field f : meta(c).fields) {
                Type t = f.getGenericType();
                if (t instanceof ParameterizedType p && List.class.isAssignableFrom(f.getType())) {
                    t = p.getActualTypeArguments()[0];
                    if (t instanceof WildcardType w) {
                        t = w.getUpperBounds()[0];
                    }
                }
                if (t instanceof Class<?> k && RealmModel.class.isAssignableFrom(k)) {
                    collect(k, out);
                }
            }
        }
    }

    static Meta meta(Class<?> c) {
        return METAS.computeIfAbsent(c, Meta::new);
    }

    static Object read(Object row, String name) {
        Field f = meta(row.getClass()).byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + row.getClass().getName());
        }
        return get(f, row);
    }

    private static Object get(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object row, Object value) {
        try {
            f.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> c) {
        try {
            Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " needs a no-argument constructor", e);
        }
    }

    /** A field value copied: models through the given function, lists element by element. */
    private static Object copy(Object value, UnaryOperator<Object> model) {
        if (value instanceof RealmModel) {
            return model.apply(value);
        }
        if (value instanceof List<?> items) {
            RealmList<Object> out = new RealmList<>();
            for (Object e : items) {
                out.add(copy(e, model));
            }
            return out;
        }
        if (value instanceof Date d) {
            return new Date(d.getTime());
        }
        if (value instanceof byte[] b) {
            return b.clone();
        }
        return value;
    }

    private static Object coerce(Object v, Class<?> type) {
        if (v instanceof Number n) {
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
            if (type == short.class || type == Short.class) {
                return n.shortValue();
            }
            if (type == byte.class || type == Byte.class) {
                return n.byteValue();
            }
        }
        return v;
    }
}

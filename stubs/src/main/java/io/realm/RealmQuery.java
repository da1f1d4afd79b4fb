// Stand-in for Realm's RealmQuery: conditions on field names (dotted paths follow links and list
// elements), read through reflection from the in-memory store's rows. Conditions are ANDed; or()
// starts an alternative, beginGroup()/endGroup() bracket, not() negates the next condition or group.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private boolean negate;
    private Comparator<Object> order;
    private String distinct;

    RealmQuery(Realm realm, Class<E> clazz, Predicate<Object> base) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group(false));
        if (base != null) {
            add(base);
        }
    }

    // ---- conditions

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return text(field, value, casing, String::equals);
    }

    public RealmQuery<E> equalTo(String field, Number value) {
        return add(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return notEqualTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String field, String value, Case casing) {
        negate = !negate;
        return equalTo(field, value, casing);
    }

    public RealmQuery<E> notEqualTo(String field, Number value) {
        negate = !negate;
        return equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        negate = !negate;
        return equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Date value) {
        negate = !negate;
        return equalTo(field, value);
    }

    public RealmQuery<E> in(String field, String[] values) {
        return oneOf(field, values);
    }

    public RealmQuery<E> in(String field, Long[] values) {
        return oneOf(field, values);
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        return oneOf(field, values);
    }

    private RealmQuery<E> oneOf(String field, Object[] values) {
        // An empty array matches no row here, whereas Realm refuses empty values with
        // IllegalArgumentException.
        return add(field, v -> Arrays.stream(values).anyMatch(x -> same(v, x)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return text(field, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return text(field, value, casing, String::startsWith);
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, Objects::nonNull);
    }

    public RealmQuery<E> greaterThan(String field, Number value) {
        return compared(field, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return compared(field, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Number value) {
        return compared(field, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return compared(field, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String field, Number value) {
        return compared(field, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return compared(field, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Number value) {
        return compared(field, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) {
        return compared(field, value, c -> c <= 0);
    }

    private RealmQuery<E> compared(String field, Object value, IntPredicate test) {
        return add(field, v -> v != null && test.test(compare(v, value)));
    }

    private RealmQuery<E> text(String field, String value, Case casing, BiPredicate<String, String> test) {
        return add(field, v -> v == null || value == null ? v == value
                : v instanceof String s && test.test(fold(s, casing), fold(value, casing)));
    }

    private static String fold(String s, Case casing) {
        // Folding here covers every letter Java lowercases, whereas Realm's insensitive matching
        // works only for Latin-1 characters.
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    // ---- grouping

    public RealmQuery<E> or() {
        groups.peek().any.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negate = !negate;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negate));
        negate = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        Predicate<Object> p = group.build();
        return add(group.negated ? p.negate() : p);
    }

    /** Alternatives (or) of conditions that must all hold (and). */
    private static final class Group {
        final boolean negated;
        final List<List<Predicate<Object>>> any = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            any.add(new ArrayList<>());
        }

        Predicate<Object> build() {
            List<List<Predicate<Object>>> terms = new ArrayList<>();
            for (List<Predicate<Object>> all : any) {
                terms.add(new ArrayList<>(all));
            }
            return row -> terms.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(row)));
        }
    }

    /** A condition holds for a row when it holds for any value the field path reaches. */
    private RealmQuery<E> add(String field, Predicate<Object> test) {
        // A field name is only resolved when a row is tested, so an unknown name throws during
        // evaluation and passes unnoticed on an empty table, whereas Realm rejects it with
        // IllegalArgumentException as soon as the condition is added.
        return add(row -> values(row, field).stream().anyMatch(test));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (negate) {
            condition = condition.negate();
            negate = false;
        }
        List<List<Predicate<Object>>> any = groups.peek().any;
        any.get(any.size() - 1).add(condition);
        return this;
    }

    // ---- order

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sortOrder) {
        return sort(new String[]{field}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] sortOrders) {
        order = comparator(fields, sortOrders);
        return this;
    }

    public RealmQuery<E> distinct(String field) {
        distinct = field;
        return this;
    }

    /** Nulls first when ascending. */
    static Comparator<Object> comparator(String[] fields, Sort[] sortOrders) {
        Comparator<Object> out = (a, b) -> 0;
        // Arrays of different lengths are not refused here as they are in Realm, which throws
        // IllegalArgumentException: extra sort orders are ignored, and a missing one throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<Object> one = (a, b) -> compare(value(a, field), value(b, field));
            out = out.thenComparing(sortOrders[i] == Sort.DESCENDING ? one.reversed() : one);
        }
        return out;
    }

    // ---- results

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, filter(), order, distinct, false);
    }

    /** Runs at once; the results are loaded and notify their first listener once, as on completion. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, clazz, filter(), order, distinct, true);
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        List<Object> rows = run();
        return rows.isEmpty() ? null : (E) rows.get(0);
    }

    public long count() {
        return run().size();
    }

    public Number max(String field) {
        return extreme(run(), field, 1);
    }

    public Number min(String field) {
        return extreme(run(), field, -1);
    }

    public Number sum(String field) {
        return sum(run(), field);
    }

    private List<Object> run() {
        return realm.store.query(clazz, filter(), order, distinct);
    }

    private Predicate<Object> filter() {
        return groups.getLast().build();
    }

    // ---- values, shared with RealmResults and the store

    /** The values a dotted path reaches from row; lists met on the way contribute each element. */
    static List<Object> values(Object row, String path) {
        List<Object> current = Collections.singletonList(row);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o == null ? null : RealmStore.read(o, names[i]);
                if (i < names.length - 1 && v instanceof List<?> list) {
                    next.addAll(list);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    static Object value(Object row, String path) {
        List<Object> values = values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Numbers compare by value whatever their boxed types. */
    static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return whole(x) && whole(y) ? Long.compare(x.longValue(), y.longValue())
                    : Double.compare(x.doubleValue(), y.doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static boolean whole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static Number extreme(List<?> rows, String field, int sign) {
        Object best = null;
        for (Object row : rows) {
            Object v = value(row, field);
            if (v != null && (best == null || compare(v, best) * sign > 0)) {
                best = v;
            }
        }
        return (Number) best;
    }

    /** A Long for whole-number fields, a Double when any value is a floating-point one. */
    static Number sum(List<?> rows, String field) {
        long whole = 0;
        double real = 0;
        boolean floating = false;
        for (Object row : rows) {
            Object v = value(row, field);
            if (v instanceof Double || v instanceof Float) {
                floating = true;
                real += ((Number) v).doubleValue();
            } else if (v instanceof Number n) {
                whole += n.longValue();
            }
        }
        // With no rows, or only nulls, a floating-point field sums to Long 0 here, whereas Realm
        // returns a Double for float and double fields.
        if (floating) {
            return real + whole;
        }
        return whole;
    }
}

// Stand-in for Realm's RealmList: a plain ArrayList, so Gson can fill it; the in-memory store
// keeps its elements as rows of their own class.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}

// Stand-in for Realm's io.realm.RealmResults: a snapshot list of stored objects that can be sorted
// and can delete its elements from the store; the real library needs a Gradle bytecode
// transformer and Android native libraries.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** A new sorted list; the field must hold Comparable values, and nulls come last either way. */
    public RealmResults<E> sort(final String field, final Sort sortOrder) {
        Comparator<E> byField = (a, b) -> compare(
                RealmStore.readField(a, field), RealmStore.readField(b, field), sortOrder);
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(byField);
        return new RealmResults<>(realm, sorted);
    }

    /** Deletes the element at location from the store; only inside a write transaction. */
    public void deleteFromRealm(int location) {
        realm.checkInTransaction();
        E object = items.get(location);
        realm.getStore().remove(object);
        items.remove(location);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, Sort sortOrder) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (!(a instanceof Comparable)) {
            throw new IllegalArgumentException("Cannot sort by values of " + a.getClass().getName());
        }
        int order = ((Comparable) a).compareTo(b);
        return sortOrder == Sort.DESCENDING ? -order : order;
    }
}

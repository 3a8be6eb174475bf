// Stand-in for Realm's io.realm.RealmQuery: filters the stored objects of one class by field
// values read by reflection; the real library needs a Gradle bytecode transformer and Android
// native libraries.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matches());
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The largest value of a number field among the matches, or null when there is none. */
    public Number max(String field) {
        Number max = null;
        for (E object : matches()) {
            Object value = RealmStore.readField(object, field);
            if (value != null && !(value instanceof Number)) {
                throw new IllegalArgumentException("Field '" + field + "' is not a number");
            }
            if (value != null && (max == null || ((Number) value).doubleValue() > max.doubleValue())) {
                max = (Number) value;
            }
        }
        return max;
    }

    private List<E> matches() {
        List<E> result = new ArrayList<>();
        for (RealmObject object : realm.getStore().findAll(clazz)) {
            if (matchesAll(object)) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    private boolean matchesAll(RealmObject object) {
        for (int i = 0; i < fields.size(); i++) {
            if (!Objects.equals(RealmStore.readField(object, fields.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}

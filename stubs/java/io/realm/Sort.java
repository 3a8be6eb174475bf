// Stand-in for Realm's io.realm.Sort: the order used by RealmResults.sort; the real library needs
// a Gradle bytecode transformer and Android native libraries.
package io.realm;

public enum Sort {
    DESCENDING
}

// Stand-in for Realm's io.realm.RealmObject: the base class of stored objects; the real library
// needs a Gradle bytecode transformer and Android native libraries.
package io.realm;

public abstract class RealmObject {
}

// Stand-in for Realm's io.realm.annotations.PrimaryKey: marks the field that keys the stand-in
// store; the real library needs a Gradle bytecode transformer and Android native libraries.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

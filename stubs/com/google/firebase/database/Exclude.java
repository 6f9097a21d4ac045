// In-memory replacement for the Firebase Realtime Database client and server (stand-in, not the real SDK).
// A getter, setter or field marked with it is left out of the mapping of objects to the tree.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}

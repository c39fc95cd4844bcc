// Stand-in for the host platform: the version of an intent and the adapter for other versions.
package com.garvozo.metro.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionedEntity {

    int version();

    Class<? extends VersionAdapter> adapter();
}

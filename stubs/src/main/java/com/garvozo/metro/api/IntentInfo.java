// Stand-in for the host platform: describes an intent.
package com.garvozo.metro.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntentInfo {

    String system();

    String task();

    String description();
}

// Stand-in for the host platform: marks an intent that a gateway refuses once the module's trial
// has expired without a licence.
package com.garvozo.ignition.gateway.gan.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrialPeriodProtected {

    String moduleId();
}

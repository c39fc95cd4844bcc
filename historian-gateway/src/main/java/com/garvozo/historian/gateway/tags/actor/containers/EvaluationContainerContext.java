/*
 * Lets a container report, by its key, that it may be unneeded.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.ignition.common.util.Multikey;

public interface EvaluationContainerContext {

    void maybeShutdownContainer(Multikey key);

}

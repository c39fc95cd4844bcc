// Stand-in for the host platform: stops a registered group task.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface GroupTaskHandle {

    void cancel();
}

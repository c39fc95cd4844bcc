// Stand-in for the host platform: work a tag group runs at its rate.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface GroupTask {

    void scheduleTaskEvaluation();
}

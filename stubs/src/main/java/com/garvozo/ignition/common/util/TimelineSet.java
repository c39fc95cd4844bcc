// Stand-in for the host platform: one timeline per queried path, in path order.
package com.garvozo.ignition.common.util;

import java.util.List;

public record TimelineSet(List<Timeline> timelines) {
}

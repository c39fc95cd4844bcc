// Stand-in for the host platform: the flags of a legacy history query, for logs.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.util.Flags;

import java.util.ArrayList;
import java.util.List;

public final class TagHistoryQueryFlags {

    private TagHistoryQueryFlags() {
    }

    /**
     * The set flag bits, as "[8, 128]".
     */
    public static String toDescriptiveString(Flags flags) {
        List<Integer> set = new ArrayList<>();
        for (int bit = 1; bit != 0; bit <<= 1) {
            if (flags != null && flags.hasFlag(bit)) {
                set.add(bit);
            }
        }
        return set.toString();
    }
}

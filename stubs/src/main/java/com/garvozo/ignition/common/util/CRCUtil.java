// Stand-in for the host platform: checksums of values.
package com.garvozo.ignition.common.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class CRCUtil {

    private CRCUtil() {
    }

    /**
     * The CRC-32 of the value's text form.
     */
    public static long crc(Object value) {
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}

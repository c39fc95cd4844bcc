// Stand-in for the host platform: the details of an activated licence. This host activates none,
// so no instance is ever made.
package com.garvozo.ignition.common.licensing;

public interface LicenseDetails {

    String getLicenseDetail(String key);

    boolean checkFlag(String flag);
}

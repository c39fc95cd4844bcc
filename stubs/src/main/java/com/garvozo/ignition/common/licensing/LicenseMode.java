// Stand-in for the host platform: how a module is licensed.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial, Activated
}
